/*
 * Answers list-visualization requests over REST with pages of rows as JSON or, on request, an
 * export of the rows. Each route first resolves the area and a visualization that is a
 * VisualizationList served under the list path, and returns 404 otherwise. The unfiltered routes
 * apply the session's stored filters through FilterUtils and report a total count. The pattern
 * route and the id route instead build a single contains-text or equality filter and share
 * doGetFilteredList, which picks values-only, raw or transformed output and wraps it with the
 * configuration under meta.
 */
package com.renranor.aardvark.services;

import com.renranor.aardvark.DataUtils;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.ConfigurationUtils;
import com.renranor.aardvark.config.Visualization;
import com.renranor.aardvark.config.VisualizationList;
import com.renranor.aardvark.config.WebArea;
import com.renranor.aardvark.web.Export;
import com.renranor.data.DBCriteria;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DBFilterSet;
import com.renranor.data.filter.DataFilterContainsText;
import com.renranor.data.filter.DataFilterSingleValue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/list/")
public class ListService {

    private static final Logger logger = LoggerFactory.getLogger(ListService.class);

    /**
     * Matched case-insensitively against a visualization type's URL path in getListVisualization.
     */
    public static String LIST_SERVICE_URL = "list";

    /**
     * An absent page or size arrives as 0, the JAX-RS default for int parameters, and is replaced
     * in getUnfilteredList.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{areaName}/{vizName}")
    public Response getList(
            @PathParam("areaName") String areaName,
            @PathParam("vizName") String vizName,
            @QueryParam("vals") String valsOnly,
            @QueryParam("page") int page,
            @QueryParam("size") int size,
            @QueryParam("ordering") String ordering,
            @QueryParam("export") String exp,
            @Context HttpServletRequest request) throws IOException, SQLException, JsonProcessingException {

        return getUnfilteredList(areaName, vizName, page, size, valsOnly, ordering, exp, request);
    }

    /**
     * Handled the same way as the GET route on the same path; the JSON request body is not read.
     */
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{areaName}/{vizName}")
    public Response exportList(
            @PathParam("areaName") String areaName,
            @PathParam("vizName") String vizName,
            @QueryParam("vals") String valsOnly,
            @QueryParam("page") int page,
            @QueryParam("size") int size,
            @QueryParam("ordering") String ordering,
            @QueryParam("export") String exp,
            @Context HttpServletRequest request) throws IOException, SQLException, JsonProcessingException {

        return getUnfilteredList(areaName, vizName, page, size, valsOnly, ordering, exp, request);
    }

    private Response getUnfilteredList(String areaName, String vizName, int page,
            int size, String valsOnly, String sortOrderName, String exp, HttpServletRequest request)
            throws IOException, SQLException, JsonProcessingException {

        Configuration conf = Configuration.getConfiguration();
        WebArea area = conf.getAreaByShortName(areaName);
        if (area != null) {
            VisualizationList vis = getListVisualization(area, vizName);

            if (vis != null) {

                List<Map<String, Object>> set;
                List<Map<String, Object>> countSet;

                // Boolean.parseBoolean gives false for null or anything other than "true" in any
                // case, so missing flags mean JSON output with transformed rows.
                boolean vals = Boolean.parseBoolean(valsOnly);

                boolean export = Boolean.parseBoolean(exp);

                String dataConnectionName = ConfigurationUtils.getDataConnectionName(vis);

                String ordering = vis.getSortOrderForName(sortOrderName);

                // A non-positive size falls back to the configured result set size, and pages
                // start at 1; for example, page=0&size=0 reads page 1 with the default size.
                if (size <= 0) {
                    size = vis.getResultSetSize();
                }
                page = page > 0 ? page : 1;
                String[] cols = vis.getColumnNames();
                // Creates a session only when authentication is off; when it is on, an existing
                // session is used and none is started here.
                HttpSession session = request.getSession(!conf.getAppConfig().getEnableAuthentication());
                DBFilterSet curFilters = FilterUtils.buildFilterSetForViz(session, areaName, vis);
                // With no active filters, the count and the rows come from the whole data source.
                if (curFilters != null) {
                    countSet = DataUtils.getDM().getResultCounts(curFilters);
                    set = DataUtils.getDM().getResults(curFilters, cols, ordering, page, size);
                } else {
                    countSet = DataUtils.getDM().getResultCounts(dataConnectionName, vis.getDataSource());
                    set = DataUtils.getDM().getResults(dataConnectionName, vis.getDataSource(), cols, ordering, page, size);
                }

                List<ArrayList<Object>> resultsList = new ArrayList<ArrayList<Object>>();
                List<Map<String, Object>> resultsMap = new ArrayList<Map<String, Object>>();

                // Format precedence is vals, then export, then transformed; when vals and export
                // are both true, resultsMap stays empty and the export has no rows.
                if (vals) {
                    resultsList = ServiceUtils.getResultSetValuesOnly(vis, set);
                } else if (export) {
                    // Exports use the raw result set rather than the transformed one.
                    resultsMap = ServiceUtils.getRawResultSet(vis, set, false);
                } else {
                    resultsMap = ServiceUtils.getTransformedResultSet(vis, set);
                }

                if (export) {

                    final byte[] exportStream = exportList(resultsMap);
                    return Response.ok(exportStream).build();

                } else {

                    Map<String, Object> outMap = new HashMap<String, Object>();
                    outMap.put("meta", vis);
                    // The total row count is read from the first row's totalcount column of the
                    // count query and does not depend on paging.
                    outMap.put("totalCount", countSet.get(0).get("totalcount"));

                    if (vals) {
                        outMap.put("data", resultsList);
                    } else {
                        outMap.put("data", resultsMap);
                    }

                    return Response.ok(ServiceUtils.toJSON(outMap)).build();
                }

            } else {
                logger.warn("Requested invalid visualization {}", vizName);
                return Response.status(Response.Status.NOT_FOUND).entity("Visualization " + vizName + " not found.").build();
            }
        } else {
            logger.warn("Requested invalid area {}", areaName);
            return Response.status(Response.Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
        }
    }

    /**
     * Header order comes from the first row's keys, and the LinkedHashMap keeps that order for
     * every following row. A row lacking a header key contributes null in that position, and keys
     * that only later rows have are dropped.
     */
    private byte[] exportList(List<Map<String, Object>> resultsMap) {
        //Export the file
        ByteArrayOutputStream exportStream = new ByteArrayOutputStream();
        Export csvExport = new Export(exportStream);

        //Write the headers; no rows give an empty file.
        LinkedHashMap<String, Object> exportMap = new LinkedHashMap<String, Object>();
        if (!resultsMap.isEmpty()) {
            exportMap.putAll(resultsMap.get(0));
            csvExport.exportData(exportMap.keySet().toArray());
        }

        for (Map<String, Object> map : resultsMap) {
            List<Object> data = new ArrayList<Object>();
            for (String key : exportMap.keySet()) {
                data.add(map.get(key));
            }
            csvExport.exportData(data.toArray());
        }

        // Closed before the buffer is read so that the Export has finished writing into it.
        csvExport.close();

        //Return the data.
        return exportStream.toByteArray();

    }

    /**
     * Searches colName for values containing pattern; an empty colName falls back to the
     * visualization's filter column. The queryId request header, if present, is echoed in the
     * response.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{areaName}/{vizName}/{colName}/like/{pattern}")
    public Response getList(
            @PathParam("areaName") String areaName,
            @PathParam("vizName") String vizName,
            @PathParam("colName") String colName,
            @PathParam("pattern") String pattern,
            @QueryParam("raw") String rawStr,
            @QueryParam("page") int page,
            @QueryParam("size") int size,
            @QueryParam("ordering") String ordering,
            @Context HttpServletRequest request) throws SQLException, IOException {

        Configuration conf = Configuration.getConfiguration();
        WebArea area = conf.getAreaByShortName(areaName);
        if (area == null) {
            logger.warn("Requested invalid area {}", areaName);
            return Response.status(Response.Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
        }
        VisualizationList vis = getListVisualization(area, vizName);

        if (vis != null) {
            // Only the filter column or one of the listed columns may be searched, compared
            // case-insensitively.
            if (!isKnownColumn(vis, colName)) {
                logger.warn("Requested invalid column {}", colName);
                return Response.status(Response.Status.NOT_FOUND).entity("Column " + colName + " not found.").build();
            }
            Boolean raw = Boolean.parseBoolean(rawStr);
            String queryId = request.getHeader("queryId");
            String orderStr = vis.getSortOrderForName(ordering);
            // Values-only output is never used on this route; size is passed as given and
            // defaulted in doGetFilteredList.
            return doGetFilteredList(vis, pattern, orderStr, false, colName, true, raw, page > 0 ? page : 1, size, queryId);
        } else {
            logger.warn("Requested invalid visualization {}", vizName);
            return Response.status(Response.Status.NOT_FOUND).entity("Visualization " + vizName + " not found.").build();
        }
    }

    /**
     * Returns the rows whose filter column equals ID, on the first page only, with the chosen
     * ordering and optional values-only output.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{areaName}/{vizName}/{ID}")
    public Response getFilteredList(
            @PathParam("areaName") String areaName,
            @PathParam("vizName") String vizName,
            @PathParam("ID") String ID,
            @QueryParam("vals") String valsOnly,
            @QueryParam("ordering") String ordering,
            @QueryParam("size") int size,
            @Context HttpServletRequest request) throws SQLException, IOException {

        Configuration conf = Configuration.getConfiguration();
        WebArea area = conf.getAreaByShortName(areaName);
        if (area == null) {
            logger.warn("Requested invalid area {}", areaName);
            return Response.status(Response.Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
        }

        VisualizationList vis = getListVisualization(area, vizName);

        if (vis != null) {
            Boolean vals = Boolean.parseBoolean(valsOnly);
            String orderStr = vis.getSortOrderForName(ordering);
            // No column is given, so the equality filter applies to the filter column; raw output
            // is off and the page is fixed at 1.
            return doGetFilteredList(vis, ID, orderStr, vals, null, false, false, 1, size, null);
        } else {
            logger.warn("Requested invalid visualization {}", vizName);
            return Response.status(Response.Status.NOT_FOUND).entity("Visualization " + vizName + " not found.").build();
        }

    }

    /**
     * The visualization of that name when it is a list this service serves, else null.
     */
    private static VisualizationList getListVisualization(WebArea area, String vizName) {
        Visualization viz = area.getVisualizationByName(vizName);
        // The instanceof check guards the cast; a list-class visualization whose type points to
        // another service is also rejected.
        if (viz instanceof VisualizationList && viz.getType().getUrlPath().equalsIgnoreCase(LIST_SERVICE_URL)) {
            return (VisualizationList) viz;
        }
        return null;
    }

    /**
     * Null or empty names pass because doGetFilteredList then uses the filter column.
     */
    private static boolean isKnownColumn(VisualizationList vis, String colName) {
        if (ConfigurationUtils.isNullOrEmpty(colName) || colName.equalsIgnoreCase(vis.getFilterColumn())) {
            return true;
        }
        String[] cols = vis.getColumnNames();
        if (cols != null) {
            for (String c : cols) {
                if (colName.equalsIgnoreCase(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Response doGetFilteredList(VisualizationList vis, String pattern,
            String ordering, Boolean valsOnly, String similarCol, Boolean similar,
            Boolean raw, int page, int size, String queryId) throws IOException, JsonProcessingException, SQLException {

        String dataConnectionName = ConfigurationUtils.getDataConnectionName(vis);
        String[] cols = vis.getColumnNames();
        // Example: similarCol "name" filters on name, while a null or empty similarCol uses
        // vis.getFilterColumn().
        String colName = ConfigurationUtils.isNullOrEmpty(similarCol) ? vis.getFilterColumn() : similarCol;
        List<Map<String, Object>> set;
        List<ArrayList<Object>> resultsList = new ArrayList<ArrayList<Object>>();
        List<Map<String, Object>> resultsMap = new ArrayList<Map<String, Object>>();

        DBFilter filt = null;
        // similar selects a contains-text match, otherwise an exact eq comparison; both filters
        // are built with the visualization's columns cols.
        if (similar) {
            filt = new DataFilterContainsText(dataConnectionName, vis.getDataSource(), colName, pattern, cols);
        } else {
            filt = new DataFilterSingleValue(dataConnectionName, vis.getDataSource(), colName, DBCriteria.Criteria.eq, pattern, cols);
        }
        // Callers have already resolved ordering by name; a null or empty result falls back to the
        // visualization's default order.
        String orderStr = ordering != null && !ordering.isEmpty() ? ordering : vis.getSortOrderForName(null);

        // For example, size 0 from a missing query parameter becomes vis.getResultSetSize().
        if (size <= 0) {
            size = vis.getResultSetSize();
        }

        // Without configured columns no query runs, and data is an empty list.
        if (cols != null && cols.length > 0) {
            set = DataUtils.getDM().getResults(dataConnectionName, filt, orderStr, page, size);
            if (valsOnly) {
                resultsList = ServiceUtils.getResultSetValuesOnly(vis, set);
            } else if (raw) {
                resultsMap = ServiceUtils.getRawResultSet(vis, set, true);
            } else {
                resultsMap = ServiceUtils.getTransformedResultSet(vis, set);
            }
        }

        Map<String, Object> outMap = new HashMap<String, Object>();
        // The caller's queryId is returned as headers.queryId; an absent or empty id adds no
        // headers key.
        if (queryId != null && !queryId.isEmpty()) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("queryId", queryId);
            outMap.put("headers", headers);
        }
        outMap.put("meta", vis);
        if (valsOnly) {
            outMap.put("data", resultsList);
        } else {
            outMap.put("data", resultsMap);
        }
        return Response.ok(ServiceUtils.toJSON(outMap)).build();
    }

}
