package com.renranor.aardvark.adapter;

/**
 * Interface used to describe a edge. 
*
* Editable configuration items:<ul>
* @param joinCol   database column name used for connecting the two entities 
* @param orderByCol  database column name used for sorting edge query
* @param upstreamOrderByCol  database column name used for sorting upstream query
* @param idCol     database column name used for uniquely identifying an edge of this type
* @param typeCol   database column name for column that holds the type of entities
* @param valueCol  database column name for column that holds the edge value
*/
public interface EdgeInfo {
	
	/**
	 * Returns the joining field between this edge type and the upstream target nodes.
	 */
	public abstract String getJoinCol();

	/**
	 * Returns the order by field for downstream links
	 */
	public abstract String getOrderByCol();

	/**
	 * Returns the order by field for upstream links
	 */
	public abstract String getUpstreamOrderByCol();

	/**
	 * Returns the column name used for uniquely identifying an edge of this type
	 */
	public abstract String getIdCol();

	/**
	 * Returns the column name for column that holds the type of entities
	 */
	public abstract String getTypeCol();

	/**
	 * Returns the column name for column that holds the edge value
	 */
	public abstract String getValueCol();

	/**
	 * Returns the names of any data fields that are part of this edge record.
	 */
	public abstract String[] getDataFields();

}
