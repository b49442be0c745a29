package com.renranor.data;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.postgresql.util.PGobject;

/**
 * Turns PostgreSQL's own column values into plain ones while the result set is open: a PGobject
 * (json, jsonb, inet, interval ...) into its string value, an array into a List.
 */
public class PostgresRowProcessor extends BasicRowProcessor {

	@Override
	public Map<String, Object> toMap(ResultSet rs) throws SQLException {
		// The driver values must be converted here, while the result set is still open.
		Map<String, Object> row = super.toMap(rs);
		// Only values are replaced through the entries and the map's structure never changes, so
		// changing it during iteration is allowed.
		for (Map.Entry<String, Object> e : row.entrySet()) {
			Object val = e.getValue();
			if (val instanceof PGobject) {
				e.setValue(((PGobject) val).getValue());
			} else if (val instanceof Array) {
				// The copy gives a modifiable list that does not depend on the driver's array.
				e.setValue(new ArrayList<Object>(Arrays.asList((Object[]) ((Array) val).getArray())));
			}
		}
		return row;
	}
}
