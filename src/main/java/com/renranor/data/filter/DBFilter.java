/*
 * A query filter over one collection on a named connection, holding a list of DBCriteria and an
 * optional list of columns to return. buildCriteria asks each criterion to render itself against
 * the current connection and joins the non-empty results with and, or with or after
 * setOrClause(true). The select builders hand that clause, the collection and any return
 * attributes to the connection's buildSelect or buildSelectDistinct. Subclasses fill criterion in
 * their constructors.
 */
package com.renranor.data.filter;

import com.renranor.data.ConnectionManager;
import com.renranor.data.DBCriteria;
import com.renranor.data.connection.DBConnection;

import java.util.ArrayList;
import java.util.List;

public class DBFilter {
	// Note the actual connection is stored in the connectionManager so when initialized the connection does not need to be reloaded
	private ConnectionManager cm = ConnectionManager.INSTANCE;
	// The connection name is used to look up the actual connection in the connection manager
	private String dataConnectionName;
	private String dataCollection;
	/**
	 * Protected so subclasses can add criteria after calling a super constructor.
	 */
	protected List<DBCriteria> criterion = new ArrayList<DBCriteria>();
	/**
	 * Null means no column list is passed, so the connection's attribute-less buildSelect is used.
	 */
	private String[] returnAttributes=null;
	
	//The following is only needed for Filter Sets
	private String joinAttribute = null;
	
	private boolean isOrClause = false;

	
	@SuppressWarnings("unused")
	private DBFilter() {
		
	}

	public DBFilter( String dcName, String collection, DBCriteria... dbc) {
		dataConnectionName = dcName;
		this.dataCollection = collection;
		for(DBCriteria cr :  dbc)
			criterion.add(cr);
	}
	
	public DBFilter( String dcName, String collection, String[] returnAttributes, DBCriteria... dbc) {
		dataConnectionName = dcName;
		this.dataCollection = collection;
		setReturnAttributes(returnAttributes);
		for(DBCriteria cr :  dbc)
			criterion.add(cr);
	}

	public void setOrClause(boolean flag) {
		this.isOrClause = flag;
	}
	
	public ConnectionManager getConnectionManager() {
		return cm;
	}
	public DBConnection getConnection() { // pulls from the cm rather then store it so if the connection is set later it still works.
		return cm.getConnectionInfo(dataConnectionName);
	}

	public String getDataConnectionName() {
		return dataConnectionName;
	}

	public String getCollection() {
		return dataCollection;
	}
	
	public void setReturnAttributes(String[] attributes) {
		if(attributes == null)
			returnAttributes = null;
		else {
			// Duplicates are dropped and first-seen order kept: {"a","b","a"} becomes {"a","b"}.
			List<String> na = new ArrayList<String>();
			for(String s: attributes )
				if(!na.contains(s))
					na.add(s);
			returnAttributes = na.toArray(new String[0]);
		}
	}
	
	public String[] getReturnAttributes() {
		return returnAttributes;
	}
	
	public void setJoinAttribute(String attribute) {
		joinAttribute = attribute;
	}
	
	public String getJoinAttribute() {
		return joinAttribute;
	}
	
	public String buildSelectStatement() {
		if(returnAttributes==null)
			return getConnection().buildSelect(dataCollection, buildCriteria());
		else
			return getConnection().buildSelect(dataCollection, returnAttributes, buildCriteria());
	}
	
	public String buildSelectDistinctStatement(String orderBy) {
		if(returnAttributes==null)
			return getConnection().buildSelectDistinct(dataCollection, buildCriteria(), orderBy);
		else
			return getConnection().buildSelectDistinct(dataCollection, returnAttributes, buildCriteria(), orderBy);
	}
	
	public String buildCriteria() {
		boolean first = true;
		String clauseJoinStr = " and ";
		if(isOrClause)
			clauseJoinStr = " or ";
		StringBuilder sb = new StringBuilder();
		// Parentheses keep an or-group together when another clause is appended to it with " and
		// ".
		if(isOrClause && criterion.size() > 1)
			sb.append("(");
		
		DBConnection dc = getConnection();
		for(DBCriteria cr :   criterion) {
			// A criterion that renders as an empty string is skipped, so it adds no stray joiner.
			if(!"".equals(cr.build(dc, dataCollection))) {
				if(first)
					first = false;
				else
					sb.append(clauseJoinStr);
				
				sb.append(cr.build(dc, dataCollection));
			}
		}

		if(isOrClause && criterion.size() > 1)
			sb.append(")");
		
		// With no non-empty clause the result is "", which also drops any lone parentheses opened
		// above.
		return first ? "" : sb.toString();
	}
}
