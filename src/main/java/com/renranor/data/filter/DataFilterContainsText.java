/*
 * A filter with a single li criterion on one attribute, with optional return attributes.
 */
package com.renranor.data.filter;

import com.renranor.data.DBCriteria;

public class DataFilterContainsText extends DBFilter {
	/**
	 * The value is stored as given; any wildcard wrapping happens when the connection renders the
	 * criterion.
	 */
	public DataFilterContainsText( String dataConnectionName,String collection, String attribute, String val) {
		super(dataConnectionName, collection, new DBCriteria(attribute, DBCriteria.Criteria.li, val));
	}
	
	public DataFilterContainsText( String dataConnectionName,String collection, String attribute, String val,
			String[] returnAttributes) {
		super(dataConnectionName, collection,  returnAttributes, new DBCriteria(attribute, DBCriteria.Criteria.li, val));
	}
}
