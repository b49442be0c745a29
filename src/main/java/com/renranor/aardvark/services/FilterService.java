/*
 * Exposes REST endpoints that store and read a visualization's filter values in the HTTP session,
 * keep named filter sets per user in two database tables, and list the values that enumerated
 * filters can take. Session endpoints resolve the area and visualization from the path and pass
 * the work to FilterUtils. Saved sets are stored once per hash of their JSON text, and a mapping
 * row links a user, name, area and visualization to that hash. Retrieving a saved set loads its
 * JSON and runs it through setFilters, so it lands in the session the same way a posted set does.
 * Every saved-set endpoint first checks the saved-filters flag in the configuration.
 */
package com.renranor.aardvark.services;

import com.renranor.aardvark.DataUtils;
import com.renranor.aardvark.config.AppConfig;
import com.renranor.aardvark.config.AuthScheme;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.ConfigurationUtils;
import com.renranor.aardvark.config.Filter;
import com.renranor.aardvark.config.FilterEnumerated;
import com.renranor.aardvark.config.Visualization;
import com.renranor.aardvark.config.WebArea;
import com.renranor.aardvark.web.FilterType;
import com.renranor.data.DBCriteria.Criteria;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterSingleValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(FilterService.PATH)
public class FilterService {
  public static final String PATH = "/filters/";
  
  private static final Logger logger = LoggerFactory.getLogger(FilterService.class);
  
  /**
   * Default connection, resolved without a visualization and used by all saved-set queries;
   * getEnums declares a local of the same name that is resolved from the visualization.
   */
  private String dataConnectionName = ConfigurationUtils.getDataConnectionName(null);
  
  /**
   * Both table names stay null unless the configuration defines a "database" auth scheme, because
   * the constructor only assigns them in that case.
   */
  private String savedFilterSetsTable;
  private String savedFilterSetMappingsTable;
  
  /**
   * Reads the table names once, when the instance is built, so later changes to the auth scheme
   * are not seen by this instance.
   */
  public FilterService() {
    Configuration config = Configuration.getConfiguration();
    AppConfig appConfig = config.getAppConfig();
    AuthScheme dbAuth = appConfig.getAuthSchemes().get("database");
    if (dbAuth != null) {
      savedFilterSetsTable = dbAuth.getAsSavedFilterSetsTable();
      savedFilterSetMappingsTable = dbAuth.getAsSavedFilterSetMappingsTable();
    }
  }
  
  /**
   * Stores posted filter JSON in the session for one visualization and echoes the same JSON back
   * with 200.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("{areaName}/{vizName}")
  public Response setFilters(@PathParam("areaName") String areaName,
    @PathParam("vizName") String vizName, @Context HttpServletRequest request,
    String jsonData) {
    Configuration conf = Configuration.getConfiguration();
    // With authentication enabled this passes false, so a request without an existing session gets
    // null and a 403; with it disabled a session is created on demand.
    HttpSession session = request.getSession(!conf.getAppConfig()
      .getEnableAuthentication());
    
    if (session != null) {
      WebArea area = conf.getAreaByShortName(areaName);
      
      if (area != null) {
        Visualization viz = area.getVisualizationByName(vizName);
        
        if (viz != null) {
          Map<String, List<Filter>> filters = viz.getFilters();
          
          // A visualization with no filter map still gets 200 with the posted JSON, but nothing is
          // written to the session.
          if (filters != null) {
            FilterUtils.setFilterData(session, filters, areaName, vizName,
              jsonData);
          }
          
          return Response.ok(jsonData).build();
        }
        else {
          return Response.status(Response.Status.NOT_FOUND).build();
        }
      }
      else {
        return Response.status(Response.Status.NOT_FOUND).build();
      }
    }
    else {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
  }
  
  /**
   * Returns the session's filter values for one visualization, as built by FilterUtils from the
   * visualization's filter definitions.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{areaName}/{vizName}")
  public Response getFilters(@PathParam("areaName") String areaName,
    @PathParam("vizName") String vizName, @Context HttpServletRequest request) {
    Configuration conf = Configuration.getConfiguration();
    HttpSession session = request.getSession(!conf.getAppConfig()
      .getEnableAuthentication());
    JsonNode retNode = null;
    String retval = null;
    
    if (session != null) {
      WebArea area = conf.getAreaByShortName(areaName);
      
      if (area != null) {
        Visualization viz = area.getVisualizationByName(vizName);
        
        if (viz != null) {
          Map<String, List<Filter>> filters = viz.getFilters();
          
          if (filters != null) {
            retNode = FilterUtils.getFilterData(session, filters, areaName,
              vizName);
            retval = retNode.toString();
          }
          
          // retval stays null when the visualization has no filter map, so that case gives 404,
          // unlike setFilters, which answers 200.
          if (retval != null) {
            return Response.ok(retval).build();
          }
          else {
            return Response.status(Response.Status.NOT_FOUND).build();
          }
        }
        else {
          return Response.status(Response.Status.NOT_FOUND).build();
        }
      }
      else {
        return Response.status(Response.Status.NOT_FOUND).build();
      }
    }
    else {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
  }
  
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  // Request sent with /filters/{areaName}/{vizName}/save/{filterSetName}
  @Path("{areaName}/{vizName}/save/{filterSetName}")
  public Response saveFilterSet(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName, @PathParam("filterSetName") String filterSetName, @Context HttpServletRequest request,
      String jsonData) {
    
    if (!savedFiltersIsEnabled()) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    
    // The user ID is taken from the session attribute as a string; the mapping insert below
    // converts it to Integer.
    String userID = (String) request.getSession().getAttribute("userID");
    // The JSON text's String.hashCode is the key of the stored row, so identical JSON from any
    // user shares one row. For example "{}" gives 123*31+125 = 3938.
    Integer hash = jsonData.hashCode();
    
    DBFilter hashFilter = new DataFilterSingleValue(dataConnectionName, savedFilterSetsTable, "id_hash", Criteria.eq, hash.toString());
    Map<String, Object> hashResult = DataUtils.getDM().getSingleResult(dataConnectionName, hashFilter);
    // The values row is inserted only when no row with this hash exists; otherwise the existing
    // row is reused and only a new mapping is added.
    if (hashResult == null) {
      // Store filter to table
      String[] hashFields = {"id_hash", "filter_set_values"};
      Object[] hashValues = {hash, jsonData};
      boolean hashUpload = DataUtils.getDM().insert(dataConnectionName, savedFilterSetsTable, hashFields, hashValues);
      if (!hashUpload) {
        logger.error("Error creating entry for saved filter set with hash " + hash.toString() + " in database");
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
      }
    }
    
    // Create new mapping for the stored filter
    String[] mappingFields = {"user_id", "filter_set_id_hash", "filter_set_name", "area_name", "visualization_name"};
    // Each call adds a new mapping row; nothing here checks whether the user already has a set
    // with this name for the visualization.
    Object[] mappingValues = {Integer.valueOf(userID), hash, filterSetName, areaName, vizName};
    boolean hashMapping = DataUtils.getDM().insert(dataConnectionName, savedFilterSetMappingsTable, mappingFields, mappingValues);
    if (!hashMapping) {
      logger.error("Error creating mapping in database for filter with hash " + hash.toString() + " for user " + userID);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
    
    // Answers 201 with no body; the new mapping's ID is not returned, so clients read it through
    // the saved listing.
    return Response.status(Response.Status.CREATED).build();
  }
  
  /**
   * Lists the current user's saved sets for one visualization, sorted by name, as JSON objects
   * with name, hash and mapping ID.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{areaName}/{vizName}/saved")
  public Response getSavedFilterSets(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName, @Context HttpServletRequest request) throws IOException {
    
    if (!savedFiltersIsEnabled()) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    
    String userID = (String) request.getSession().getAttribute("userID");
    
    String[] columns = {"filter_set_name", "filter_set_id_hash", "id"};
    // Selects only the name, hash and ID columns, with the user match joined by area and
    // visualization criteria below.
    DataFilterSingleValue filterSetFilter = new DataFilterSingleValue(dataConnectionName, savedFilterSetMappingsTable, "user_id", Criteria.eq, userID, columns);
    filterSetFilter.addCriteria("area_name", Criteria.eq, areaName);
    filterSetFilter.addCriteria("visualization_name", Criteria.eq, vizName);
    String order = "filter_set_name asc"; // Order by filter set name
    List<Map<String, Object>> filterSets = DataUtils.getDM().getResults(dataConnectionName, filterSetFilter, order, 1, 0);
    
    List<SavedFilterSetReference> returnList = new ArrayList<SavedFilterSetReference>();
    
    for (Map<String, Object> result : filterSets) {
      // The hash and ID columns are read as Integer and sent as strings; the ID is what retrieve,
      // delete and rename take as databaseID, and the hash is what delete takes as filterSetHash.
      returnList.add(new SavedFilterSetReference((String) result.get("filter_set_name"), ((Integer) result.get("filter_set_id_hash")).toString(), ((Integer) result.get("id")).toString()));
    }
    
    return Response.ok(ServiceUtils.toJSON(returnList)).build();
  }
  
  // Serialized to JSON when returning the saved filter sets
  @SuppressWarnings("unused")
  private class SavedFilterSetReference {
    /**
     * Name under which the user saved the set.
     */
    private String filterSetName;
    /**
     * Decimal string of the stored values row's hash key.
     */
    private String filterSetIdHash;
    /**
     * Decimal string of the mapping row's ID.
     */
    private String id;
    
    public SavedFilterSetReference(String filterSetName, String filterSetIdHash, String id) {
      this.filterSetName = filterSetName;
      this.filterSetIdHash = filterSetIdHash;
      this.id = id;
    }
    
    public String getFilterSetName() {
      return filterSetName;
    }
    
    public String getFilterSetIdHash() {
      return filterSetIdHash;
    }
    
    public String getId() {
      return id;
    }
  }
  
  // Request sent with /filters/{areaName}/{vizName}/retrieve/{databaseID}
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{areaName}/{vizName}/retrieve/{databaseID}")
  public Response retrieveFilterSetToSession(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName, @PathParam("databaseID") String databaseID, @Context HttpServletRequest request) {
    
    if (!savedFiltersIsEnabled()) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    
    String userID = (String) request.getSession().getAttribute("userID");
    
    // The mapping must match both the session user and the requested ID, so an ID owned by another
    // user gives the same 404 as an unknown ID.
    DataFilterSingleValue fetchFilterMappingFilter = new DataFilterSingleValue(dataConnectionName, savedFilterSetMappingsTable, "user_id", Criteria.eq, userID);
    fetchFilterMappingFilter.addCriteria("id", Criteria.eq, databaseID);
    
    Map<String, Object> filterSetMappingResult = DataUtils.getDM().getSingleResult(dataConnectionName, fetchFilterMappingFilter);
    
    // Two lookups follow: the mapping gives the hash, and the hash gives the stored JSON.
    if (filterSetMappingResult == null) {
      // No result found for this combination of database ID and userID
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    else {
      // Get saved filter hash from its mapping
      String filterSetHash = ((Integer) filterSetMappingResult.get("filter_set_id_hash")).toString();
      
      // Look up filter set values with saved filter hash
      DBFilter filterValuesFetchFilter = new DataFilterSingleValue(dataConnectionName, savedFilterSetsTable, "id_hash", Criteria.eq, filterSetHash);
      
      // A mapping whose values row cannot be found by its hash ends in 404 as well.
      Map<String, Object> filterSetValueResult = DataUtils.getDM().getSingleResult(dataConnectionName, filterValuesFetchFilter);
      
      if (filterSetValueResult == null) {
        // No result found for this hash
        return Response.status(Response.Status.NOT_FOUND).build();
      }
      else {
        // Extract the actual filter data from the map and use it to place the filter values into the session
        String filterSetValues = (String) filterSetValueResult.get("filter_set_values");
        
        // Delegating to setFilters reuses its session, area and visualization checks, so the
        // result can still be 403 or 404 and on success carries the restored JSON.
        return setFilters(areaName, vizName, request, filterSetValues);
      }
    }
  }
  
  // Request sent with /filters/{areaName}/{vizName}/delete/{filterSetHash}/{databaseID}
  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{areaName}/{vizName}/delete/{filterSetHash}/{databaseID}")
  public Response deleteFilterSet(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName, @PathParam("filterSetHash") String filterSetHash, @PathParam("databaseID") String databaseID,
      @Context HttpServletRequest request) throws IOException {
    
    if (!savedFiltersIsEnabled()) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    
    String userID = (String) request.getSession().getAttribute("userID");
    
    // Need to grab the mapping for the filter so we make sure we will only delete the requested entry if it is owned by the user
    DBFilter idFilter = new DataFilterSingleValue(dataConnectionName, savedFilterSetMappingsTable, "id", Criteria.eq, databaseID);
    // The mapping is fetched by ID alone; ownership and hash are checked against the returned row
    // before anything is deleted.
    Map<String, Object> idResult = DataUtils.getDM().getSingleResult(dataConnectionName, idFilter);
    
    if (idResult == null) {
      // No mapping found for this database ID
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    else {
      // Get the full mapping to double-check its user and filter hash
      Object returnedUser = idResult.get("user_id");
      Object returnedHash = idResult.get("filter_set_id_hash");
      
      // Compares the row's integer user with the session's string ID through its decimal form, so
      // user_id 42 matches only the session value "42".
      if ((returnedUser == null) || (!userID.equals(((Integer) returnedUser).toString()))) {
        // Mapping has no user or belongs to a different user, so don't allow deletion; reported as not found rather than forbidden
        return Response.status(Response.Status.NOT_FOUND).build();
      }
      else {
        // The hash in the URL must also equal the mapping's hash, so an ID with the wrong hash
        // gives 404 rather than a deletion.
        if ((returnedHash == null) || (!filterSetHash.equals(((Integer) returnedHash).toString()))) {
          // The hash from the returned mapping differs from the one supplied in the request
          return Response.status(Response.Status.NOT_FOUND).build();
        }
        else {
          // All checks have passed, so delete this mapping by its ID
          String[] idToDelete = {databaseID};
          try {
            // Only the mapping row is removed; the values row stays in place, since other mappings
            // with the same hash can still point to it.
            DataUtils.getDM().delete(dataConnectionName, savedFilterSetMappingsTable, "id", idToDelete);
          }
          catch (SQLException e) {
            // Error while deleting this mapping in the database
            logger.error("Error deleting saved filter mapping with id " + databaseID + " for user " + userID, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
          }
          // Answers 200 with no body.
          return Response.status(Response.Status.OK).build();
        }
      }
    }
    
  }
  
  // Request sent with /filters/{areaName}/{vizName}/rename/{databaseID}/{newName}
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{areaName}/{vizName}/rename/{databaseID}/{newName}")
  public Response renameFilterSet(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName, @PathParam("databaseID") String databaseID, @PathParam("newName") String newName,
      @Context HttpServletRequest request) {
    
    // Renaming is a GET here, gated by the same saved-filters flag as the other saved-set
    // endpoints.
    if (!savedFiltersIsEnabled()) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    
    String userID = (String) request.getSession().getAttribute("userID");
    
    // Need to grab the mapping for the filter so we make sure we will only edit the requested entry if it is owned by the user
    DBFilter idFilter = new DataFilterSingleValue(dataConnectionName, savedFilterSetMappingsTable, "id", Criteria.eq, databaseID);
    Map<String, Object> idResult = DataUtils.getDM().getSingleResult(dataConnectionName, idFilter);
    
    if (idResult == null) {
      // No mapping found for this database ID
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    else {
      // We found a result. Ensure that this mapping belongs to this user
      Object returnedUser = idResult.get("user_id");
      
      // Same ownership check as in deleteFilterSet; no hash is needed because only the name
      // changes.
      if ((returnedUser == null) || (!userID.equals(((Integer) returnedUser).toString()))) {
        // Mapping has no user or belongs to a different user, so don't allow renaming; reported as not found rather than forbidden
        return Response.status(Response.Status.NOT_FOUND).build();
      }
      else {
        // Ids match, so try to update
        String[] databaseIDArray = {databaseID};
        String[] newNameColumns = {"filter_set_name"};
        String[] newNameArray = {newName};
        // Updates filter_set_name on the row whose id equals databaseID; the hash and the stored
        // values are left unchanged.
        boolean renameSuccess = DataUtils.getDM().update(dataConnectionName, savedFilterSetMappingsTable, "id", databaseIDArray, newNameColumns, newNameArray);
        
        if (!renameSuccess) {
          logger.error("Error renaming saved filter mapping with ID " + databaseID + " for user " + userID);
          return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        else {
          return Response.status(Response.Status.OK).build();
        }
      }
    }
  }
  
  /**
   * Fetches the configuration on every call, so the five saved-set endpoints follow whatever flag
   * the current configuration holds.
   */
  private boolean savedFiltersIsEnabled() {
    AppConfig appConfig = Configuration.getConfiguration().getAppConfig();
    return appConfig.getEnableSavedFilters();
  }
  
  //Query will return values whose filter column matches the given id.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{areaName}/{vizName}/{filterName}/{id}/enum")
  public Response getFilteredFilterEnums(@PathParam("areaName") String areaName,
    @PathParam("vizName") String vizName, @PathParam("filterName") String filterName,
    @PathParam("id") String id, @Context HttpServletRequest request) throws IOException, SQLException, JsonProcessingException {
	  // Passing the path ID lets getEnums narrow the values by the filter's filter column.
	  return getEnums(areaName, vizName, filterName, id, request);
  }
  
  //Query will return all values for the filter regardless if filter is already applied.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{areaName}/{vizName}/{filterName}/enum")
  public Response getFilterEnums(@PathParam("areaName") String areaName,
      @PathParam("vizName") String vizName, @PathParam("filterName") String filterName,
      @Context HttpServletRequest request) throws IOException, SQLException {
	  // A null ID makes getEnums skip the filter-column criterion, so every value of the source
	  // table comes back.
	  return getEnums(areaName, vizName, filterName, null, request);
  }
  
  /**
   * Resolves area, visualization and filter in turn, answering 403 without a session and 404 when
   * any of them is missing or the filter is not enumerated, then builds the column list and query
   * from the filter's configuration.
   */
  private Response getEnums(String areaName, String vizName, String filterName, String id,  HttpServletRequest request) throws SQLException, IOException {
	    Configuration conf = Configuration.getConfiguration();
	    HttpSession session = request.getSession(!conf.getAppConfig()
	      .getEnableAuthentication());
	    List<Map<String, Object>> retval = null;
	    
	    if (session != null) {
	      WebArea area = conf.getAreaByShortName(areaName);
	      
	      if (area != null) {
	        Visualization viz = area.getVisualizationByName(vizName);
	        
	        if (viz != null) {
	          // Shadows the field, so enum queries run on the visualization's own connection.
	          String dataConnectionName = ConfigurationUtils.getDataConnectionName(viz);
	          
	          Filter f = viz.getFilterByName(filterName);
	          
	          if (f != null) {
	          if ((f instanceof FilterEnumerated)) {
	            FilterEnumerated filt = (FilterEnumerated) f;
	            String sourceTable = filt.getSourceTable();
	            String keyCol = filt.getKeyColumn();
	            String displayCol = filt.getDisplayColumn();
	            String orderBy = filt.getOrderColumn();
	            String filterCol = filt.getFilterColumn();
	            
	            String[] cols;
	            
	            // A tree filter reads all its key columns followed by all its display columns;
	            // keys [a, b] and displays [c, d] give [a, b, c, d].
	            if (f.getType() == FilterType.ENUMERATED_TREE) {
	              List<String> colList = new ArrayList<String>(filt.getKeyColumns());
	              colList.addAll(filt.getDisplayColumns());
	              cols = colList.toArray(new String[0]);
	            }
	            else if (!ConfigurationUtils.isNullOrEmpty(displayCol)) {
	              // Non-tree filters read the key column, plus the display column when one is set.
	              cols = new String[] { keyCol, displayCol };
	            }
	            else {
	              cols = new String[] { keyCol };
	            }
	            
	            // Without an order column the values are sorted by the key column.
	            if (ConfigurationUtils.isNullOrEmpty(orderBy)) {
	              orderBy = keyCol;
	            }
	            
	            // The filtered query needs both a filter column and a non-empty ID; if either is
	            // missing, the unfiltered branch runs even when an ID was given.
	            if(!ConfigurationUtils.isNullOrEmpty(filterCol) && !ConfigurationUtils.isNullOrEmpty(id)) {
	            	DBFilter filter = new DataFilterSingleValue(dataConnectionName, sourceTable, filterCol, Criteria.eq, id, cols);
	            	retval = DataUtils.getDM().getUniqueResults(dataConnectionName, filter, orderBy);
	            }
	            else {
	              if (f.getType() == FilterType.ENUMERATED_TREE) {
	              // For trees, the first count row's totalcount is passed as the last argument of
	              // getResults, and no order column is passed.
	              List<Map<String, Object>> countListMap = DataUtils.getDM().getResultCounts(dataConnectionName, sourceTable);
	              Number maxRecords = (Number)countListMap.get(0).get("totalcount");
	              retval = DataUtils.getDM().getResults(dataConnectionName, sourceTable, cols, "", 1, maxRecords.intValue());
	              }
	              else {
	            	  // Non-tree enums return the source table's unique rows over the chosen
	            	  // columns, sorted by orderBy.
	            	  retval = DataUtils.getDM().getUniqueResults(dataConnectionName, sourceTable, cols, orderBy);
	              }
	            }         
	            
	            // The rows are serialized by ServiceUtils.toJSON as maps keyed by column name.
	            return Response.ok(ServiceUtils.toJSON(retval)).build();
	          }
	          else {
	            return Response.status(Response.Status.NOT_FOUND).build();
	          }
	          }else {
	            return Response.status(Response.Status.NOT_FOUND).build();
	          }
	        }
	        else {
	          return Response.status(Response.Status.NOT_FOUND).build();
	        }
	      }
	      else {
	        return Response.status(Response.Status.NOT_FOUND).build();
	      }
	    }
	    else {
	      return Response.status(Response.Status.FORBIDDEN).build();
	    }
  }
}
