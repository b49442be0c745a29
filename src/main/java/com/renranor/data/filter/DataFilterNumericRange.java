/*
 * A filter bounding one numeric attribute, adding ge for a non-null min and le for a non-null max,
 * and-joined.
 */
package com.renranor.data.filter;

import com.renranor.data.DBCriteria;

public class DataFilterNumericRange extends DBFilter {
	
	
	public DataFilterNumericRange( String dataConnectionName, String collection, String attribute, Number min, Number max) {
		super(dataConnectionName,collection);
		buildCriteria(attribute, min, max) ;
	}

	public DataFilterNumericRange( String dataConnectionName, String collection, String attribute, Number min, Number max,
			String[] returnAttributes) {
		super(dataConnectionName,collection, returnAttributes);
		buildCriteria(attribute, min, max) ;
	}
	
	/**
	 * With both bounds null no criterion is added, and the filter's clause is empty.
	 */
	private void buildCriteria(String attribute, Number min, Number max) {
		if(min != null) 
			criterion.add(new DBCriteria(attribute, DBCriteria.Criteria.ge, min));
		if(max != null)
			criterion.add(new DBCriteria(attribute, DBCriteria.Criteria.le, max));
	}
}
