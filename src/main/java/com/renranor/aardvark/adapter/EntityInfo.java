package com.renranor.aardvark.adapter;

/**
 * Interface used to describe an entity 
*
* Editable configuration items:<ul>
* @param type   the entity type string 
* @param dataSource  the name of the entity's data source 
* @param idCol  Unique primary key used to identify the node connection 
* @param maxPerNodePerType  maximum number of entities per node to retrieve
*/
public interface EntityInfo {
	
	/**
	 * Returns the entity type string
	 */
	public abstract String getType();

	/**
	 * Returns the name of the entity's data source
	 */
	public abstract String getDataSource();

	/**
	 * Returns Unique primary key used to identify the entity
	 */
	public abstract String getIdCol();

	/**
	 * Returns maximum number of entities per type (of opposite direction) per node to retrieve.  
	 */
	public abstract int getMaxPerNodePerType();

}
