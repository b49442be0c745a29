/*
 * A filter keeping rows whose attribute is in the given values.
 */
package com.renranor.data.filter;

import com.renranor.data.DBCriteria;

public class DataFilterEnumerated extends DBFilter {
	public DataFilterEnumerated( String dataConnectionName, String collection, String attribute, Object[] vals) {
		super(dataConnectionName,collection, new DBCriteria(attribute, DBCriteria.Criteria.in, vals));
	}

}
