/*
 * Serves chart series data as JSON over two GET routes, one with a filter value in the path and
 * one without. Both routes lead into getFilteredList, which looks up the area, the chart
 * visualization and the series in the shared Configuration. If any of the three is absent it
 * answers 404 with a short message. Otherwise it builds the session's filter set for the series
 * and chooses a row limit. It then passes the series' column settings to getData, which queries
 * through DataUtils and wraps the rows together with the requested series id.
 */
package com.renranor.aardvark.services;

import com.renranor.aardvark.DataUtils;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.ConfigurationUtils;
import com.renranor.aardvark.config.Series;
import com.renranor.aardvark.config.Visualization;
import com.renranor.aardvark.config.VisualizationChart;
import com.renranor.aardvark.config.WebArea;
import com.renranor.data.DBCriteria;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DBFilterSet;
import com.renranor.data.filter.DataFilterSingleValue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service endpoint for visualization series.
 *
 */
@Path("/series/")
public class SeriesService {
	private static final Logger logger = LoggerFactory.getLogger(SeriesService.class);
	public static String SERVICE_URL="series";

	/**
	 * Four-segment route. JAX-RS binds path parameters by name, so the Java parameter order
	 * (seriesID before filterID) need not follow the path order. A missing size query parameter
	 * arrives as 0 for the primitive int.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{areaName}/{vizName}/{filterID}/{seriesID}")
	public Response getFilteredListWithID(@PathParam ("areaName") String areaName,
			                              @PathParam ("vizName") String vizName,
			                              @PathParam ("seriesID") String seriesID,
			                              @PathParam ("filterID") String filterID,
	                                      @QueryParam("size") int size,
	                                      @Context HttpServletRequest request) 
	                                    		  throws JsonProcessingException, IOException, SQLException {
		return getFilteredList(areaName, vizName, seriesID, filterID, size, request);
	}
	
	/**
	 * Three-segment route. It passes an empty filterID, so getData adds no single-value filter and
	 * only the session filters apply.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{areaName}/{vizName}/{seriesID}")
	public Response getFilteredListWithID(@PathParam ("areaName") String areaName,
			                              @PathParam ("vizName") String vizName,
			                              @PathParam ("seriesID") String seriesID,
	                                      @QueryParam("size") int size,
	                                      @Context HttpServletRequest request) 
	                                    		  throws JsonProcessingException, IOException, SQLException {
		return getFilteredList(areaName, vizName, seriesID, "", size, request);
	}
	
	public Response getFilteredList(String areaName,
            String vizName,
            String seriesID, String filterID,
            int size,
            HttpServletRequest request) throws IOException, JsonProcessingException, SQLException {
		Configuration conf = Configuration.getConfiguration();
		WebArea area = conf.getAreaByShortName(areaName);
		Integer serID = null;
		// The parse failure is swallowed, so a non-numeric id such as "abc" reaches the series
		// lookup with a null key instead of escaping as an exception.
		try {
			serID = Integer.valueOf(seriesID);
		} catch (NumberFormatException e) {
			// no series has this id
		}

		if (area != null) {

			Visualization vis = area.getVisualizationByName(vizName);
			// Only chart visualizations carry series. Any other visualization type gets the same
			// 404 as an unknown name.
			if(vis != null && vis instanceof VisualizationChart) {
				
				String dataConnectionName = ConfigurationUtils.getDataConnectionName(vis);
				
				VisualizationChart chVis = (VisualizationChart) vis;
				Map<Integer, Series> sers = chVis.getSeriesez();
	
				Series ser = sers.get(serID);
				if (ser == null) {
					logger.warn("Requested invalid series {}", seriesID);
					return Response.status(Status.NOT_FOUND).entity("Series " + seriesID + " not found.").build();
				}
				// With authentication disabled, a session is created if none exists. With it
				// enabled, only an existing session is used, and null is passed on when there is
				// none.
				HttpSession session = request.getSession(!conf.getAppConfig().getEnableAuthentication());
				DBFilterSet curFilters = FilterUtils.buildFilterSetForSeries(session, areaName, vis, ser);			
				
				// A missing or non-positive size falls back to the chart's configured result-set
				// size. For example, no ?size gives 0, which becomes that configured value.
				if ( size <= 0 ) { size = chVis.getResultSetSize(); }
				
				Map<String, Object> outMap = getData(dataConnectionName, ser.getTable(), ser.getFilterCol(), filterID,
													 ser.getXCol(), ser.getYCol(),ser.getLabelCol(),
													 ser.getTooltipCol(), ser.getSeriesCol(),
													 seriesID, size, curFilters);
				return Response.ok(ServiceUtils.toJSON(outMap)).build();
				
	        } else {
	        	logger.warn("Requested invalid visualization {}", vizName);
	        	return Response.status(Status.NOT_FOUND).entity("Visualization " + vizName + " not found.").build();
	        }
			
		} else {
			logger.warn("Requested invalid area {}", areaName);
			return Response.status(Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
		}
	}
	
	
	/**
	 * Builds the column list and the ordering from the series settings, optionally adds an
	 * equality filter on filterCol, and runs one query. It returns a map of the form
	 * {"meta":{"seriesid":...},"data":[rows]}.
	 */
	private Map<String, Object> getData(String dsname, String tablename, String filterCol, String filterId,
											  String xcol, String ycol, String labelcol, 
											  String tooltipcol, String seriescol, String seriesid, int size, 
											  DBFilterSet curFilters) throws SQLException {
		
		// The set removes duplicate columns, so if labelcol equals ycol that column is selected
		// once. HashSet order is arbitrary, so the column order passed to the query varies.
		Set<String> cols = new HashSet<String>();
		String ordercols = xcol;
		
		cols.add(xcol);
		cols.add(ycol);
		
		// A series column puts its name first in the ordering. For example, seriescol "grp" with
		// xcol "day" gives "grp,day", so rows come grouped by series and then ordered by x. It is
		// left out when it is the same column as x.
		if(seriescol.length() > 0) { 
			cols.add(seriescol);
			if(!seriescol.equals(xcol)) { 
				ordercols = (seriescol + "," + ordercols);
			}
		}
		if (labelcol.length() > 0) { cols.add(labelcol);}
		if (tooltipcol.length() > 0) { cols.add(tooltipcol);}
		// The path filter value becomes an equality test on the series' filter column. If the
		// session supplied no filter set, a new set is created for the series table.
		if (!ConfigurationUtils.isNullOrEmpty(filterId)) {
			DBFilter filter = new DataFilterSingleValue(dsname, tablename, filterCol, DBCriteria.Criteria.eq, filterId);	
			if(curFilters == null) {
				curFilters = new DBFilterSet(tablename);
			}
			curFilters.addFilter(filter);
		}
		
		List<Map<String, Object>> set;
		// The filter-set overload is used whenever any filter exists. Otherwise the plain table
		// query runs with the same column, ordering and paging arguments.
		if(curFilters != null)  { 
			set  = DataUtils.getDM().getResults(curFilters,
											    cols.toArray(new String[cols.size()]), 
											    ordercols,
											    1, size);
		}
		else {
			set  = DataUtils.getDM().getResults(dsname,	tablename, 
						    					cols.toArray(new String[cols.size()]), 
						    					ordercols,
						    					1, size);
		}
		 
		// A row count equal to the limit means the result was probably truncated. For example,
		// size 500 with exactly 500 rows also logs the warning.
		if (set.size() == size) {
			logger.warn("A chart with data from table [ {} ] is currently hitting against its maximum resultSetSize.", tablename);
		}
		Map<String, Object> outMap = new HashMap<String, Object>();
        Map<String,String> metaset = new HashMap<String,String>();
        // seriesid is the raw path string, not the parsed integer.
        metaset.put("seriesid", seriesid);

        outMap.put("meta", metaset);
        outMap.put("data", set);
        
		return outMap;
		
		
	}
	

}
