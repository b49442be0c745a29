package com.renranor.aardvark.adapter;

import com.renranor.aardvark.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graph query adapter that builds Cypher text and runs it through the shared data manager. Only
 * entity ids go through string escaping; labels, relationship types, id columns and filter
 * properties are pasted into the query as given.
 */
public class QueryAdapterNeo4j implements QueryAdapterInterface {

	private static final Logger logger = LoggerFactory.getLogger(QueryAdapterNeo4j.class);
	
    /**
     * Key added to every returned node to hold entity type plus id, for example type "Person" and
     * id "42" give "Person42". Edge maps use the same key, and copyProperties strips it out again.
     */
    private static final String LINKGRAPH_SERVICE_ID = "__linkGraphServiceId__";
	
	private String dataConnectionName;
	
	private String[] propertyNames;
	private String[] propertyNamesUpperCase;
	private String dataSource;
	private String filterProperty;
	
	/**
	 * QueryAdapterNeo4j constructor without an entity edge property map.
	 * 
	 * @param dataConnection	the data connection to perform the query
	 * @param dataSource	the data source to query
	 * @param propertyNames	the property names to provide in get entity
	 * @param defaultFilterProperty	the property used to filter get entity when not by id
	 */
	public QueryAdapterNeo4j(String dataConnection, String dataSource, String[] propertyNames,
			String defaultFilterProperty) {
		this(dataConnection, dataSource, propertyNames, defaultFilterProperty, null);
	}
	
	/**
	 * QueryAdapterNeo4j constructor
	 * 
	 * @param dataConnection	the data connection to perform the query
	 * @param dataSource	the data source to query
	 * @param propertyNames	the property names to provide in get entity
	 * @param defaultFilterProperty	the property used to filter get entity when not by id
	 * @param entityEdgePropertyMap Map of maps from entity type to edge to property names;
	 * not used by this adapter.
	 */
	public QueryAdapterNeo4j(String dataConnection, String dataSource, 
			String[] propertyNames, String defaultFilterProperty, 
			Map<String, Map<EdgeInfo, String[]>> entityEdgePropertyMap) {
		
		this.dataConnectionName = dataConnection;
		this.dataSource = dataSource;
		
		this.propertyNames = propertyNames;
		// The upper-case names are built only when property names are given. convertPropertyNames
		// reads both arrays, so a null list makes getEntity(String) and getEntities fail.
		if (propertyNames != null ) {
			int len = propertyNames.length;
			propertyNamesUpperCase = new String[len];
			for (int prop = 0; prop < len; prop++) {
				propertyNamesUpperCase[prop] = propertyNames[prop].toUpperCase();
			}
		}
		
		this.filterProperty = defaultFilterProperty;
		// With no filter property configured, getEntity(String) matches on the "id" property.
		if (this.filterProperty == null || this.filterProperty.isEmpty()) {
			this.filterProperty = "id";
		}
	}


	@Override
	public List<Map<String, Object>> getEntity(EntityInfo entityInfo, String entId) {
		
		String type = entityInfo.getType();
		String idCol = entityInfo.getIdCol();
		
		StringBuilder query = new StringBuilder();
		
		// The id is always matched as a quoted string, so a node whose id property is stored as a
		// number will not match.
		query.append("match (node:")
			.append(type)
			.append("{")
			.append(idCol).append(":\"").append(escapeCypherString(entId))
			.append("\"}) return node limit 1");

		// No edge map is passed for a base lookup, and runCypherQuery only writes to it when a row
		// carries a "rel" column. This query returns only "node", so nothing is written.
		List<Map<String, Object>> entityList = runCypherQuery(query.toString(), idCol, type, "base",  null);
		return entityList;
	}

	@Override
	public List<Map<String, Object>> getDownstreamEntities(EntityInfo fromInfo, String fromEntityId,
			EdgeInfo edgeInfo, Map<String, Map<String, Object>> edgeMap, EntityInfo toInfo) {
		StringBuilder query = new StringBuilder();
		query.append("match (:").append(fromInfo.getType())
			.append("{").append(fromInfo.getIdCol()).append(":\"").append(escapeCypherString(fromEntityId)).append("\"})")
			.append("-[rel:").append(edgeInfo.getJoinCol()).append("]->")
			.append("(node:").append(toInfo.getType())
			.append(") return rel, node");

		String orderBy = edgeInfo.getOrderByCol();
		// The order column must be non-null, since an empty string is the only way to say "no
		// ordering". It is appended unquoted after "node.".
		if (!orderBy.isEmpty()) {
			query.append(" order by node.").append(orderBy);
		}
			
		// The limit comes from the source entity's per-node maximum, not the target's.
		query.append(" limit ").append(fromInfo.getMaxPerNodePerType());
		
		List<Map<String, Object>> entityList = runCypherQuery(query.toString(), toInfo.getIdCol(), toInfo.getType(),
				"downstream", edgeMap);
		return entityList;
	}

	@Override
	public List<Map<String, Object>> getUpstreamEntities(EntityInfo fromInfo, String fromEntityId,
			EdgeInfo edgeInfo, Map<String, Map<String, Object>> edgeMap, EntityInfo toInfo) {
		
		String type = fromInfo.getType();
		
		StringBuilder query = new StringBuilder();
		// The relationship direction is reversed here: the matched nodes point at the given
		// entity. The given id is matched against toInfo's id column, while the returned nodes are
		// typed and keyed by fromInfo.
		query.append("match (node:").append(type).append(")")
			.append("-[rel:").append(edgeInfo.getJoinCol()).append("]->")
			.append("(:").append(toInfo.getType())
			.append("{").append(toInfo.getIdCol()).append(":\"").append(escapeCypherString(fromEntityId)).append("\"})") 
		.append(" return node, rel");
		
		String orderBy = edgeInfo.getUpstreamOrderByCol();
		if (!orderBy.isEmpty()) {
			query.append(" order by node.").append(orderBy);
		}
		
		query.append(" limit ").append(fromInfo.getMaxPerNodePerType());
		
		List<Map<String, Object>> entityList = runCypherQuery(query.toString(), fromInfo.getIdCol(), 
				type, "upstream", edgeMap);

		return entityList;
	}

	/**
	 * Escapes a value for use inside a double-quoted Cypher string literal.
	 */
	private static String escapeCypherString(String value) {
		// A null id passes through as null and is appended as the text "null" inside the quotes.
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped. Doing it the other way round
		// would double the backslash just added in front of each quote.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Quotes a property name as a backtick-delimited Cypher identifier.
	 */
	private static String quoteCypherIdentifier(String name) {
		// Embedded backticks are doubled so the name cannot close the identifier early; for
		// example a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * @param query	the Cypher query to run
	 * @param idName	the id name based on the entity query
	 * @param entityName	the entity type prepended to the id to build the service id
	 * @param queryType	a string describing the type of query for reporting
	 * @param edgeMap	receives the relationship of each found entity keyed by service id
	 */
	private List<Map<String, Object>> runCypherQuery(String query, String idName, String entityName, String queryType,
			Map<String, Map<String, Object>> edgeMap) {
		List<Map<String, Object>> result;
		List<Map<String, Object>> entityList = new ArrayList<Map<String, Object>>();
		try {
			// Any exception from the data manager is logged and turns into an empty list, so
			// callers cannot tell a failure from no matches.
			result = DataUtils.getDM().getResults(dataConnectionName, query, 1);
		} catch (Exception e) {
			logger.error("Cypher exception on query", e);
			return entityList;
		}
		
		for (Map<String,Object> queryResult: result) {
			@SuppressWarnings("unchecked")
			Map<String, Object> node = (Map<String, Object>)queryResult.get("node");
			@SuppressWarnings("unchecked")
			Map<String, Object> rel = (Map<String, Object>)queryResult.get("rel");
			
			if (node == null) continue;
			// The id property may hold any type, and its text goes into the service id.
			// Rows with no node or no id are dropped silently.
			Object idValue = node.get(idName);
			if (idValue == null) continue;
			String idString = entityName + idValue;
			node.put(LINKGRAPH_SERVICE_ID, idString);
			entityList.add(node);
			if (rel != null) {
				// edgeMap must be non-null whenever the query returns "rel". Entries are only
				// added, never cleared, so earlier calls leave their entries in the map.
				edgeMap.put(idString, rel);
			}
		}
		
		int numEntities = entityList.size();
		logger.debug("Found {} {} {}", numEntities, queryType, (numEntities == 1) ? "entity" : "entities");
		return entityList;
	}

	@Override
	public void copyProperties(Map<String, Object> dest, Map<String, Object> src) {
		dest.putAll(src);
		// The service id is removed after putAll, so it is never copied even when src carries it.
		dest.remove(LINKGRAPH_SERVICE_ID);
	}

	@Override
	public Map<String, Object> getEntity(String entityId) {
		List<Map<String, Object>> result;
		StringBuilder query = new StringBuilder();
		query.append("match (nodes:").append(dataSource);
		
		// if given an id then filter the query
		if (entityId != null && !entityId.isEmpty()) {
			query.append("{").append(filterProperty)
				.append(":\"").append(escapeCypherString(entityId))
				.append("\"}");
		}
		query.append(") return nodes limit 1");
		
		try {
			result = DataUtils.getDM().getResults(dataConnectionName, query.toString(), 1);
		} catch (Exception e) {
			logger.error("Cypher exception on query", e);
			// A query failure and an empty result both return null.
			return null;
		}
		
		// no matching entity
		if (result.size() == 0) return null;
		logger.debug("Found 1 entity");
		return convertPropertyNames(result.get(0));
	}

	@Override
	public List<Map<String, Object>> getEntityCount() {
		
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		StringBuilder query = new StringBuilder();
		query.append("match (node:").append(dataSource);
		query.append(") return count(node) as totalCount");

		try {
			result = DataUtils.getDM().getResults(dataConnectionName, query.toString(), 1);
		} catch (Exception e) {
			logger.error("Cypher exception on query", e);
			// A failure returns null, but an empty result returns an empty list.
			return null;
		}
		
		// if no results, then just return an empty list
		if (result.size() == 0) {
			result = new ArrayList<Map<String,Object>>();
		}
		
		return result;
	}

	@Override
	public List<Map<String, Object>> getEntities(String orderBy, int page, int size) {
		ArrayList<Map<String, Object>> set = new ArrayList<Map<String, Object>>();
		
		StringBuilder query = new StringBuilder();
		query.append("match (nodes:").append(dataSource).append(") return nodes");

		if (orderBy != null && !orderBy.isEmpty()) {
			// Only this order-by property is backtick-quoted; the order columns in the edge
			// queries are not.
			query.append(" order by nodes.").append(quoteCypherIdentifier(orderBy));
		}
 
		// Pages are numbered from 1; earlier pages are skipped.
		query.append(" skip ").append((page - 1) * size).append(" limit ").append(size);
		
		List<Map<String, Object>> result;
		try {
			result = DataUtils.getDM().getResults(dataConnectionName, query.toString(), 1);
		} catch (Exception e) {
			logger.error("Cypher exception on query", e);
			return set;
		}
		
		for (Map<String, Object> nodeResult : result) {
			Map<String, Object> results = convertPropertyNames(nodeResult);
			set.add(results);
		}
		
		int numEntities = set.size();
		logger.debug("Found {} {}", numEntities, (numEntities == 1) ? "entity" : "entities");
		return set;
	}
	
    /**
     * Private method to convert the database return data to the upper-case
     * property names used in this instance.
     */
    @SuppressWarnings("unchecked")
	private Map<String, Object> convertPropertyNames(Map<String, Object> node) {
        Map<String, Object> results = new HashMap<String, Object>();
        // Rows must have their node in a column named "nodes", as in the queries of
        // getEntity(String) and getEntities. A missing column gives an empty map instead of an
        // exception.
        Map<String, Object> entity = (Map<String, Object>) node.get("nodes");
        if (entity == null) {
            logger.error("node data not found");
            return results;
        }

        // set the expected properties
        Object value = null;
        // Keys come out upper-cased, and a property the node lacks is still present with a null
        // value.
        for (int prop = 0; prop < propertyNames.length; prop++) {
            value = entity.get(propertyNames[prop]);
            results.put(propertyNamesUpperCase[prop], value);
        }

        return results;
    }
    
}
