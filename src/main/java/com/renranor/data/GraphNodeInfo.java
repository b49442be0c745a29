/*
 * Describes a node type for graph queries; getMaxPerNodePerType serves as the page size capping
 * traversal rows.
 */
package com.renranor.data;

public interface GraphNodeInfo {
	String getCollection();
	String getIdCol();
	String getType();
	int getMaxPerNodePerType();
}
