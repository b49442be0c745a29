/*
 * Reads a link-graph visualization's settings from a configuration map, falling back to the field
 * defaults for the numeric layout values, and builds a table of nodes keyed by node type. After
 * the nodes are loaded, the constructor builds an upstream index and the set of known node types.
 * For each node type, that index holds every node, itself included, that has links targeting that
 * type, along with those links. Validation of the base node type reads the type set, so it runs
 * last, and getUpstreamData answers from the index built once here.
 */
package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VisualizationLinkGraph extends Visualization {
    private String baseNodeType;
    private int depth = 1;
    private int charge = -400;
    private int linkDistance = 40;
    private int opsWarningThreshold = 1000;
    private String detailPanelWelcomeText;
    private String legendHtmlTemplateName;
    private Boolean doCollisionDetection;
    private Boolean showOrphans;
    private Boolean isSaveRestoreEnabled;
    private Boolean isDownstreamOnly;
    private int sagitta = 10;
    private int compoundLinkThreshold = 5;
    private List<String> exports;
    /**
     * Keyed by node type. A later node with the same type replaces the earlier one but keeps the
     * earlier key's insertion position.
     */
    private Map<String, LinkGraphNode> nodes = new LinkedHashMap<>();
    private Set<String> types = new HashSet<>();
    /**
     * Maps a target node type to pairs of source node and that node's links whose target type
     * matches. It is filled only by buildUpstreamMap.
     */
    private Map<String, List<Map.Entry<LinkGraphNode,Set<LinkGraphLink>>>> upstreamMap;

    public static final String NODE_LIST = "node_list";
    public static final String LINK_LIST = "link_list";
    public static final String NODE_CENTRIC = "node_centric";

    public VisualizationLinkGraph(Map<String, Object> viz) throws ConfigurationException {
        super(viz);
        // With no map, only superclass state and field defaults remain: no nodes are read, the
        // upstream index is never built and no checks run.
        if (viz == null) {
            return;
        }
        baseNodeType = ConfigurationUtils.getString(viz, "baseNodeType");
        depth = ConfigurationUtils.getIntegerWithDefault(viz, "depth", depth);
        charge = ConfigurationUtils.getIntegerWithDefault(viz, "charge", charge);
        linkDistance = ConfigurationUtils.getIntegerWithDefault(viz, "linkDistance", linkDistance);
        opsWarningThreshold = ConfigurationUtils.getIntegerWithDefault(viz, "opsWarningThreshold", opsWarningThreshold);
        detailPanelWelcomeText = ConfigurationUtils.getString(viz, "detailPanelWelcomeText");
        doCollisionDetection = ConfigurationUtils.getBool(viz, "doCollisionDetection");
        showOrphans = ConfigurationUtils.getBool(viz, "showOrphans");
        legendHtmlTemplateName = ConfigurationUtils.getString(viz, "legendHtmlTemplateName");
        exports = ConfigurationUtils.getStringList(viz, "export");
        isSaveRestoreEnabled = ConfigurationUtils.getBoolWithDefault(viz, "enableSaveRestore", false);

        // The key must be present even when its value is false; without it construction fails
        // before any node is read.
        if (viz.containsKey("downstreamOnly")) {
            isDownstreamOnly = ConfigurationUtils.getBool(viz, "downstreamOnly");
            sagitta = ConfigurationUtils.getIntegerWithDefault(viz, "sagitta", sagitta);
            compoundLinkThreshold = ConfigurationUtils.getIntegerWithDefault(viz, "compoundLinkThreshold", compoundLinkThreshold);
        } else {
            throw new ConfigurationException("Missing required parameter 'downstreamOnly' for visualization " + super.getName());
        }

        String parent = "visualization " + getName();

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> ns = (List<Map<String, Object>>) viz.get("nodes");

        if (ns != null && ns.size() > 0) {
            for (Map<String, Object> n : ns) {
                LinkGraphNode newNode = new LinkGraphNode(n, parent);
                if (newNode != null) {
                    nodes.put(newNode.getType(), newNode);
                }
            }
        }
        
        // The order matters: the index needs the complete node table, and checkValues needs the
        // type set filled by the loop below.
        buildUpstreamMap();
        for (LinkGraphNode n : nodes.values()) {
            types.add(n.getType());
        }
        checkValues();

    }

    private void checkValues() throws ConfigurationException {
        // A missing baseNodeType is null, which fails here unless some node itself has a null
        // type.
        if (!types.contains(baseNodeType)) {
            throw new ConfigurationException("Base node type " + baseNodeType + " not found in node list for visualization " + super.getName());
        }
        if(compoundLinkThreshold < 1) {
            throw new ConfigurationException("compoundLinkThreshold for visualization " + super.getName() + " must be at least 1");
        }
    }

    /**
     * Compares every node against every node, so the cost is nodes squared times links. Example: A
     * links to B, and B links to A and to B; then B maps to [(A,{A→B}), (B,{B→B})] and A maps to
     * [(B,{B→A})]. A type nobody links to maps to an empty list.
     */
    private void buildUpstreamMap() {
        upstreamMap = new HashMap<>();
        for(LinkGraphNode node: nodes.values()) {
            List<Map.Entry<LinkGraphNode,Set<LinkGraphLink>>> list = new ArrayList<>();
            String nodeType = node.getType();
            for(LinkGraphNode n: nodes.values()) {
                Set<LinkGraphLink> linkSet = new HashSet<>();
                Map.Entry<LinkGraphNode,Set<LinkGraphLink>> entry = new AbstractMap.SimpleEntry<>(n,linkSet);
                for(LinkGraphLink link: n.getLinks()){
                    if(nodeType.equals(link.getTargetNodeType())) {
                        linkSet.add(link);
                    }
                }
                if(linkSet.size()>0){
                    list.add(entry);
                }

            }
            upstreamMap.put(node.getType(), list);
            
        }
    }

    @JsonIgnore
    public List<Map.Entry<LinkGraphNode,Set<LinkGraphLink>>> getUpstreamData(String nodeType) {
        // Unknown types get a fresh empty list, while known types get the stored list itself, so a
        // caller's changes alter the index.
        List<Map.Entry<LinkGraphNode,Set<LinkGraphLink>>> list = upstreamMap.get(nodeType);
        if(list == null) {
            return new ArrayList<>();
        } else {
            return list;
        }
    }

    public String getBaseNodeType() {
        return baseNodeType;
    }

    public int getDepth() {
        return depth;
    }

    public int getCharge() {
        return charge;
    }

    public int getLinkDistance() {
        return linkDistance;
    }
    public int getOpsWarningThreshold() {
        return opsWarningThreshold;
    }

    public String getDetailPanelWelcomeText() {
        return detailPanelWelcomeText;
    }

    public String getLegendHtmlTemplateName() {
        return legendHtmlTemplateName;
    }

    public Boolean getDoCollisionDetection() {
        return doCollisionDetection;
    }

    public Set<String> getTypes() {
        return types;
    }

    public boolean getShowOrphans() {
        return showOrphans;
    }

    public List<String> getExports() {
        return exports;
    }

    /**
     * With no export list configured, every export type is allowed; with ["csv"], only "csv"
     * returns true.
     */
    public boolean performExport(String exportType)  {
        return exports == null || exports.contains(exportType);
    }

    public Map<String, LinkGraphNode> getNodes() {
        return nodes;
    }

    public boolean isEnabledSaveRestore() {
        return isSaveRestoreEnabled;
    }

    public boolean isDownstreamOnly() {
        return isDownstreamOnly;
    }

    public int getSagitta() {
        return sagitta;
    }

    public int getCompoundLinkThreshold() {
        return compoundLinkThreshold;
    }
}
