/*
 * A filter built from one criterion of a caller-chosen type, with addCriteria for more.
 */
package com.renranor.data.filter;

import com.renranor.data.DBCriteria;

public class DataFilterSingleValue extends DBFilter {
	public DataFilterSingleValue( String dataConnectionName,String collection, String attribute, DBCriteria.Criteria type, Object val) {
		super(dataConnectionName, collection,  new DBCriteria(attribute, type, val));
	}
	
	public DataFilterSingleValue( String dataConnectionName,String collection, String attribute, DBCriteria.Criteria type, Object val,
			String[] returnAttributes) {
		super(dataConnectionName, collection,  returnAttributes, new DBCriteria(attribute, type, val));
	}
	
	/**
	 * Added criteria are and-joined with the first unless setOrClause(true) is called.
	 */
	public void addCriteria(String attribute, DBCriteria.Criteria type, Object val) {
		criterion.add(new DBCriteria(attribute, type, val));
	}
}
