package com.renranor.aardvark.adapter;

import com.renranor.aardvark.DataUtils;
import com.renranor.data.DBCriteria;
import com.renranor.data.DBFilter;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relational adapter that expresses lookups as DBCriteria/DBFilter calls on the shared data
 * manager instead of query text.
 */
public class QueryAdapterSQL implements QueryAdapterInterface {

	private static final Logger logger = LoggerFactory.getLogger(QueryAdapterSQL.class);

	private static final String LINKGRAPH_SERVICE_ID = "__linkGraphServiceId__";

	private String dataConnectionName;

	/**
	 * May be null. Lookups then pass null property names to the data manager.
	 */
	private Map<String, Map<EdgeInfo, String[]>> entityEdgePropertyMap = null;
	
	private String[] propertyNames;
	private String dataSource;
	private String filterProperty;

	/**
	 * Constructor for QueryAdapterSQL that uses all properties on all
	 * entity / edge combinations.
	 * 
	 * @param dataConnection
	 *            the data connection to perform the query
	 * @param dataSource
	 *            the data source to query
	 * @param propertyNames
	 *            the property names to provide in get entity
	 * @param defaultFilterProperty
	 *            the property used to filter get entity when not by id
	 */
	public QueryAdapterSQL(String dataConnection, String dataSource, String[] propertyNames,
			String defaultFilterProperty) {
		this(dataConnection, dataSource, propertyNames, defaultFilterProperty, null);
	}
	
	/**
	 * QueryAdapterSQL constructor
	 * 
	 * @param dataConnection
	 *            the data connection to perform the query
	 * @param dataSource
	 *            the data source to query
	 * @param propertyNames
	 *            the property names to provide in get entity
	 * @param defaultFilterProperty
	 *            the property used to filter get entity when not by id
	 * @param entityEdgePropertyMap
	 *            Map of maps from entity type to edge to property names.
	 *            This Map determines what properties are found for each relationship determined by the entity type and
	 *            the edge.  If the Map is null, or if a needed value is not found in the Map, then no
	 *            property names are given to the query.
	 */
	public QueryAdapterSQL(String dataConnection, String dataSource, String[] propertyNames,
			String defaultFilterProperty, Map<String, Map<EdgeInfo, String[]>> entityEdgePropertyMap) {

		this.dataConnectionName = dataConnection;
		this.dataSource = dataSource;
		this.propertyNames = propertyNames;

		this.filterProperty = defaultFilterProperty;
		if (this.filterProperty == null || this.filterProperty.isEmpty()) {
			this.filterProperty = "id";
		}
		
		this.entityEdgePropertyMap = entityEdgePropertyMap;
	}

	/**
	 * Edge-level lookups pass a null edge, which is looked up as a null key in the inner map. Any
	 * map implementation that rejects null keys would throw here.
	 */
	private String[] getPropertyNamesForEntityEdge(EntityInfo entity, EdgeInfo edge) {
		if (entityEdgePropertyMap == null || entity == null) {
			return null;
		}
		
		Map<EdgeInfo, String[]> edgePropertyMap = entityEdgePropertyMap.get(entity.getType());
		if (edgePropertyMap != null) {
			return edgePropertyMap.get(edge);
		}
		
		return null;
	}

	@Override
	public List<Map<String, Object>> getEntity(EntityInfo entityInfo, String entityId) {
		String[] names = getPropertyNamesForEntityEdge(entityInfo, null);
		String idName = entityInfo.getIdCol();
		
		DBCriteria crit = new DBCriteria(idName, DBCriteria.Criteria.eq);
		crit.add(entityId);
		DBFilter filter = new DBFilter(entityInfo.getDataSource(), crit);

		List<Map<String, Object>> resultList = null;
		try {
			resultList = DataUtils.getDM().getResults(dataConnectionName, filter, names, idName, 1, 1);
		} catch (SQLException e) {
			logger.error("SQLException retrieving base node " + entityId, e);
			return resultList;
		}
		
		// postProcess iterates over the list, so a null result from the data manager would throw
		// here.
		resultList = postProcess(resultList, idName, entityInfo.getType(), "base", null);
		return resultList;
	}

	@Override
	public List<Map<String, Object>> getDownstreamEntities(EntityInfo fromInfo, String fromEntityId, EdgeInfo edgeInfo,
			Map<String, Map<String, Object>> edgeMap, EntityInfo toInfo) {

		// Property names are chosen by the source entity and edge, even though the rows come from
		// the target's data source.
		String[] propertyNames = getPropertyNamesForEntityEdge(fromInfo, edgeInfo);
		DBCriteria crit = new DBCriteria(edgeInfo.getJoinCol(), DBCriteria.Criteria.eq);
		crit.add(fromEntityId);
		DBFilter filter = new DBFilter(toInfo.getDataSource(), crit);
		// The caller's edge map is emptied first, so it only ever describes this call's results.
		edgeMap.clear();

		List<Map<String, Object>> resultList = null;
		try {
			resultList = DataUtils.getDM().getResults(dataConnectionName, filter, propertyNames, 
					edgeInfo.getOrderByCol(), 1, fromInfo.getMaxPerNodePerType());
		} catch (SQLException e) {
			logger.error("SQLException retrieving entities for " + fromEntityId, e);
			return resultList;
		}

		// The target rows themselves act as edge records, each stored under its service id.
		resultList = postProcess(resultList, toInfo.getIdCol(), toInfo.getType(), "downstream", edgeMap);
		return resultList;
	}

	@Override
	public List<Map<String, Object>> getUpstreamEntities(EntityInfo fromInfo, String fromEntityId, EdgeInfo edgeInfo,
			Map<String, Map<String, Object>> edgeMap, EntityInfo toInfo) {

		// get the appropriate tables and join columns
		String joinCol = edgeInfo.getJoinCol();
		String orderByCol = edgeInfo.getUpstreamOrderByCol();
		edgeMap.clear();

		// start with the destination fields
		DBCriteria crit = new DBCriteria(toInfo.getIdCol(), DBCriteria.Criteria.eq);
		crit.add(fromEntityId);
		DBFilter filter = new DBFilter(toInfo.getDataSource(), crit);
		List<Map<String, Object>> resultList = null;
		// get the attached objects
		try {
			// Step one reads edge rows whose target id matches. Each row's join column then names
			// an upstream entity id.
			resultList = DataUtils.getDM().getUniqueResults(dataConnectionName, filter, 
					edgeInfo.getDataFields(), orderByCol);
		} catch (SQLException e) {
			// After a failure resultList stays null and is returned by the check below.
			logger.error("SQLException retrieving entities for " + fromEntityId, e);
		}

		// if there are no edge results, return them as they are
		if (resultList == null || resultList.size() == 0)
			return resultList;

		// get the returned object properties
		crit = new DBCriteria(fromInfo.getIdCol(), DBCriteria.Criteria.in);
		String type = fromInfo.getType();
		for (Map<String, Object> result : resultList) {
			// Every edge row must have a non-null join value, or toString throws. Duplicate join
			// ids keep the last edge row in edgeMap.
			String joinId = result.get(joinCol).toString();
			crit.add(joinId);
			edgeMap.put(type + joinId, result);
		}
		filter = new DBFilter(fromInfo.getDataSource(), crit);

		String[] propertyNames = getPropertyNamesForEntityEdge(fromInfo, null);
		try {
			// Step two fetches the upstream entities with an IN filter over the collected join
			// ids.
			resultList = DataUtils.getDM().getUniqueResults(dataConnectionName, filter, propertyNames, 
					fromInfo.getIdCol());
		} catch (SQLException e) {
			logger.error("SQLException retrieving entities for " + fromEntityId, e);
			// as after a failure in step one, no entities are returned
			return null;
		}

		// A null edge map is passed so the edge rows stored above are kept.
		resultList = postProcess(resultList, fromInfo.getIdCol(), fromInfo.getType(), "upstream", null);
		return resultList;
	}

	/**
	 * function to process the SQL results into resulting entity
	 * 
	 * @param resultList
	 * @param idName
	 * @param entityName
	 * @param queryType
	 * @param edgeMap
	 */
	private List<Map<String, Object>> postProcess(List<Map<String, Object>> resultList, String idName,
			String entityName, String queryType, Map<String, Map<String, Object>> edgeMap) {

		// Rows with a null or empty id stay in the list but get no service id. The logged count
		// includes them.
		for (Map<String, Object> entity : resultList) {
			Object idValue = entity.get(idName);
			if (idValue == null)
				continue;
			String idString = idValue.toString();
			if (idString.isEmpty())
				continue;

			idString = entityName + idString;
			entity.put(LINKGRAPH_SERVICE_ID, idString);
			if (edgeMap != null) {
				edgeMap.put(idString, entity);
			}
		}

		int numEntities = resultList.size();
		logger.debug("Found {} {} {}", numEntities, queryType, (numEntities == 1) ? "entity" : "entities");
		return resultList;
	}

	@Override
	public void copyProperties(Map<String, Object> dest, Map<String, Object> src) {
		// Does nothing on purpose: SQL rows are handed on unfiltered and dest is left unchanged.
		return;
	}

	@Override
	public Map<String, Object> getEntity(String entityId) {
		Map<String, Object> entity = null;
		// With no id, the first row of the data source is returned instead. Errors are logged and
		// give null.
		if (entityId != null && !entityId.isEmpty()) {
			DBCriteria crit = new DBCriteria(filterProperty, DBCriteria.Criteria.eq);
			crit.add(entityId);
			DBFilter filt = new DBFilter(dataSource, crit);
			try {
				entity = DataUtils.getDM().getSingleResult(dataConnectionName, filt, propertyNames);
			} catch (SQLException e) {
				logger.error("SQLException retrieving entity for " + entityId, e);
			}
		} else {
			// if not provided an id field, just return the first entity
			try {
				entity = DataUtils.getDM().getSingleResult(dataConnectionName, dataSource, propertyNames);
			} catch (SQLException e) {
				logger.error("SQLException retrieving entity", e);
			}
		}
		return entity;
	}

	@Override
	public List<Map<String, Object>> getEntityCount() {
		List<Map<String, Object>> countSet = null;

		// get counts from the data source
		try {
			countSet = DataUtils.getDM().getResultCounts(dataConnectionName, dataSource);
		} catch (SQLException e) {
			logger.error("SQLException retrieving count for " + dataSource, e);
		}
		return countSet;
	}

	@Override
	public List<Map<String, Object>> getEntities(String orderBy, int page, int size) {
		List<Map<String, Object>> set = null;

		try {
			// Unlike the graph adapter, page is passed through here. A failure returns null rather
			// than an empty list.
			set = DataUtils.getDM().getResults(dataConnectionName, dataSource, propertyNames, orderBy, page, size);
		} catch (SQLException e) {
			logger.error("SQLException retrieving count for " + dataSource, e);
		}
		return set;
	}
}
