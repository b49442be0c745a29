/*
 * A filter over a hierarchy of attributes, matching rows where any listed level holds one of its
 * chosen values.
 */
package com.renranor.data.filter;

import com.renranor.data.DBCriteria;

import java.util.List;
import java.util.Map;

public class DataFilterEnumeratedTree extends DBFilter {
	
	public DataFilterEnumeratedTree( String dataConnectionName, String collection, List<String> attributes, Map<Integer, List<Object>> valMap) {
		super(dataConnectionName, collection);
		buildCriteria(attributes, valMap);
	}
	public DataFilterEnumeratedTree( String dataConnectionName, String collection, List<String> attributes, Map<Integer, List<Object>> valMap,
			String[] returnAttributes) {
		super(dataConnectionName, collection,  returnAttributes);
		buildCriteria(attributes, valMap);
	}
	
	private void buildCriteria(List<String> attributes, Map<Integer, List<Object>> valMap) {
		// Or-join, so a row matches if any level's in-list matches.
		setOrClause(true);
		// Level i pairs attributes.get(i) with valMap key i. Levels with no entry are skipped:
		// attributes [a, b] with {1:[x]} yield only b in (x).
		for(int level=0; level<attributes.size(); level++) {
			List<Object> vals = valMap.get(level);
			if(vals!=null)
				criterion.add(new DBCriteria(attributes.get(level), DBCriteria.Criteria.in,vals.toArray()));
		}
	}
}
