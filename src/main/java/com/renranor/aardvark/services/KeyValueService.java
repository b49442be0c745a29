/*
 * Serves one row of a key-value visualization as JSON over GET. It looks up the area and the
 * visualization by name, fetches the entity with the given id through DataUtils and returns the
 * configuration alongside the transformed row. An unknown area gets a 404 with a plain message, as
 * does a visualization that is missing or whose type is not served under the kvs path.
 */
package com.renranor.aardvark.services;

import com.renranor.aardvark.DataUtils;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.Visualization;
import com.renranor.aardvark.config.WebArea;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/kvs/")
public class KeyValueService {

    private static final Logger logger = LoggerFactory.getLogger(KeyValueService.class);

    /**
     * Compared case-insensitively with the visualization type's URL path to decide whether this
     * service may answer.
     */
    public static String SERVICE_URL = "kvs";

    /**
     * Route without an id; the empty string is passed on as the id to DataUtils.getEntity.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{areaName}/{vizName}/")
    public Response getKeyValuePairsForId(
            @PathParam("areaName") String areaName,
            @PathParam("vizName") String vizName,
            @Context HttpServletRequest request)
            throws IOException, JsonProcessingException, SQLException {

        return getKeyValuePairs(areaName, vizName, "", request);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{areaName}/{vizName}/{vizID}")
    public Response getKeyValuePairsForId(
            @PathParam("areaName") String areaName,
            @PathParam("vizName") String vizName,
            @PathParam("vizID") String vizID,
            @Context HttpServletRequest request)
            throws IOException, JsonProcessingException, SQLException {

        return getKeyValuePairs(areaName, vizName, vizID, request);
    }

    private Response getKeyValuePairs(String areaName, String vizName,
            String vizID, HttpServletRequest request)
            throws IOException, JsonProcessingException, SQLException {

        Configuration conf = Configuration.getConfiguration();
        WebArea area = conf.getAreaByShortName(areaName);

        if (area != null) {
            Visualization vis = area.getVisualizationByName(vizName);

            // A visualization of another type is reported as not found rather than served here.
            if (vis != null && vis.getType().getUrlPath().equalsIgnoreCase(
                    KeyValueService.SERVICE_URL)) {
                Map<String, Object> row = DataUtils.getEntity(vis, vizID);

                // The fetched row goes through the visualization's transformation before output.
                Map<String, Object> results = ServiceUtils.getTransformedRow(vis, row);

                Map<String, Object> outMap = new HashMap<String, Object>();
                // The response has two keys: meta holds the visualization configuration as
                // serialized by ServiceUtils.toJSON, and data holds the transformed row.
                outMap.put("meta", vis);
                outMap.put("data", results);
                return Response.ok(ServiceUtils.toJSON(outMap)).build();
            } else {
                logger.warn("Requested invalid visualization {}", vizName);
                return Response.status(Response.Status.NOT_FOUND).entity(
                        "Visualization " + vizName + " not found.").build();
            }
        } else {
            logger.warn("Requested invalid area {}", areaName);
            return Response.status(Response.Status.NOT_FOUND).entity("Area "
                    + areaName + " not found.").build();
        }
    }
}
