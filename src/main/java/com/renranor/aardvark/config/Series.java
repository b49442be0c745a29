/*
 * Holds one plotted data series read from a configuration map: the constructor parses the numeric
 * id and copies the table, column names, label and tooltip text, three style flags and a filter
 * list, and the getters return them unchanged.
 */
package com.renranor.aardvark.config;

import java.util.List;
import java.util.Map;

public class Series
{
	private String table;
	private String filterCol;
	private String seriesCol;
	private String xCol;
	private String yCol;
	private String color;
	private String label;
	private String labelCol;
	private String tooltip;
	private String tooltipCol;
	private Boolean area;
	private Boolean dots;
	private Boolean bar;
	private Integer id;
	private List<String> filterList;


	@SuppressWarnings("unchecked")
	public Series(Map<String, Object> config)
	{
		// Parsing the value's text accepts both the number 7 and the string "7", giving 7; a null
		// id value makes toString throw NullPointerException, and text such as "7a" throws
		// NumberFormatException.
		id = Integer.parseInt( config.get("id").toString() );
		table = ConfigurationUtils.getString(config, "table" );
		filterCol = ConfigurationUtils.getString(config, "filterCol");
		seriesCol = ConfigurationUtils.getString(config, "seriesCol");
		xCol = ConfigurationUtils.getString(config, "xCol");
		yCol = ConfigurationUtils.getString(config, "yCol");
		color = ConfigurationUtils.getString(config, "color");
		label = ConfigurationUtils.getString(config, "label");
		labelCol = ConfigurationUtils.getString(config, "labelCol");
		tooltip = ConfigurationUtils.getString(config, "tooltip");
		tooltipCol = ConfigurationUtils.getString(config, "tooltipCol");
		area = ConfigurationUtils.getBool(config, "area");
		bar = ConfigurationUtils.getBool(config, "bar");
		dots = ConfigurationUtils.getBool(config, "dots");
		// The cast is unchecked, so elements that are not strings fail with ClassCastException
		// only when a caller reads them as String; getFilterList hands back this same list object.
		filterList = (List<String>) config.get("filters");
	}


	public Integer getId() {
		return id;
	}


	public String getTable(){
		return table;
	}
	
	
	public String getFilterCol() {
		return filterCol;
	}
	
	
	public String getSeriesCol() {
		return seriesCol;
	}
	
	
	public String getXCol() {
		return xCol;
	}
	
	
	public String getYCol() {
		return yCol;
	}
	
	
	public String getLabelCol() {
		return labelCol;
	}
	
	
	public String getTooltipCol() {
		return tooltipCol;
	}
	
	
	public String getColor() {
		return color;
	}
	
	
	public String getLabel() {
		return label;
	}
	
	
	public String getTooltip() {
		return tooltip;
	}
	
	
	public Boolean getArea() {
		return area;
	}
	
	
	public Boolean getDots() {
		return dots;
	}
	
	
	public Boolean getBar() {
		return bar;
	}
	
	
	public List<String> getFilterList() {
		return filterList;
	}
}
