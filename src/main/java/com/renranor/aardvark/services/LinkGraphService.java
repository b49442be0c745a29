package com.renranor.aardvark.services;

import com.renranor.aardvark.DataUtils;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.ConfigurationUtils;
import com.renranor.aardvark.config.LinkGraphLink;
import com.renranor.aardvark.config.LinkGraphNode;
import com.renranor.aardvark.config.Visualization;
import com.renranor.aardvark.config.VisualizationLinkGraph;
import com.renranor.aardvark.config.WebArea;
import com.renranor.aardvark.web.Export;
import com.renranor.data.DBCriteria;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterSingleValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a REST API service that handles network graph pictures.  It gets data from the configured database and
 * places the results into D3 network graphs in the browser display. 
 */
@Path("/link/")
public class LinkGraphService {
    private static final Logger logger = LoggerFactory.getLogger(LinkGraphService.class);

    /**
     * Property under which postProcess stores the composite graph key (node type followed by the
     * database ID) on each query row. updateNodeList and both updateLinkList methods find nodes by
     * it, and updateAttributes strips it again, so it never reaches the browser.
     */
    private static final String LINKGRAPH_SERVICE_ID = "__linkGraphServiceId__";

    /**
     * The base part of the REST API's URL that invokes this class
     */
    public static String SERVICE_URL = "link";

    private static String HEADER_ID = "headers";
    /**
     * Single-cell rows written between export sections.
     */
    private static String[] SEPARATOR = {"--------------------------------------------------------------------------"};
    private static String[] BLANK_LINE = {""};

    // node properties to hide from the user
    private static final String[] HIDDEN_COLS = {
        "color", "detailFromProps", "title", "tooltipCol", "fixed", "icon",
        "id", "index", "joinColId", "nodeText", "px", "py", "size", "weight", "x", "y",
        "source", "target", "radius", "curve",
        "overrideClass", "arc", "linkTypeColValue", "detailViz", "showLabel",
        "isDirectional", "faIcon", "faIconColor", "value", "arcSagitta", "arcDiv",
        "arcConstant", "className", "compoundId"
    };

    /**
     * Data structure used in the processing of link graphs.  Tracks request-specific data.
     */
    public class RequestContext {
        /** The visualization configuration */
        public VisualizationLinkGraph lgVis;

        /** The DB connection name */
        String dataConnectionName;

        /** The configured node types for this request */
        Map<String, LinkGraphNode> nodeConfigMap;

        /** The response to send back*/
        Map<String, Object> responseMap;

        /** Metadata for the web page */
        List<Map<String, Map<String, Integer>>> meta;

        /** Counts of different node types for the web page */
        Map<String, Map<String, Integer>> nodeCountMeta;

        /**
         * Graph nodes keyed by the composite graph key, in the order they were added;
         * buildResponse sends them in this order.
         */
        Map<String, Map<String, Object>> nodeMap;
        /**
         * Links grouped by link type, then keyed by "source-target".
         */
        Map<String, Map<String, Map<String, Object>>> linkTypeMap;
        /**
         * For each node key, the keys of the links touching it, used by deleteNode.
         */
        Map<String, List<String>> nodeToLinkMap;
        /**
         * Nodes added during the current expandNode call, which form the frontier for its next
         * level.
         */
        Map<String, Map<String, Object>> workingNodeMap;
        /**
         * Edge data from the most recent query, keyed by the graph key of the returned node; every
         * postProcess call replaces it.
         */
        Map<String, Map<String, Object>> workingLinkMap;
    }

    /**
     * Implements a REST API method that gets data to populate a network graph
     * @param areaName The URL part of the name of the area
     * @param vizName The URL part of the name of the link graph chart
     * @param baseNodeType The URL part of the type for the base node of the graph
     * @param baseNodeID The URL part of the base node ID value for populating the graph
     * @param requestDepth The URL part of the depth/levels requested for this graph
     * @return See method explanation
     * @throws IOException Thrown if configuration file IO errors occur
     * @throws JsonProcessingException Thrown if JSON errors occur
     * @throws SQLException Thrown if query errors occur
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{areaName}/{vizName}/{baseNodeType}/{baseNodeID}/{requestDepth}")
    public Response getLinkGraphData(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName,
            @PathParam("baseNodeType") String baseNodeType, @PathParam("baseNodeID") String baseNodeID,
            @PathParam("requestDepth") String requestDepth)
            throws IOException, JsonProcessingException, SQLException {
        Configuration conf = Configuration.getConfiguration();

        // validate the inputs
        WebArea area = conf.getAreaByShortName(areaName);
        if (area == null) {
            logger.warn("Requested invalid area {}", areaName);
            return Response.status(Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
        }

        Visualization vis = area.getVisualizationByName(vizName);
        if (vis == null || !(vis instanceof VisualizationLinkGraph)) {
            logger.warn("Requested invalid visualization {}", vizName);
            return Response.status(Status.NOT_FOUND).entity("Visualization " + vizName + " not found.").build();
        }

        RequestContext context = buildRequestContext(vis);
        // The node type is checked against this visualization's configured nodes before any query
        // runs.
        if (context.nodeConfigMap.get(baseNodeType) == null) {
            logger.warn("Requested invalid node type {}", baseNodeType);
            return Response.status(Status.NOT_FOUND).entity("Node type " + baseNodeType + " not found.").build();
        }

        // get the requested depth
        int maxDepth = 0;
        // A non-numeric depth leaves maxDepth at zero. Like any value below one, it then falls
        // back to the configured depth.
        try {
            maxDepth = Integer.parseInt(requestDepth);
        } catch (NumberFormatException nfe) {
            // do nothing
        }
        // if the requested depth is missing or invalid, use the configured value
        if (maxDepth <= 0) {
            maxDepth = context.lgVis.getDepth();
        }

        // The graph key is the node type followed by the raw ID, the same form postProcess builds.
        // For example, type "person" and ID "42" give "person42". expandNode relies on this match
        // to find the base node in nodeMap after its query.
        String id = baseNodeType + baseNodeID;

        expandNode(id, baseNodeType, baseNodeID, maxDepth, context);

        return buildResponse(context);
    }

    /**
     * Restore a link graph to how it looked in the past.
     * @param areaName The name of the UI area
     * @param vizName The name of the link graph
     * @param request The object representing the HTML request
     * @param jsonData The list of operations to perform on the graph
     * @return A response to send back to the web page
     * @throws IOException Signals an I/O error
     * @throws JsonProcessingException Thrown if the JSON could not be parsed
     * @throws SQLException Signals problems when attempting to communication with the database
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{areaName}/{vizName}/restore")
    public Response restoreLinkGraph(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName,
            @Context HttpServletRequest request, String jsonData) throws IOException, JsonProcessingException, SQLException {
        Configuration conf = Configuration.getConfiguration();

        // Get the user's session
        HttpSession session = request.getSession(!conf.getAppConfig().getEnableAuthentication());

        if (session == null) {
            // the user is not logged in
            return Response.status(Status.FORBIDDEN).build();
        }

        WebArea area = conf.getAreaByShortName(areaName);
        if (area == null) {
            return Response.status(Status.NOT_FOUND).build();
        }

        Visualization viz = area.getVisualizationByName(vizName);
        if (viz == null || !(viz instanceof VisualizationLinkGraph)) {
            return Response.status(Status.NOT_FOUND).build();
        }

        JsonNode graphData = ServiceUtils.parseJsonString(jsonData);

        List<String[]> opsList = buildOpsList(graphData);

        RequestContext context = buildRequestContext(viz);

        // the first operation is expanded to the configured depth rather than a single level
        String[] firstOp = (opsList.size() > 0 ? opsList.get(0) : null);

        // Operations are replayed in the order the page recorded them, on a graph rebuilt from an
        // empty context. A delete only removes what earlier expands in the list have added.
        for (String[] opData : opsList) {
            String op = opData[1];
            if (op.equals("delete")) {
                deleteNode(opData[0], context);
            } else if (op.equals("expand")) {
                // if it's the first operation, expand to the configured depth; otherwise always expand 1 level
                int maxDepth = opData.equals(firstOp) ? context.lgVis.getDepth() : 1;
                expandNode(opData[0], opData[2], opData[3], maxDepth, context);
            }
        }

        return buildResponse(context);
    }

    /**
     * Builds the context object used to track request-to-request feedback
     * @param viz The visualization 
     * @return The context object used to track request-to-request feedback
     */
    private RequestContext buildRequestContext(Visualization viz) {
        RequestContext context = new RequestContext();

        context.lgVis = (VisualizationLinkGraph) viz;
        context.dataConnectionName = ConfigurationUtils.getDataConnectionName(viz);
        context.nodeConfigMap = context.lgVis.getNodes();
        context.responseMap = new HashMap<>();
        context.nodeMap = new LinkedHashMap<>();
        context.nodeToLinkMap = new HashMap<>();
        context.linkTypeMap = new HashMap<>();
        context.meta = new ArrayList<>();
        context.nodeCountMeta = new HashMap<>();
        context.workingNodeMap = new HashMap<>();
        context.workingLinkMap = new HashMap<>();

        return context;
    }

    /**
     * Builds the response object for the UI.
     * @param context The object containing the state of the graph
     * @return The response object for the UI
     * @throws IOException Thrown if the params cannot be converted to JSON
     */
    private Response buildResponse(RequestContext context) throws IOException {
        // convert the map to a list, which is tracked in a linked list that preserves the insertion order
        ArrayList<Map<String, Object>> nodeList = new ArrayList<>(context.nodeMap.values());
        context.responseMap.put("nodes", nodeList);
        // convert the link type map into a list
        ArrayList<Map<String, Object>> linkList = new ArrayList<>();
        // linkTypeMap is a HashMap, so links come out grouped by type in no fixed order, unlike
        // the nodes.
        for (Map<String, Map<String, Object>> typeMap : context.linkTypeMap.values()) {
            linkList.addAll(typeMap.values());
        }
        context.responseMap.put("links", linkList);
        context.responseMap.put("hiddenColumns", HIDDEN_COLS);
        context.responseMap.put("meta", context.meta);
        // The meta list is already in the response map by reference, so adding the counts here
        // still reaches the JSON.
        context.meta.add(context.nodeCountMeta);
        return Response.ok(ServiceUtils.toJSON(context.responseMap)).build();
    }

    /**
     * Deletes the node and associated NodeToLink entry
     * @param nodeId The node to remove
     * @param context The object containing the state of the graph
     */

    private void deleteNode(String nodeId, RequestContext context) {
        if (nodeId == null || nodeId.isEmpty()) {
            return;
        }

        // remove the node from the main node map
        context.nodeMap.remove(nodeId);

        // Only the links recorded for this node are removed. The other endpoint's list still holds
        // those keys, and removing a missing key from a map has no effect.
        List<String> linkList = context.nodeToLinkMap.remove(nodeId);
        // we are done if there is no node-to-link entry for this node
        if (linkList == null) {
            return;
        }
        // the list of links corresponding to this node
        for (String linkId : linkList) {
            // For each link type remove the link
            for (Map<String, Map<String, Object>> typeMap : context.linkTypeMap.values()) {
                // The node-to-link list does not record which link type a key belongs to, so every
                // type map is checked.
                typeMap.remove(linkId);
            }
        }
    }

    /**
     * Calls for the expansion of a node into a sub graph
     * @param id The ID for the node
     * @param type The type for the node
     * @param originalId The original ID for the node
     * @param maxDepth The number of levels deep into the graph to query
     * @param context The object containing the state of the graph
     */
    @SuppressWarnings("unchecked")
    private void expandNode(String id, String type, String originalId, int maxDepth, RequestContext context) {

        // workingNodeMap collects only the nodes discovered by this expansion, so a restore replay
        // does not re-expand nodes of earlier operations. It is not emptied between levels, so
        // processedNodeIds keeps each node from being queried twice.
        context.workingNodeMap.clear();
        Set<String> processedNodeIds = new HashSet<>();

        List<Map<String, Object>> dbResults;

        LinkGraphNode nodeConfig = context.nodeConfigMap.get(type);

        VisualizationLinkGraph lgVis = context.lgVis;

        logger.debug("Expanding node {}", id);

        Map<String, Object> baseNode = context.nodeMap.get(id);
        // The base node is queried only when it is not already in the graph, and with a limit of
        // one. If no returned row carries a key equal to id, nothing is expanded.
        if (baseNode == null) {
            dbResults = DataUtils.getGraphNode(context.dataConnectionName, nodeConfig, originalId);
            // wrap the query results to handle simple variable naming
            dbResults = postProcess(dbResults, nodeConfig.getIdCol(), nodeConfig.getType(), "base", null);
            updateNodeList(dbResults, context, 1, nodeConfig, null);
            if (!context.nodeMap.containsKey(id)) {
                return;
            }
        } else {
            context.workingNodeMap.put(id, baseNode);
        }

        for (int level = 0; level < maxDepth; level++) {
            // get the snapshot for this level            
            Object[] objectArray = context.workingNodeMap.values().toArray();
            for (Object obj : objectArray) {
                Map<String, Object> node = (Map<String, Object>) obj;
                String nodeId = node.get("id").toString();
                String srcId = node.get("originalId").toString();

                if (processedNodeIds.contains(nodeId)) {
                    continue;
                }

                String nodeType = (String) node.get("type");
                nodeConfig = context.nodeConfigMap.get(nodeType);
                // The limit comes from the type of the node being expanded. It applies to each
                // downstream and each upstream query separately.
                int limit = nodeConfig.getMaxPerNodePerType();

                // Process Downstream nodes                
                for (LinkGraphLink lnk : nodeConfig.getLinks()) {
                    String targetNodeType = lnk.getTargetNodeType();
                    LinkGraphNode targetNodeConfig = context.nodeConfigMap.get(targetNodeType);
                    dbResults = DataUtils.getDM().getDownstreamEntities(context.dataConnectionName, nodeConfig, srcId, lnk, targetNodeConfig.getCollection());
                    // wrap the query results to handle simple variable naming
                    dbResults = postProcess(dbResults, targetNodeConfig.getIdCol(), targetNodeConfig.getType(), "downstream", context.workingLinkMap);

                    // Nodes must be added before links, because updateLinkList skips rows whose
                    // node is not in nodeMap. Rows cut off by the limit get neither a node nor a
                    // link.
                    updateNodeList(dbResults, context, limit, targetNodeConfig, lnk);

                    updateLinkList(nodeConfig, srcId, lnk, dbResults, context);
                }

                // Process upstream nodes
                if (!context.lgVis.isDownstreamOnly()) {
                    // Each entry pairs a node type with those of its links that point at nodeType.
                    // Those links are queried in reverse to find the nodes that link to this one.
                    List<Entry<LinkGraphNode, Set<LinkGraphLink>>> upstreamList = lgVis.getUpstreamData(nodeType);
                    for (Entry<LinkGraphNode, Set<LinkGraphLink>> entry : upstreamList) {

                        LinkGraphNode n = entry.getKey();

                        for (LinkGraphLink li : entry.getValue()) {

                            dbResults = DataUtils.getDM().getUpstreamEntities(context.dataConnectionName, n, srcId, li, nodeConfig);

                            // wrap the query results to handle simple variable naming
                            dbResults = postProcess(dbResults, n.getIdCol(), n.getType(), "upstream", context.workingLinkMap);

                            updateNodeList(dbResults, context, limit, n, li);
                            updateLinkList(n, dbResults, li, srcId, context);
                        }
                    }
                }
                processedNodeIds.add(nodeId);
            }
        }
    }

    /**
     * Add on the node fields relevant to procssing link graph data
     * @param resultList List of query results, which include the node properties and,
     * sometimes, the properties of edges between the nodes
     * @param idProperty Node ID property
     * @param entityType Node entity type
     * @param queryType The graph query type
     * @param edgeMap Dictionary containing nodes with links among themselves
     * @return The modified query results
     */
    private List<Map<String, Object>> postProcess(List<Map<String, Object>> resultList, String idProperty,
            String entityType, String queryType, Map<String, Map<String, Object>> edgeMap) {
        List<Map<String, Object>> entityList = new ArrayList<>();
        Map<String, Object> entity;
        Map<String, Object> edge;
        String idString;
        String key;
        if (edgeMap != null) {
            edgeMap.clear();
        }
        // Rows come in two shapes: flat rows holding the node columns directly, or rows that wrap
        // the node in "n" and optionally the connecting edge in "r". Rows with an empty ID are
        // dropped.
        for (Map<String, Object> result : resultList) {
            entity = (Map<String, Object>) result.get("n");
            edge = (Map<String, Object>) result.get("r");

            if (entity == null) {
                idString = result.get(idProperty).toString();
                if (idString != null && !idString.isEmpty()) {
                    key = entityType + idString;
                    result.put(LINKGRAPH_SERVICE_ID, key);
                    entityList.add(result);
                    // For flat rows, the row itself serves as the edge data, so link columns are
                    // read from the same map as the node columns.
                    if (edgeMap != null) {
                        edgeMap.put(key, result);
                    }
                }
            } else {
                // the result wraps the node in "n" and, optionally, the edge in "r"
                idString = entity.get(idProperty).toString();
                if (idString != null && !idString.isEmpty()) {
                    key = entityType + idString;
                    entity.put(LINKGRAPH_SERVICE_ID, key);
                    entityList.add(entity);
                    if (edgeMap != null) {
                        if (edge != null) {
                            edgeMap.put(key, edge);
                        } else {
                            edgeMap.put(key, entity);
                        }
                    }
                }
            }
        }
        int numEntities = resultList.size();
        // The count covers the raw rows, including any dropped for an empty ID.
        logger.debug("Found {} {} {}", numEntities, queryType, numEntities == 1 ? "entity" : "entities");
        return entityList;
    }

    /**
     * Turns incoming JSON graph data into a list of individual operations to perform on the graph
     * @param graphData The incoming JSON graph data
     * @return A list of individual operations to perform on the graph, each operation stored as an element in an Array
     */
    private ArrayList<String[]> buildOpsList(JsonNode graphData) {
        ArrayList<String[]> opsList = new ArrayList<>();

        JsonNode opsNodes = graphData.get("opsArray");

        // Each entry becomes an array of id, op, type and originalId in that order, the layout
        // that restoreLinkGraph and expandNode read.
        int numNodes = opsNodes.size();
        for (int opIndex = 0; opIndex < numNodes; opIndex++) {
            JsonNode node = opsNodes.get(opIndex);
            String[] op = new String[4];
            op[0] = node.get("id").asText();
            op[1] = node.get("op").asText();
            op[2] = node.get("type").asText();
            op[3] = node.get("originalId").asText();
            opsList.add(op);
        }

        return opsList;
    }

    /**
     * Create objects and node properties for D3 to use for each node in the graph.  This is called for each node.
     * @param dbResult Map containing information used to create the node
     * @param nodeConfig The configuration for the node type
     * @param linkConfig The configuration for the link to use, if any
     * @param context The object containing the state of the graph
     * @return Map containing the object to pass to D3
     */
    private Map<String, Object> formatNode(Map<String, Object> dbResult, LinkGraphNode nodeConfig, LinkGraphLink linkConfig, RequestContext context) {
        Map<String, Object> outboundNode = new HashMap<>();
        String colorCol;
        String sizeCol;

        // When the node was reached through a link, joinColId comes from the link's join column.
        // For the base node, it comes from the node's own ID column.
        String joinCol = linkConfig == null ? nodeConfig.getIdCol() : linkConfig.getJoinCol();
        String linkTypeCol = linkConfig == null ? "" : linkConfig.getTypeCol();

        outboundNode.put("id", dbResult.get(LINKGRAPH_SERVICE_ID));

        // set the value in the tooltipCol field, used to display in the hover popup over the node in the link graph
        if (!nodeConfig.getTooltipCol().isEmpty()) {
            outboundNode.put("tooltipCol", dbResult.get(nodeConfig.getTooltipCol()));
        } else {
            // use the node title as a default when there is no tooltip column specified
            outboundNode.put("tooltipCol", dbResult.get(nodeConfig.getTitleCol()));
        }

        if (!(colorCol = nodeConfig.getColorCol()).isEmpty()) {
            outboundNode.put("color", dbResult.get(colorCol));
        } else {
            outboundNode.put("color", nodeConfig.getColor());
        }

        if (!(sizeCol = nodeConfig.getSizeCol()).isEmpty()) {
            outboundNode.put("size", dbResult.get(sizeCol));
        } else {
            outboundNode.put("size", nodeConfig.getSize());
        }

        // get the link type column value if specified
        if (!ConfigurationUtils.isNullOrEmpty(linkTypeCol)) {
            outboundNode.put("linkTypeColValue", dbResult.get(linkTypeCol));
        }
        
        // get the column used as the key to join nodes with links
        outboundNode.put("joinColId", dbResult.get(joinCol));

        // store the original ID property (from the DB, no prefix)
        outboundNode.put("originalId", dbResult.get(nodeConfig.getIdCol()));

        // Store node type
        outboundNode.put("type", nodeConfig.getType());

        // Insert node range properties
        if (!nodeConfig.getColorRange().isEmpty()) {
            outboundNode.put("colorRange", nodeConfig.getColorRange());
        }

        if (!nodeConfig.getSizeRange().isEmpty()) {
            outboundNode.put("sizeRange", nodeConfig.getSizeRange());
        }

        // Insert icon link
        if (!nodeConfig.getIcon().isEmpty()) {
            outboundNode.put("icon", nodeConfig.getIcon());
        }

        // Insert font awesome icon
        if (!nodeConfig.getFontAwesomeIcon().isEmpty()) {
            outboundNode.put("faIcon", nodeConfig.getFontAwesomeIcon());
        }

        // Insert font awesome icon color
        if (!nodeConfig.getFontAwesomeIconColor().isEmpty()) {
            outboundNode.put("faIconColor", nodeConfig.getFontAwesomeIconColor());
        }

        // Insert detail visualization
        if (!nodeConfig.getDetailViz().isEmpty()) {
            outboundNode.put("detailViz", nodeConfig.getDetailViz());
        }

        // Insert detail from props flag
        outboundNode.put("detailFromProps", nodeConfig.getDetailFromProps());

        // Insert node text, if specified
        if (!ConfigurationUtils.isNullOrEmpty(nodeConfig.getNodeTextCol())) {
            String nodeTextSource = (String) dbResult.get(nodeConfig.getNodeTextCol());
            outboundNode = addNodeText(outboundNode, nodeTextSource, nodeConfig);
        }

        // Only the presence of a value matters here; the column name itself is what gets stored as
        // the override class.
        Object val = dbResult.get(nodeConfig.getStyleOverrideCol());
        if (val != null) {
            outboundNode.put("overrideClass", nodeConfig.getStyleOverrideCol());
        }

        outboundNode.put("title", dbResult.get(nodeConfig.getTitleCol()));

        // This runs after the explicit properties are set, so those win over database columns of
        // the same name. Every other column is copied as it is.
        updateAttributes(outboundNode, dbResult);

        // Insert detail link
        if (nodeConfig.getDetailFromProps() && !nodeConfig.getLinkPattern().isEmpty()) {
            // This is set after updateAttributes, so the built link replaces the raw value of the
            // link text column.
            outboundNode.put(nodeConfig.getLinkTextCol(), buildDetailLink(nodeConfig, dbResult));
        }

        return outboundNode;
    }

    /**
     * This method is used to update and add new nodes/links to the existing
     * dataset Problems can occur when a node does not have all the properties
     * required by the returned JSON so we need this method to add these
     * properties if they are missing from the data pull.
     *
     * @param dest Object to update
     * @param source New data to selectively add on
     */
    private void updateAttributes(Map<String, Object> dest, Map<String, Object> source) {
        // copy the properties missing from dest, then drop the temporary graph service ID
        for (String key : source.keySet()) {
            if (!dest.containsKey(key)) {
                dest.put(key, source.get(key));
            }
        }
        dest.remove(LINKGRAPH_SERVICE_ID);
    }

    /**
     * Updates our list of nodes with new nodes from a new query.
     * @param dbResults Metadata to use for this operation
     * @param context The context object used to track request-to-request feedback
     * @param limit Node limit during a single query
     * @param nodeConfig Configuration information for this node type
     * @param linkConfig The link configuration corresponding to the incoming dbResults, either a downstream
     * link from expandNode's downstream loop or an upstream link from its upstream loop; null for the base node
     * @return A list of unique nodes IDs (not graph service IDs)
     */
    private Set<String> updateNodeList(List<Map<String, Object>> dbResults, RequestContext context,
            int limit, LinkGraphNode nodeConfig, LinkGraphLink linkConfig) {
        Set<String> uniqueNodeSet = new HashSet<>();
        Map<String, Object> existingNode;
        int nodeCounter = 0;
        if (dbResults == null) {
            return uniqueNodeSet;
        }

        for (Map<String, Object> node : dbResults) {

            String nodeId = (String) node.get(LINKGRAPH_SERVICE_ID);

            if (nodeId == null) {
                continue;
            }

            existingNode = context.nodeMap.get(nodeId);

            // Check if this is a new entry
            if (existingNode != null) {
                uniqueNodeSet.add(existingNode.get("originalId").toString());
                continue;
            }

            Map<String, Object> formattedNode = formatNode(node, nodeConfig, linkConfig, context);

            context.nodeMap.put(nodeId, formattedNode);
            context.workingNodeMap.put(nodeId, formattedNode);
            logger.debug("Adding {}", nodeId);
            nodeCounter++;

            String originalId = formattedNode.get("originalId").toString();
            uniqueNodeSet.add(originalId);

            // Only newly added nodes count toward the limit, and the check runs after the
            // increment. Each call therefore adds at most limit new nodes, but always at least one
            // when a new one exists, even with a limit of zero or below.
            if (nodeCounter >= limit) {
                break;
            }
        }
        return uniqueNodeSet;
    }

    /**
     * Updates the list of links with new links (downstream processing)
     * @param baseNode Define the base node type
     * @param id Node ID
     * @param curLink Data for the current link
     * @param dbResults The list of nodes and links from the DB query results to process
     * @param context The context object used to track request-to-request feedback
     * @return The number of links added
     */
    private int updateLinkList(LinkGraphNode baseNode, String id, LinkGraphLink curLink,
            List<Map<String, Object>> dbResults, RequestContext context) {
        String curLinkType;
        String linkType;
        Object linkId;
        Object value;
        String sourceNodeId;
        String targetNodeId;
        Map<String, Object> linkData;
        int numLinksAdded = 0;

        if (dbResults == null) {
            return numLinksAdded;
        }

        String linkTypeCol = curLink.getTypeCol();
        curLinkType = curLink.getLinkType();

        sourceNodeId = baseNode.getType() + id;

        for (Map<String, Object> node : dbResults) {
            targetNodeId = (String) node.get(LINKGRAPH_SERVICE_ID);
            if (!context.nodeMap.containsKey(targetNodeId)) {
                continue;
            }

            linkData = context.workingLinkMap.get(targetNodeId);

            // if the configuration supplies a link type column, see if there is a link type value
            linkType = "";
            if (!linkTypeCol.isEmpty() && linkData != null) {
                linkType = (String) linkData.get(linkTypeCol);
            }

            // if a link type column has not been specified or it is empty for this node,
            // use the default link type
            if (linkType == null || linkType.isEmpty()) {
                linkType = curLinkType;
            }

            linkId = (linkData == null ? null : linkData.get(curLink.getIdCol()));
            value = (linkData == null ? null : linkData.get(curLink.getValueCol()));

            numLinksAdded += commonLinkProcessing(sourceNodeId, curLink, targetNodeId, linkType, linkId, value, context, linkData);
        }
        return numLinksAdded;
    }

    /**
     * Updates the list of links with new links (upstream processing)
     * @param baseNode Define the base node type
     * @param nodeResults Data from a node
     * @param curLink Data for the current link
     * @param id Node ID
     * @param context The context object used to track request-to-request feedback
     * @return The number of links added
     */
    private int updateLinkList(LinkGraphNode baseNode, List<Map<String, Object>> nodeResults, LinkGraphLink curLink,
            String id, RequestContext context) {
        String linkType;
        Object linkId;
        Object value;
        String sourceNodeId;
        String targetNodeId;
        Map<String, Object> linkData;
        int numLinksAdded = 0;

        if (nodeResults == null) {
            return numLinksAdded;
        }

        targetNodeId = curLink.getTargetNodeType() + id;

        for (Map<String, Object> node : nodeResults) {
            sourceNodeId = (String) node.get(LINKGRAPH_SERVICE_ID);

            if (!context.nodeMap.containsKey(sourceNodeId)) {
                continue;
            }

            linkData = context.workingLinkMap.get(sourceNodeId);

            // if the configuration supplies a link type column, see if there is a link type value
            String linkTypeCol = curLink.getTypeCol();
            linkType = "";
            if (!linkTypeCol.isEmpty() && linkData != null) {
                linkType = (String) linkData.get(linkTypeCol);
            }

            // if a link type column has not been specified or it is empty for this node,
            // use the default link type
            if (linkType == null || linkType.isEmpty()) {
                linkType = curLink.getLinkType();
            }

            linkId = (linkData == null ? null : linkData.get(curLink.getIdCol()));
            value = (linkData == null ? null : linkData.get(curLink.getValueCol()));

            numLinksAdded += commonLinkProcessing(sourceNodeId, curLink, targetNodeId, linkType, linkId, value, context, linkData);
        }
        return numLinksAdded;
    }

    /**
     * Common code for guts of link creation, used by both up/downstream version of procedure
     * @param sourceNodeId Source node ID
     * @param curLink Current link
     * @param targetNodeId Target node ID
     * @param linkType Link type 
     * @param linkId Link ID
     * @param value Link value
     * @param context The context object used to track request-to-request feedback
     * @param linkData Data from link
     * @return 1 if the link was added, 0 if it already existed
     */
    private int commonLinkProcessing(String sourceNodeId, LinkGraphLink curLink, String targetNodeId,
            String linkType, Object linkId, Object value, RequestContext context, Map<String, Object> linkData) {

        // A flipped link swaps its ends, so both the stored endpoints and the key follow the
        // configured direction. The key is source, hyphen, target, for example
        // "person42-company7".
        String srcIdRef = curLink.isDirectionFlipped() ? targetNodeId : sourceNodeId;
        String tgtIdRef = curLink.isDirectionFlipped() ? sourceNodeId : targetNodeId;
        String linkConcat = srcIdRef + "-" + tgtIdRef;

        // Links are deduplicated within a link type only, so the same node pair can appear once
        // under each type.
        Map<String, Map<String, Object>> linkMapForType = context.linkTypeMap.get(linkType);

        // quit if we already have this link
        if (linkMapForType != null && linkMapForType.containsKey(linkConcat)) {
            return 0;
        }
        if (!curLink.isDirectional()) {
            // if the link isn't directional and a link already exists between these nodes, we can skip this link
            // in the reverse direction since it connects the same nodes from the other direction
            String revLinkConcat = tgtIdRef + "-" + srcIdRef;
            if (linkMapForType != null && linkMapForType.containsKey(revLinkConcat)) {
                return 0;
            }
        }

        // create the new link JSON structure
        Map<String, Object> formattedlink = new HashMap<>();
        formattedlink.put("sourceID", srcIdRef);
        formattedlink.put("targetID", tgtIdRef);
        formattedlink.put("value", value);
        formattedlink.put("type", linkType);


        String detailViz = curLink.getDetailViz();
        if (!detailViz.isEmpty()) {
            formattedlink.put("detailViz", detailViz);
        }

        if (linkId != null) {
            formattedlink.put("originalId", linkId.toString());
        }
        boolean detailFromProps = curLink.getDetailFromProps();
        formattedlink.put("detailFromProps", detailFromProps);

        // Link data is merged after the standard fields, so a column named "value" or "type"
        // replaces them. isDirectional and showLabel are set afterwards and always keep the
        // configured values.
        if (detailFromProps && linkData != null) {
            formattedlink.putAll(linkData);
        }

        formattedlink.put("isDirectional", curLink.isDirectional());
        formattedlink.put("showLabel", curLink.showLabel());

        // add the link to the map
        if (linkMapForType == null) {
            linkMapForType = new HashMap<>();
            context.linkTypeMap.put(linkType, linkMapForType);
        }
        linkMapForType.put(linkConcat, formattedlink);

        logger.debug("Adding link {}", linkConcat);

        // Add the link id to the nodeToLinkMap
        updateNodeToLinkMap(srcIdRef, linkConcat, context);
        // Both endpoints record the link key, so deleteNode can remove the link starting from
        // either node.
        updateNodeToLinkMap(tgtIdRef, linkConcat, context);

        return 1;
    }

    /**
     * Common code to add a link into the node to link map
     * @param nodeId Node ID
     * @param linkId Link ID
     * @param context The context object used to track request-to-request feedback
     */
    private void updateNodeToLinkMap(String nodeId, String linkId, RequestContext context) {
        // Add the link id to the nodeToLinkMap
        List<String> linkList = context.nodeToLinkMap.get(nodeId);
        if (linkList == null) {
            linkList = new ArrayList<>();
            context.nodeToLinkMap.put(nodeId, linkList);
        }
        linkList.add(linkId);
    }

    /**
     * Adds node text to a link graph node, truncating if required
     * @param formattedNode The formatted node
     * @param nodeTextSource The configured DB column that will be formatted as node text
     * @param nodeConfig The configuration for the node
     * @return The new node if indeed one was added
     */
    private Map<String, Object> addNodeText(Map<String, Object> formattedNode, String nodeTextSource, LinkGraphNode nodeConfig) {
        // when truncation is not configured, or there is no text, just add the text as-is
        if (!nodeConfig.truncateNodeText() || nodeTextSource == null) {
            formattedNode.put("nodeText", nodeTextSource);
        } else {
            String endText = null;
            // remainderLength is the size to which the text is reduced before the ellipsis is added
            Integer remainderLength = nodeConfig.getNodeTextTruncationRemainder();
            // if cutting from the left, display the last x characters
            if (nodeConfig.getNodeTextTruncationSide() == LinkGraphNode.TruncationSide.LEFT) {
                if (nodeTextSource.length() > remainderLength) {
                    endText = "\u2026" + nodeTextSource.substring(nodeTextSource.length() - remainderLength);
                } else {
                    endText = nodeTextSource;
                }
                // if right, display the first x characters and add an ellipsis
            } else if (nodeConfig.getNodeTextTruncationSide() == LinkGraphNode.TruncationSide.RIGHT) {
                if (nodeTextSource.length() > remainderLength) {
                    endText = nodeTextSource.substring(0, remainderLength) + "\u2026";
                } else {
                    endText = nodeTextSource;
                }
            }
            // If the side is neither LEFT nor RIGHT, endText stays null and the node text is
            // stored as null.
            formattedNode.put("nodeText", endText);
        }
        return formattedNode;
    }

    /**
     * Build detail link based on the node detail link patterns
     * @param nodeConfig The configuration for the detail link field on this node
     * @param nd The node data to apply to the template
     * @return The detail link
     */
    private String buildDetailLink(LinkGraphNode nodeConfig, Map<String, Object> nd) {
        String pat = nodeConfig.getLinkPattern();
        String idCol = nodeConfig.getLinkIdCol();
        String textCol = nodeConfig.getLinkTextCol();
        Object idValue = nd.get(idCol);
        Object textValue = nd.get(textCol);

        if (textValue == null) {
            textValue = "No link text available";
        }
        // fill in the supported placeholders of the pattern
        return pat.replace("[[id]]", idValue == null ? "" : idValue.toString()).replace("[[text]]", textValue.toString());
    }

    /**
     * Implements a REST API method that handles a CSV export of link graph data
     * @param areaName The URL part of the name of the area
     * @param vizName The URL part of the name of the link graph chart
     * @param request The HTML request
     * @param jsonData Data for the up to 3 sheets that will be part of the export: a list of networks nodes,
     * a list of links, a view centered on network nodes with links and linked nodes presented
     * @return See method explanation
     */
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{areaName}/{vizName}/export")
    public Response exportLinkGraph(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName,
            @Context HttpServletRequest request, String jsonData) {

        Configuration conf = Configuration.getConfiguration();

        // Get the user's session
        HttpSession session = request.getSession(!conf.getAppConfig().getEnableAuthentication());

        if (session == null) {
            // the user is not logged in
            return Response.status(Status.FORBIDDEN).build();
        }

        WebArea area = conf.getAreaByShortName(areaName);
        if (area == null) {
            return Response.status(Status.NOT_FOUND).build();
        }

        Visualization viz = area.getVisualizationByName(vizName);
        if (viz == null || !(viz instanceof VisualizationLinkGraph)) {
            return Response.status(Status.NOT_FOUND).build();
        }
        VisualizationLinkGraph linkViz = (VisualizationLinkGraph) viz;

        JsonNode curNode = ServiceUtils.parseJsonString(jsonData);
        JsonNode nodes = curNode.get("nodes");
        JsonNode links = curNode.get("links");

        byte[] exportStream = exportLinkGraphData(area, nodes, links, linkViz);

        return Response.ok(exportStream).build();
    }

    /**
     * D3 linkgraph export is broken into 3 sections of information:
     * 1. All nodes listed in a single list 2. All links listed in a single list
     * 3. Node centric which there is a list displayed for each node and its
     * corresponding links.
     *
     * @param area The web UI area with which the visualization is associated
     * @param nodes List-formatted nodes from the graph
     * @param links List-formatted links from the graph
     * @param linkViz Link graph configuration
     * @return The data exported to a byte array
     */
    private byte[] exportLinkGraphData(WebArea area, JsonNode nodes, JsonNode links, VisualizationLinkGraph linkViz) {
        Map<String, Map<String, Object[]>> nodeMap = buildExportStrings(area, nodes);
        Map<String, Map<String, Object[]>> linkMap = buildExportStrings(area, links);

        // create an empty byte array not backing any data structure and build the CSV into that
        ByteArrayOutputStream exportStream = new ByteArrayOutputStream();

        Export csvExport = new Export(exportStream);

        // Sections are written in this fixed order, and each one only when the visualization
        // enables it.
        if (linkViz.performExport(VisualizationLinkGraph.NODE_LIST)) {
            buildListView(nodes, nodeMap, "Nodes", csvExport);
        }

        if (linkViz.performExport(VisualizationLinkGraph.LINK_LIST)) {
            buildListView(links, linkMap, "Links", csvExport);
        }

        if (linkViz.performExport(VisualizationLinkGraph.NODE_CENTRIC)) {
            buildNodeCentricView(links, nodeMap, linkMap, csvExport);
        }

        // The bytes are read only after the export writer has been closed.
        csvExport.close();

        return exportStream.toByteArray();
    }

    /**
     * Builds the worksheet view page only with the data.  No links.
     * @param entities Entity data
     * @param entityMap Entity data organized into entity type and ID values
     * @param entityStr The entity type
     * @param csvExport The writer used to send back the data
     */
    private void buildListView(JsonNode entities, Map<String, Map<String, Object[]>> entityMap, 
            String entityStr, Export csvExport) {

        // Each entity type gets a title row, its header and data rows, then a separator and a
        // blank line.
        for (Entry<String, Map<String, Object[]>> entry : entityMap.entrySet()) {
            Object[] entityIdLine = {entry.getKey() + " " + entityStr};
            csvExport.exportData(entityIdLine);

            Map<String, Object[]> typeMap = entry.getValue();

            for (Object[] objArr : typeMap.values()) {
                csvExport.exportData(objArr);
            }
            csvExport.exportData(SEPARATOR);
            csvExport.exportData(BLANK_LINE);
        }
    }

    /**
     * Here we build the entity centric view while we attach links and their
     * linked entities
     *
     * @param links Array of links
     * @param nodeMap Nodes in the graph
     * @param linkMap Links in the graph
     * @param csvExport The writer used to send back the data
     */
    private void buildNodeCentricView(JsonNode links, Map<String, Map<String, Object[]>> nodeMap,
            Map<String, Map<String, Object[]>> linkMap, Export csvExport) {

        for (Map<String, Object[]> nodeTypeMap : nodeMap.values()) {

            // The header row is stored under HEADER_ID alongside the data rows and is written
            // before each node's own row.
            Object[] nodeHeader = nodeTypeMap.get(HEADER_ID);

            // now attach all the links to the node data
            for (Entry<String, Object[]> ne : nodeTypeMap.entrySet()) {
                // This skips the header entry so it is not treated as a node.
                if (!ne.getKey().equals(HEADER_ID)) {
                    String nodeId = ne.getKey();

                    // first print out the node
                    Object[] nodeIdLine = {nodeId + " Node"};
                    csvExport.exportData(nodeIdLine);
                    csvExport.exportData(nodeHeader);
                    csvExport.exportData(ne.getValue());

                    // Every link is scanned for every node, so the cost grows with nodes times
                    // links.
                    for (int j = 0; j < links.size(); j++) {
                        JsonNode link = links.get(j);
                        JsonNode source = link.get("source");
                        JsonNode target = link.get("target");

                        JsonNode linkedNode = null;
                        // A link belongs to this node when either end's id matches, and the other
                        // end is listed as the linked node. Every link therefore appears under
                        // both of its endpoints.
                        if (source.get("id").asText().equals(nodeId)) {
                            linkedNode = target;
                        } else if (target.get("id").asText().equals(nodeId)) {
                            linkedNode = source;
                        }

                        if (linkedNode != null) {
                            String linkId = link.get("id").asText();
                            String linkType = link.get("type").asText();
                            // print the link data
                            csvExport.exportData(BLANK_LINE);
                            String[] data = new String[1];

                            if (StringUtils.isEmpty(linkType)) {
                                data[0] = "Links to " + linkedNode.get("id").asText();
                            } else {
                                data[0] = linkType + " " + linkedNode.get("id").asText();
                            }
                            csvExport.exportData(data);
                            // The link's row is found by its type and its id, the same keys
                            // buildExportStrings used when it built the link sheet.
                            Map<String, Object[]> linkTypeMap = linkMap.get(linkType);
                            if (linkTypeMap != null) {
                                csvExport.exportData(linkTypeMap.get(HEADER_ID));
                                csvExport.exportData(linkTypeMap.get(linkId));
                            }
                        }
                    }
                    csvExport.exportData(SEPARATOR);
                    csvExport.exportData(BLANK_LINE);
                }
            }
        }
    }

    /**
     * This method will organize entity export data into a structure for
     * building up the export data. The end result will be an LinkedHashMap
     * where the entity types becomes the parent node and each entry contains a
     * map of that entities object data. Used for both node and link export.
     *
     * @param area The configuration data for the UI area
     * @param entities The nodes or links
     * @return The nodes or links associated with the requested type
     */
    private Map<String, Map<String, Object[]>> buildExportStrings(WebArea area, JsonNode entities) {
        Map<String, Map<String, Object[]>> entityTypeMap = new LinkedHashMap<>();
        Map<String, Object[]> entityIdMap = null;

        for (int i = 0; i < entities.size(); i++) {
            JsonNode entity = entities.get(i);
            String entityType = entity.get("type").asText();

            if (entityTypeMap.containsKey(entityType)) {
                entityIdMap = entityTypeMap.get(entityType);
            } else {
                entityIdMap = new LinkedHashMap<>();
            }

            // There are two export shapes. Entities showing detail from their own properties get
            // columns taken from their JSON fields. Entities with a detail visualization get one
            // row queried from that visualization's data source. Entities with neither are left
            // out.
            if (entity.has("detailFromProps") && entity.get("detailFromProps").asBoolean()) {
                List<Object> headerList = new ArrayList<>();

                if (entityIdMap.containsKey(HEADER_ID)) {
                    headerList.addAll(Arrays.asList(entityIdMap.get(HEADER_ID)));
                }

                // Headers accumulate across all entities of a type, so rows stored before a new
                // column appeared are shorter than the final header row.
                Iterator<String> headers = entity.fieldNames();
                while (headers.hasNext()) {
                    String colName = headers.next();

                    if (!Arrays.asList(HIDDEN_COLS).contains(colName)) {
                        // originalId is shown as "ID", and the value loop maps the name back to
                        // read the field.
                        if (colName.equals("originalId")) {
                            colName = "ID";
                        }

                        if (!headerList.contains(colName)) {
                            headerList.add(colName);
                        }
                    }
                }

                // Build up data values
                List<String> valueList = new ArrayList<>();
                for (Object obj : headerList) {
                    String colName = String.valueOf(obj);
                    if (colName.equals("ID")) {
                        colName = "originalId";
                    }
                    if (entity.get(colName) != null) {
                        valueList.add(stripLinks(entity.get(colName).asText()));
                    } else {
                        valueList.add("");
                    }
                }

                // valueList always has one entry per header, so this holds whenever at least one
                // visible column exists.
                if (valueList.size() > 0) {
                    // The header is the first key put into the LinkedHashMap, so buildListView
                    // writes it ahead of the data rows.
                    entityIdMap.put(HEADER_ID, headerList.toArray());
                    // This is the row data
                    entityIdMap.put(entity.get("id").asText(), valueList.toArray());
                    // Add the entities row data
                    entityTypeMap.put(entity.get("type").asText(), entityIdMap);
                }
            } else if (entity.has("detailViz")) {
                Object[] data = null;
                Visualization viz = area.getVisualizationByName(entity.get("detailViz").asText());
                // The header is taken only while the type's map is still empty, which means from
                // the first entity of that type.
                if (entityIdMap.isEmpty()) {
                    entityIdMap.put(HEADER_ID, viz.getColumnDisplayNames());
                }

                String idCol = viz.getFilterColumn();
                // Default to ID
                if (StringUtils.isBlank(idCol)) {
                    idCol = "id";
                }
                
                // This fetches the one row where the filter column equals the node's database ID,
                // limited to the visualization's configured columns.
                DBFilter filt = new DataFilterSingleValue(ConfigurationUtils.getDataConnectionName(viz),
                        viz.getDataSource(), idCol, DBCriteria.Criteria.eq, entity.get("originalId").asText(), viz.getColumnNames());
                Map<String, Object> row = DataUtils.getDM().getSingleResult(ConfigurationUtils.getDataConnectionName(viz), filt);
                data = row.values().toArray();

                if (data != null) {
                    // Add the entities data
                    entityIdMap.put(entity.get("id").asText(), data);
                    // Add to the entities map
                    entityTypeMap.put(entity.get("type").asText(), entityIdMap);
                }
            }
        }
        return entityTypeMap;
    }

    /**
     * Extracts the text of an HTML link
     *
     * @param text Detail link string
     * @return the text between the link tags, or the input itself if it is not a link
     */
    private String stripLinks(String text) {
        if (text.contains("<a href")) {
            // This returns the text between the first ">" and the next "<", so an anchor whose
            // visible text is Report yields "Report". Text without an anchor is returned
            // unchanged.
            String partialStr = text.substring(text.indexOf(">") + 1);

            return partialStr.substring(0, partialStr.indexOf("<"));
        }

        return text;
    }
}
