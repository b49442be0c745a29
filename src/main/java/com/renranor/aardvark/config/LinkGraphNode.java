package com.renranor.aardvark.config;

import com.renranor.data.GraphNodeInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LinkGraphNode captures the configuration of a node that can appear in a link graph.
 */
public class LinkGraphNode extends ValidationBase  implements GraphNodeInfo
{	
	// Enum controlling which side of a string to truncate
	public enum TruncationSide
	{
		LEFT,
		RIGHT
	};
	
	/**
	 * Shared defaults copied into every instance's field initializers. Edits here affect all nodes
	 * built after the class loads.
	 */
	static HashMap<String, Object> fieldMap = null;

	// Default values
	static
	{
		fieldMap = new HashMap<String, Object>();
		fieldMap.put("dataSource", "");
		fieldMap.put("idCol", "");
		fieldMap.put("titleCol", "");
		// Base node size used when the config has no "size" key.
		fieldMap.put("size", 12);
		fieldMap.put("sizeCol", "");
		fieldMap.put("sizeRange", "");
		fieldMap.put("color", "");
		fieldMap.put("colorCol", "");
		fieldMap.put("colorRange", "");
		fieldMap.put("type", "");
		fieldMap.put("icon", "");
		fieldMap.put("fontAwesomeIcon", "");
		fieldMap.put("fontAwesomeIconColor", "#777");
		fieldMap.put("detailViz", "");
		fieldMap.put("linkPattern", "");
		fieldMap.put("linkIdCol", "");
		fieldMap.put("linkTextCol", "");
		fieldMap.put("styleOverrideCol", "");
		fieldMap.put("tooltipCol", "");
		fieldMap.put("nodeTextCol", "");
		// Default pattern that checkValues parses as "keep 100 characters, truncate on the LEFT".
		// Truncation is therefore on unless a node overrides it.
		fieldMap.put("nodeTextTruncationPattern", "...100");
		fieldMap.put("detailFromProps", false);
		// Default only matters when nodeConfig is null. Otherwise the constructor requires this
		// key.
		fieldMap.put("maxPerNodePerType",  0);
	};
	
	private static final Logger logger = LoggerFactory.getLogger(LinkGraphNode.class);
	
	// Data source that contains information about nodes of this type
	private String dataSource = (String) fieldMap.get("dataSource");
	
	// Column that uniquely identifies a node
	private String idCol = (String) fieldMap.get("idCol");
	
	// Column that provides a user-friendly name for the node (used when displaying it, in a tooltip, e.g.)
	private String titleCol = (String) fieldMap.get("titleCol");
	
	// Base size of node
	private Integer size = (Integer) fieldMap.get("size");
	
	// Column used to size node based on a range
	private String sizeCol = (String) fieldMap.get("sizeCol");
	
	// Range of sizes that can be assigned based on input column values
	private String sizeRange = (String) fieldMap.get("sizeRange");
	
	// Base color of node
	private String color = (String) fieldMap.get("color");
	
	// Column used to color node based on a range
	private String colorCol = (String) fieldMap.get("colorCol");
	
	// Range of colors that can be assigned based on input column values
	private String colorRange = (String) fieldMap.get("colorRange");
	
	// Type of node
	private String type = (String) fieldMap.get("type");
	
	// Icon to display on node
	private String icon  = (String) fieldMap.get("icon");
	
	// FontAwesome icon to display on node
	private String fontAwesomeIcon  = (String) fieldMap.get("fontAwesomeIcon");
	
	// FontAwesome icon color if different than default
	private String fontAwesomeIconColor    = (String) fieldMap.get("fontAwesomeIconColor");
	
	// Template to call when displaying a detail view of a node
	private String detailViz = (String) fieldMap.get("detailViz");
	
	// Pattern used to create hyperlinks to this node type (e.g. "http://www.google.com/search?q=%s" will create a search URL.
	// The first occurrence of %s will be replaced with the field named by linkIdCol)
	private String linkPattern = (String) fieldMap.get("linkPattern");
	
	// Column used to replaced %s in linkPattern
	private String linkIdCol = (String) fieldMap.get("linkIdCol");
	
	// Column used as text when creating link of type linkPattern
	private String linkTextCol = (String) fieldMap.get("linkTextCol");  
	
	// When dynamic styles should be used, where to get descriptions of them from
	private String styleOverrideCol = (String) fieldMap.get("styleOverrideCol");
	
	// Which column to use when getting tooltip text for a node
	private String tooltipCol = (String) fieldMap.get("tooltipCol");
	
	// Which column to use to display text within node on graph
	private String nodeTextCol = (String) fieldMap.get("nodeTextCol");
	
	// How to loosely truncate node text
	private String nodeTextTruncationPattern = (String) fieldMap.get("nodeTextTruncationPattern");
	
	// Whether detail view should be generated from props on fly instead of populated manually
	private Boolean detailFromProps = (Boolean) fieldMap.get("detailFromProps");
	
	// Maximum number of nodes that can be associated with a single node, per outgoing link type
	private int maxPerNodePerType = (Integer) fieldMap.get("maxPerNodePerType");
	
	// List of possible link types for this node type
	private ArrayList<LinkGraphLink> links = new ArrayList<LinkGraphLink>();
	
	/**
	 * Derived from nodeTextTruncationPattern in checkValues. It stays 0 when the pattern matches
	 * neither form.
	 */
	private int nodeTextTruncationRemainder;
	private LinkGraphNode.TruncationSide nodeTextTruncationSide;
	private Boolean truncateNodeText;
	
	/**
	 * Create a node graph config item.
	 * @param nodeConfig Node configuration.
	 * @param parentSection Section of config to use as prefix when creating Exception.
	 * @throws ConfigurationException If a required parameter is missing.
	 */
	public LinkGraphNode(Map<String, Object> nodeConfig, String parentSection) throws ConfigurationException
	{	
		if (nodeConfig != null)
		{
			// Check type first so we can use it in exception
			
			this.type = ConfigurationUtils.getString(nodeConfig, "type");

			if (!nodeConfig.containsKey("dataSource")){
				
				throwConfigEx("missing required parameter 'dataSource'", type, this.getClass(), parentSection);
			}
					
			this.dataSource = ConfigurationUtils.getString(nodeConfig, "dataSource");
			this.idCol = ConfigurationUtils.getString(nodeConfig, "idCol");
			this.titleCol = ConfigurationUtils.getString(nodeConfig, "titleCol");
			if (nodeConfig.containsKey("size"))
				this.size = (Integer) nodeConfig.get("size");
			this.sizeCol = ConfigurationUtils.getString(nodeConfig, "sizeCol");
			this.sizeRange = ConfigurationUtils.getString(nodeConfig, "sizeRange");
			
			this.color = ConfigurationUtils.getString(nodeConfig, "color");
			this.colorCol = ConfigurationUtils.getString(nodeConfig, "colorCol");
			this.colorRange = ConfigurationUtils.getString(nodeConfig, "colorRange");
			this.icon = ConfigurationUtils.getString(nodeConfig, "icon");
			this.fontAwesomeIcon = ConfigurationUtils.getString(nodeConfig, "fontAwesomeIcon");
			this.fontAwesomeIconColor = ConfigurationUtils.getStringWithDefault(nodeConfig, "fontAwesomeIconColor", this.fontAwesomeIconColor);
			this.detailViz = ConfigurationUtils.getString(nodeConfig, "detailViz");
			this.detailFromProps = ConfigurationUtils.getBoolWithDefault(nodeConfig, "detailFromProps", this.detailFromProps);
			this.linkPattern = ConfigurationUtils.getString(nodeConfig, "linkPattern");
			this.linkIdCol = ConfigurationUtils.getString(nodeConfig, "linkIdCol");
			this.linkTextCol = ConfigurationUtils.getString(nodeConfig, "linkTextCol");
			this.styleOverrideCol = ConfigurationUtils.getString(nodeConfig, "styleOverrideCol");
			this.tooltipCol = ConfigurationUtils.getString(nodeConfig, "tooltipCol");
			
			if (!nodeConfig.containsKey("maxPerNodePerType")){
				throwConfigEx("missing required parameter 'maxPerNodePerType'", type, this.getClass(), parentSection);
			}
			// Unboxing into the int field throws NullPointerException if the key is present with a
			// null value.
			this.maxPerNodePerType = (Integer) nodeConfig.get("maxPerNodePerType");
			
			this.nodeTextCol = ConfigurationUtils.getString(nodeConfig, "nodeTextCol");
			this.nodeTextTruncationPattern = ConfigurationUtils.getStringWithDefault(nodeConfig, "nodeTextTruncationPattern",
					this.nodeTextTruncationPattern);
			
			// Each element must be a map. A null or empty list leaves the node with no links.
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> linkConfigs = (List<Map<String, Object>>) nodeConfig.get("links");
			
			if ( (linkConfigs != null) && (linkConfigs.size() > 0) )
			{
				for (Map<String, Object> linkConfig : linkConfigs)
				{
					LinkGraphLink newLink = new LinkGraphLink(linkConfig);
					
					if (newLink != null)
					{
						this.links.add(newLink);
					}
				}
			}
		}
		
		// Runs after all fields are set because it reads linkPattern, the link columns and the
		// final truncation pattern.
		checkValues();
	}
	
	/**
	 * Logs a non-fatal warning if a node has a link pattern but lacks link-related columns,
	 * and parses the node text truncation pattern.
	 */
	private void checkValues()
	{
		if ( (linkPattern == null) || (!linkPattern.equals("")) )
		{
			if ( (linkTextCol == null) || (linkTextCol.equals("")) )
			{
				logger.warn("Link graph node of type {} has a link pattern defined but no link text column defined", type);
			}
			
			if ( (linkIdCol == null) || (linkIdCol.equals("")) )
			{
				logger.warn("Link graph node of type {} has a link pattern defined but no link ID column defined", type);
			}
		}
		
		// Parse the truncation pattern value, if there is one
		if (nodeTextTruncationPattern != null)
		{
			boolean invalid = false;
			
			// Every '.' is stripped before parsing, so "...100" gives 100 and "40..." gives 40. A
			// bare "..." or a non-numeric rest throws NumberFormatException.
			if (nodeTextTruncationPattern.startsWith("..."))
			{
				nodeTextTruncationRemainder = Integer.parseInt(nodeTextTruncationPattern.replace(".", ""));
				
				nodeTextTruncationSide = TruncationSide.LEFT;
			}
			else if (nodeTextTruncationPattern.endsWith("..."))
			{
				nodeTextTruncationRemainder = Integer.parseInt(nodeTextTruncationPattern.replace(".", ""));

				nodeTextTruncationSide = TruncationSide.RIGHT;
			}
			else
			{
				// A pattern without a leading or trailing "..." turns truncation off. It does not
				// raise an error.
				invalid = true;
				
				this.truncateNodeText = false;
			}
			
			if (!invalid)
			{
				this.truncateNodeText = true;
			}
		}
		else
		{
			truncateNodeText = false;
		}
	}
	
	@Override
	public String getCollection()
	{
		return dataSource;
	}
	
	@Override
	public String getIdCol() { return idCol; }
	
	public String getTitleCol() { return titleCol; }
	
	public Integer getSize() { return size; }
	
	public String getSizeCol() { return sizeCol; }
	
	public String getSizeRange() { return sizeRange; }
	
	public String getColor() { return color; }
	
	public String getColorCol() { return colorCol; }
	
	public String getColorRange() { return colorRange; }
	
	@Override
	public String getType() { return type; }
	
	public String getIcon() { return icon;	}

	public String getFontAwesomeIcon() { return fontAwesomeIcon; }
	
	public String getFontAwesomeIconColor() { return fontAwesomeIconColor; }
	
    public String getDetailViz() { return detailViz; }
	
	public Boolean getDetailFromProps() { return detailFromProps; }
	
	public String getLinkPattern() { return linkPattern; }
	
	public String getLinkIdCol() { return linkIdCol; }
	
	public String getLinkTextCol() { return linkTextCol; }
	
	public String getStyleOverrideCol() { return styleOverrideCol; }
	
	public String getTooltipCol() { return tooltipCol; }

	@Override
	public int getMaxPerNodePerType() {
		return maxPerNodePerType;
	}
	
	public String getNodeTextCol() { return nodeTextCol; }
	
	/**
	 * Returns a Boolean, which checkValues always sets before construction finishes.
	 */
	public Boolean truncateNodeText() { return truncateNodeText; }
	
	public Integer getNodeTextTruncationRemainder() { return nodeTextTruncationRemainder; }
	
	public LinkGraphNode.TruncationSide getNodeTextTruncationSide() { return nodeTextTruncationSide; }

	/**
	 * Excluded from JSON serialization. The returned list is the live internal list.
	 */
	@JsonIgnore
	public ArrayList<LinkGraphLink> getLinks()
	{
		return this.links;
	}
}
