/*
 * A filter that bounds one attribute with string values, adding ge for min and le for max. The two
 * are and-joined.
 */
package com.renranor.data.filter;

import com.renranor.data.DBCriteria;

public class DataFilterDateRange extends DBFilter {
	public DataFilterDateRange( String dataConnectionName, String collection, String attribute, String min, String max) {
		super(dataConnectionName,collection);
		buildCriteria(attribute, min, max);
	}

	public DataFilterDateRange( String dataConnectionName, String collection, String attribute, String min, String max,
			String[] returnAttributes) {
		super(dataConnectionName,collection, returnAttributes);
		buildCriteria(attribute, min, max);
	}
	
	/**
	 * A null bound adds no criterion: min only gives just ge, and both null leave the filter
	 * empty, so buildCriteria returns "".
	 */
	private void buildCriteria(String attribute, String min, String max) {
		if(min != null) 
			criterion.add(new DBCriteria(attribute, DBCriteria.Criteria.ge, min));
		if(max != null)
			criterion.add(new DBCriteria(attribute, DBCriteria.Criteria.le, max));

	}
	
	
}
