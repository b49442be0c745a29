package com.renranor.data.filter;

import com.renranor.data.DBCriteria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

// A filter Set allows for pulling data from multiple database connections
public class DBFilterSet {
	private String primaryCollectionName;
	/**
	 * Insertion order matters: connections are queried in the order their first filter was added,
	 * and the last one gives the final result.
	 */
	private Map<String, List<DBFilter>> filters = new LinkedHashMap<String, List<DBFilter>>(); // set of filters assigned based on DataConnectionName
	
	@SuppressWarnings("unused")
	private DBFilterSet() {}
	
	public DBFilterSet(String pcn) {
		primaryCollectionName = pcn;
	}
	
	public DBFilterSet(String pcn, DBFilter... dbf) {
		primaryCollectionName = pcn;
		for(DBFilter filter : dbf)
			addFilter(filter);
	}
	
	public void addFilter(DBFilter filter) {
		List<DBFilter> fl = null;
		// Filters sharing a connection name are grouped so their criteria are anded into one
		// query.
		if(filters.containsKey(filter.getDataConnectionName()))
			fl = filters.get(filter.getDataConnectionName());
		else
			fl = new ArrayList<DBFilter>();
		fl.add(filter);
		filters.put(filter.getDataConnectionName(), fl);
	}
	
	// Returns the row count from the last connection, restricted by the results of the previous connections
	public List<Map<String, Object>> getResultCounts() {
		List<Map<String, Object>> rs = null;
		int count = 0;
		for(List<DBFilter> fl: filters.values()) {
			count++;
			// Only the first filter of a group supplies collection, return attributes and join
			// attribute; the others add criteria only.
			DBFilter filter = fl.get(0);
			String query=null;
			// Every connection but the last runs a select whose rows feed the next query; only the
			// last runs the count.
			if(count < filters.size()) {
				String[] attributes = filter.getReturnAttributes();
				if(attributes==null || attributes.length==0)
					query = filter.getConnection().buildSelect(filter.getCollection(), buildCriteria(fl));
				else
					query = filter.getConnection().buildSelect(filter.getCollection(),attributes, buildCriteria(fl));
			}
			else {
				query = filter.getConnection().buildCountRequest(filter.getCollection(), buildCriteria(fl));
			}			
			query = appendResultSet(query, filter, rs);
			// Page 1 with size 0 is passed for the intermediate and count queries.
			rs = filter.getConnectionManager().getResults(filter.getDataConnectionName(), query, filter.getReturnAttributes(), 1, 0 );
		}
		return rs;
	}

	// Builds cumulative queries adding the result set from each previous connection query to the next
	// Returns join filtered query results from the last connection (outermost requests from primary connection)
	public List<Map<String, Object>> getResults(String[] returnAttributes, String orderBy,  int page, int size ) {
		List<Map<String, Object>> rs = null;
		int count = 0;
		for(List<DBFilter> fl: filters.values()) {
			count++;
			DBFilter filter = fl.get(0);
			String query=null;
			// Only the last query selects the caller's attributes; the earlier ones select their own, the join values.
			String[] attributes = count == filters.size() ? returnAttributes : filter.getReturnAttributes();
			if(attributes==null || attributes.length==0)
				query = filter.getConnection().buildSelect(filter.getCollection(),  buildCriteria(fl));
			else
				query = filter.getConnection().buildSelect(filter.getCollection(),attributes,  buildCriteria(fl));
			query = appendResultSet(query, filter, rs);
			// Order by and the caller's paging apply only to the last query; earlier ones are
			// passed page 1 and size 0.
			if(count == filters.size()) {
				query += filter.getConnection().getOrderByClause(primaryCollectionName,orderBy);
				rs = filter.getConnectionManager().getResults(filter.getDataConnectionName(), query, returnAttributes, page, size );
			}
			else
				rs = filter.getConnectionManager().getResults(filter.getDataConnectionName(), query, filter.getReturnAttributes(), 1, 0 );
		}
		return rs;
	}
	
	private String appendResultSet(String query, DBFilter filter, List<Map<String,Object>> rs) {
		// The first connection has no prior rows, so its query is left unchanged.
		if(rs != null) {
			List<Object> vals = new ArrayList<Object>();
			for(Map<String, Object> r : rs) {
				// Every column value of every prior row goes into the in list, so earlier filters
				// should return only the join column.
				for(Object o: r.values()) {
					vals.add(o);
				}
			}
			DBCriteria cr = new DBCriteria(filter.getJoinAttribute(), DBCriteria.Criteria.in, vals.toArray());
			// Appends with " and " even when the criteria were empty, so the query must already
			// end in a where clause.
			query += " and "+cr.build(filter.getConnection(), filter.getCollection());
		}
		return query;
	}
	
	private String buildCriteria(List<DBFilter> fl) {
		boolean first = true;
		String result="";
		for(DBFilter filter: fl) {
			String clause = filter.buildCriteria();
			if(!StringUtils.isEmpty(clause)) {
				if(first)
					first = false;
				else
					result +=" and ";
				result +=clause;
			}
		}
		return result;
	}
	
	public String getPrimaryCollectionName() {
		return primaryCollectionName;
	}
	
	public Map<String, List<DBFilter>> getFilters() {
		return filters;
	}
}
