package com.renranor.aardvark.adapter;

import java.util.List;
import java.util.Map;

/**
 * QueryAdapterInterface - encapsulates the search query interface to the database
 */
public interface QueryAdapterInterface {

	/**
	 * getEntity - returns a single entity of the given entity type and id
	 * 
	 * @return - List containing map of entities for each database entry
	 */
	public List<Map<String, Object>> getEntity(EntityInfo entityInfo, String entityId);
	
	/**
	 * getDownstreamEntities - queries node service and returns nodes connected to the base node
	 * 
	 * @return - List containing map of entities for each database entry
	 */
	public List<Map<String, Object>> getDownstreamEntities(EntityInfo srcInfo, String entityId, 
			EdgeInfo edgeInfo, Map<String, Map<String, Object>> edgeMap, EntityInfo tgtInfo);
	
	/**
	 * getUpstreamEntities - queries node service and returns nodes connected to the base node
	 * 
	 * @return - List containing map of entities for each database entry
	 */
	public List<Map<String, Object>> getUpstreamEntities(EntityInfo srcInfo, String entityId, 
			EdgeInfo edgeInfo, Map<String, Map<String, Object>> edgeMap, EntityInfo tgtInfo);
	
	/**
	 * copyProperties - copies properties from one map to another.
	 * Allows the DB adapter to filter these based on needs.
	 * 
	 * @param dest the destination maps
	 * 
	 * @param src the source properties
	 */
	public void copyProperties(Map<String, Object> dest, Map<String, Object> src);

	/**
	 * getEntity - returns entity associated with the id
	 * if given id is null or empty, return any entity
	 * 
	 * @return - map of entity properties
	 */
	public Map<String, Object> getEntity(String entityId);

	/**
	 * getEntityCount - returns the number of items in this data source
	 * 
	 * @return - list holding the count results
	 */
	public List<Map<String, Object>> getEntityCount();

	/**
	 * getEntities - returns one page of entities using the given page
	 * number and page size.
	 * 
	 * @return - List of entites
	 */
	public List<Map<String, Object>> getEntities(String orderBy, int page, int size);
	

}
