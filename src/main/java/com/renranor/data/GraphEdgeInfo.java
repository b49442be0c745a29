package com.renranor.data;

/**
 * Columns used to locate downstream values for each node typed table.
 */

public interface GraphEdgeInfo {
	/**
	 * getJoinCol values are collected to select upstream node ids.
	 */
	String getJoinCol();
	String getOrderByCol();
	String getUpstreamOrderByCol();
	String getIdCol();
	String getTypeCol();
	String getValueCol();
}
