/*
 * Gives callers one entry point for reading and writing through named connections held by the
 * shared ConnectionManager. Read methods get a query string from a DBFilter, a DBFilterSet or the
 * connection's DBConnection builders, optionally append an order-by clause, and hand the query to
 * ConnectionManager.getResults with a page number and size. Graph methods fetch entities linked to
 * a node. For a Neo4jConnection they take a raw path; for other connections they run a filtered
 * SQL query whose rows go through DBConnection.buildSqlLinkGraphResults. Write methods borrow a
 * JDBC connection, prepare the statement built by DBConnection and report success as a boolean.
 */
package com.renranor.data;

import com.renranor.data.connection.DBConnection;
import com.renranor.data.connection.Neo4jConnection;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DBFilterSet;
import com.renranor.data.filter.DataFilterEnumerated;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataManager {
   /**
    * Page size passed, with page 1, by the calls that take no paging arguments.
    */
   private static int DEFAULT_PAGESIZE = 10000;
   private static final Logger logger = LoggerFactory.getLogger( DataManager.class );
   private static final ConnectionManager cm = ConnectionManager.INSTANCE;

   /**
    * Checks the name the same way ConnectionManager parses it, upper-cased against the
    * DatabaseType constants. dbType must not be null, because only IllegalArgumentException is
    * caught.
    */
   public static boolean validConnectionType( String dbType ) {
      try {
         DBConnection.DatabaseType.valueOf( dbType.toUpperCase() );
         return true;
      } catch ( IllegalArgumentException e ) {
         return false;
      }
   }
   
   public void addDataConnection( String dataConnectionName, String type, String host, String user, String pwd, boolean isDefault ) {
      cm.addDataConnection( dataConnectionName, type, host, user, pwd, isDefault );
   }
   
	public List<Map<String, Object>> getResults( String dataConnectionName, DBFilter filter) {
	   String query = filter.buildSelectStatement();
	   return cm.getResults( dataConnectionName, query, filter.getReturnAttributes(), 1, DEFAULT_PAGESIZE );
	}
	

	public List<Map<String, Object>> getUniqueResults( String dataConnectionName, String collection, String[] attributes, String orderBy ) {
		DBConnection conn = cm.getConnectionInfo( dataConnectionName );
		String query = conn.buildSelectDistinct( collection, attributes, "", orderBy );
		return cm.getResults( dataConnectionName, query, attributes, 1, DEFAULT_PAGESIZE );
	}
	
	public List<Map<String, Object>> getUniqueResults( String dataConnectionName, DBFilter filter, String orderBy ) {
		String query = filter.buildSelectDistinctStatement( orderBy );
		return cm.getResults( dataConnectionName, query, filter.getReturnAttributes(), 1, DEFAULT_PAGESIZE );
	}
	
	public Map<String, Object> getSingleResult( String dataConnectionName, DBFilter filter ) {
		String query = filter.buildSelectStatement();
		// A page size of 1 requests only the first row; an empty result gives null.
		List<Map<String, Object>> res = cm.getResults( dataConnectionName, query, filter.getReturnAttributes(), 1, 1 );
		if ( res != null && res.size() > 0 ) {
			return res.get( 0 );
		}
		return null;
	}
	
	public Map<String, Object> getSingleResult( String dataConnectionName, String collection, String[] attributes, String orderBy ) {
		String query = cm.getConnectionInfo( dataConnectionName ).buildSelect( collection, attributes, "" );
		// Unlike the paged getResults overloads, the order-by clause is appended only when orderBy
		// is non-empty.
		if ( !StringUtils.isEmpty(  orderBy ) ) {
			query += cm.getConnectionInfo( dataConnectionName ).getOrderByClause( collection, orderBy );
		}
		List<Map<String, Object>> res = cm.getResults( dataConnectionName, query, attributes, 1, 1 );
		if ( res != null && res.size() > 0 ) {
			return res.get( 0 );
		}
		return null;
	}
	
	public List<Map<String, Object>> getResults( DBFilterSet filters, String[] attributes, String orderBy, int page, int size ) {
		// The filter set runs its own queries, so no connection name is taken here.
		return filters.getResults( attributes, orderBy, page, size );
	}
	
	public List<Map<String, Object>> getResults( String dataConnectionName, DBFilter filter, String orderBy, int page, int size ) {
		DBConnection conn = cm.getConnectionInfo( dataConnectionName );
		String query = filter.buildSelectStatement();
		// The order-by clause always follows the filter's select, and ConnectionManager adds
		// pagination to this combined query.
		query += conn.getOrderByClause( filter.getCollection(), orderBy );
		
		return cm.getResults( dataConnectionName, query, filter.getReturnAttributes(), page, size );
	}
	
	public List<Map<String, Object>> getResults( String dataConnectionName, String collection, String[] attributes, 
			String orderBy, int page, int size ) {
		DBConnection conn = cm.getConnectionInfo( dataConnectionName );
		String query = conn.buildSelect( collection, attributes, "" );
		query += conn.getOrderByClause( collection, orderBy );	
		return cm.getResults( dataConnectionName, query, attributes, page, size );			
	}
	

	public List<Map<String, Object>> getResultCounts( DBFilterSet filters ) {
		return filters.getResultCounts();
	}
	
	public List<Map<String, Object>> getResultCounts( DBFilter filter ) {
		// The connection and its name come from the filter itself, not from a parameter.
		String query = filter.getConnection().buildCountRequest( filter.getCollection(), filter.buildCriteria() );
		return cm.getResults( filter.getDataConnectionName(), query, filter.getReturnAttributes(), 1, DEFAULT_PAGESIZE );		
	}
	
	public List<Map<String, Object>> getResultCounts( String dataConnectionName, String collection ) {
		String query = cm.getConnectionInfo( dataConnectionName ).buildCountRequest( collection );
		// No attributes are passed, so cleaning gets null for them.
		return cm.getResults( dataConnectionName, query, null, 1, DEFAULT_PAGESIZE );
	}
	
	public List<Map<String, Object>> getDownstreamEntities( String dataConnectionName, GraphNodeInfo src, 
			String entityId, GraphEdgeInfo edge, String targetCollection ) {
		// The source node's per-type cap serves as the page size, limiting the rows returned for
		// one traversal step.
		int pageSize = src.getMaxPerNodePerType();
		DBConnection conn = cm.getConnectionInfo( dataConnectionName );
		DBFilter filter = conn.getDownstreamFilter( dataConnectionName, src, entityId, edge, targetCollection );
		List<Map<String, Object>> resultList = null;
		// Neo4j connections get a query built by Neo4jConnection and raw, uncleaned results. Other
		// types run the filter as a paged select ordered by the edge's order column, then pass the
		// rows as the second argument of buildSqlLinkGraphResults, with null as the first.
		if ( conn instanceof Neo4jConnection ) {
			Neo4jConnection neo = ( Neo4jConnection ) conn;
			String query = neo.buildDownstreamSelect( filter, targetCollection, edge.getJoinCol(), edge.getOrderByCol() );
			resultList = cm.getRawResults( dataConnectionName, query, null, 1, pageSize );
		} else {
			resultList = getResults( dataConnectionName, filter, edge.getOrderByCol(), 1, pageSize );
			resultList = DBConnection.buildSqlLinkGraphResults( null, resultList );
		}
		return resultList;
		
	}
	
	public List<Map<String, Object>> getUpstreamEntities( String dataConnectionName, GraphNodeInfo src, String entityId, 
			GraphEdgeInfo edge, GraphNodeInfo target ) {
		DBConnection conn = cm.getConnectionInfo( dataConnectionName );
		DBFilter filter = conn.getUpstreamFilter( dataConnectionName, src, entityId, edge, target );		
		// Neo4j queries return raw maps capped at the source's per-type limit; other connections
		// take the two-query SQL path below.
		if ( conn instanceof Neo4jConnection ) {
			Neo4jConnection neo = (Neo4jConnection) conn;
			String query = neo.buildUpstreamSelect( filter, src, edge, target );
			return cm.getRawResults( dataConnectionName, query, null, 1, src.getMaxPerNodePerType() );		
		}
		return getSqlUpstreamEntities( dataConnectionName, filter, src, edge );
		
	}
	
	/**
	 * Runs two queries: first the distinct edge rows selected by edgeFilter, then the source nodes
	 * whose id column matches the join values found in those rows. buildSqlLinkGraphResults
	 * combines both lists.
	 */
	private List<Map<String, Object>> getSqlUpstreamEntities( String dataConnectionName, DBFilter edgeFilter, GraphNodeInfo src, GraphEdgeInfo edge ) {
		// From the upstreamEdges, get the JoinCol values
		String linkQuery = edgeFilter.buildSelectDistinctStatement( edge.getUpstreamOrderByCol() );
		// Page size 0 skips the pagination clause, so every matching edge row is read.
		List<Map<String, Object>> edgeList = cm.getResults( dataConnectionName, linkQuery, null, 1, 0 );
		
		// An empty edge list is returned as it came back.
		if (edgeList == null || edgeList.size() == 0){
			return edgeList;
		}
		
		List<String> vals = new ArrayList<String>();
		for ( Map<String, Object> element : edgeList ) {
			// Join values are collected as strings, and null ones are skipped: rows with join
			// values 7, null and 9 give ["7", "9"].
			Object attribute = element.get( edge.getJoinCol() );
			if ( attribute != null ) {
				String joinId = attribute.toString();
				vals.add( joinId );
			}
		}
		// No join value means no upstream nodes
		if ( vals.isEmpty() ) {
			return new ArrayList<Map<String, Object>>();
		}
		// Data filter on the vals ids
		DBFilter nodeFilter = new DataFilterEnumerated( dataConnectionName, src.getCollection(), src.getIdCol(), vals.toArray() );
		// Use the above data filter to get results.
		String nodeQuery = nodeFilter.buildSelectDistinctStatement( src.getIdCol() );
		// Only this second query is capped, at the source's per-node-per-type limit.
		List<Map<String, Object>> nodeList = cm.getResults( dataConnectionName, nodeQuery, null, 1, src.getMaxPerNodePerType() );	
		// Build sql link graph
		return DBConnection.buildSqlLinkGraphResults( edgeList, nodeList );
	}
	
	//Attributes is list of attributes corresponding to values		
	public boolean insert( String dataConnectionName, String collection, String[] attributes, Object[] values ) {
		String stmt = null;
		// try-with-resources closes the borrowed connection after the update or a failure.
		try ( Connection conn = cm.getActiveConnection(dataConnectionName); ) {
			stmt = cm.getConnectionInfo( dataConnectionName ).buildInsertStatement( collection, attributes, values );
			PreparedStatement statement = conn.prepareStatement( stmt );
			int index = 1;
			// Values are bound to parameters 1..n in array order, so the built statement must have
			// one marker per value, in that order. Strings lose any < and > before binding, so
			// "<b>" is stored as "b".
			for ( Object val : values ) {
				if (val instanceof String) {
					val = DBUtils.sanitizeFieldForXSS((String) val);
				}
				statement.setObject( index++, val );
			}
			logger.debug( "SQL inserting [{}]", stmt );
			statement.executeUpdate();
		} catch ( SQLException e ) {
			logger.error( "Data Exception excuting insert: {} : {}", stmt, e.getMessage() );
			// SQL failures are logged and reported as false instead of thrown.
			return false;
		}
		return true;
	}
	
	public boolean delete( String dataConnectionName, String collection, String attribute, Object[] values ) throws SQLException {
		String stmt = null;
		try ( Connection conn = cm.getActiveConnection(dataConnectionName); ) {
			stmt = cm.getConnectionInfo( dataConnectionName ).buildDeleteStatement( collection, attribute, values );
			// No parameters are bound: values go only to buildDeleteStatement, and the statement
			// runs as built. The declared SQLException is caught below, so failures come back as
			// false.
			PreparedStatement statement = conn.prepareStatement( stmt );
			logger.debug( "SQL deleting [{}]", stmt );
			statement.executeUpdate();
		} catch ( SQLException e ) {
			logger.error( "Data Exception excuting delete: {} : {}", stmt, e.getMessage() );
			return false;
		}
		return true;
	}	
	
	// Assume ids correspond to instances in values
	public boolean update( String dataConnectionName, String collection, String idAttribute, String[] ids, String[] attributes, Object[] values ) {
		String stmt = null;
		try ( Connection conn = cm.getActiveConnection(dataConnectionName);) {
			// As with delete, values and ids reach only the builder, and nothing is bound before
			// executing.
			stmt = cm.getConnectionInfo( dataConnectionName ).buildUpdateStatement( collection, attributes, values, idAttribute, ids );
			PreparedStatement statement = conn.prepareStatement( stmt );
			logger.debug( "SQL updating [{}]", stmt );
			statement.executeUpdate();
		} catch ( SQLException e ) {
			logger.error( "Data Exception excuting update: {} : {}", stmt, e.getMessage() );
			return false;
		}
		return true;
	}	
}
