/*
 * Describes one kind of edge in a link graph, built once from a configuration map: the constructor
 * copies column names, display settings and three flags, and the getters, several of them
 * implementing GraphEdgeInfo, return those values unchanged. With no setters, every value is fixed
 * at construction.
 */
package com.renranor.aardvark.config;

import com.renranor.data.GraphEdgeInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * Class describing a type of link that can appear in a link graph.
 */
public class LinkGraphLink implements GraphEdgeInfo {

	private String targetNodeType;
	private String joinCol;
	private String valueCol;
	private String typeCol;
	private String linkType;
	private String orderByCol;
	private String upstreamOrderByCol;
	private Boolean detailFromProps = false;
	private String detailViz;
	private String idCol;
	private boolean directional;
	private boolean showLabel;
	private boolean flipDirection;
	
	/**
	 * Reads every setting by key; orderByCol, valueCol, typeCol and idCol must come back non-null,
	 * since the checks below call isEmpty on them.
	 */
	public LinkGraphLink(Map<String, Object> config){	
		this.targetNodeType = ConfigurationUtils.getString(config, "targetNodeType");
		this.joinCol = ConfigurationUtils.getString(config, "joinCol");
		this.orderByCol = ConfigurationUtils.getString(config, "orderByCol");
		this.upstreamOrderByCol = ConfigurationUtils.getString(config, "upstreamOrderByCol");
		this.valueCol = ConfigurationUtils.getString(config, "valueCol");
		this.typeCol = ConfigurationUtils.getString(config, "typeCol");
		this.linkType = ConfigurationUtils.getString(config, "linkType");
		this.detailViz = ConfigurationUtils.getString(config, "detailViz");
		this.idCol = ConfigurationUtils.getString(config,  "idCol");
		this.detailFromProps = ConfigurationUtils.getBool(config, "detailFromProps");
		// These three flags pass an explicit false fallback to getBoolWithDefault, while
		// detailFromProps, read just above through getBool, replaces the field's initial false
		// with whatever getBool returns.
		this.directional = ConfigurationUtils.getBoolWithDefault(config, "directional", false);
		this.flipDirection = ConfigurationUtils.getBoolWithDefault(config, "flipDirection", false);
		this.showLabel = ConfigurationUtils.getBoolWithDefault(config, "showLabel", false);
		
		// Gathers the columns this link reads, starting with joinCol, which is added even when it
		// is empty.
		ArrayList<String> fieldList = new ArrayList<String>();
		fieldList.add(joinCol);
		
		// Add the first field in the order by clause to the fields list
		if (!orderByCol.isEmpty()){
			// Splitting on a space keeps only the column part of a sort clause, so "weight desc"
			// adds "weight"; a leading space would make the first token an empty string.
			String[] tokens = orderByCol.split(" ");
			if (tokens.length > 0){
				fieldList.add(tokens[0]);
			}
		}
		
		if (!valueCol.isEmpty()){
			fieldList.add(valueCol);
		}
		
		if (!typeCol.isEmpty()){
			fieldList.add(typeCol);
		}
		
		if (!idCol.isEmpty()){
			fieldList.add(idCol);
		}
	
	}

	public String getTargetNodeType() {
		return targetNodeType;
	}
	
	@Override
	public String getJoinCol() {
		return joinCol;
	}
	
	@Override
	public String getOrderByCol() {
		return orderByCol;
	}
	
	@Override
	public String getUpstreamOrderByCol () {
		return upstreamOrderByCol;
	}

	@Override
	public String getValueCol() {
		return valueCol;
	}

	@Override
	public String getTypeCol() {
		return typeCol;
	}
	
	public String getLinkType() {
		return linkType;
	}
	
	public String getDetailViz() {
		return detailViz;
	}
	
	@Override
	public String getIdCol() {
		return idCol;
	}

	public Boolean getDetailFromProps(){
		return detailFromProps;
	}
	
	public boolean isDirectional() {
		return directional;
	}
	
	public boolean isDirectionFlipped() {
		return flipDirection;
	}
	
	public boolean showLabel() {
		return showLabel;
	}
}
