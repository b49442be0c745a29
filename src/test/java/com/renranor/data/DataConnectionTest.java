/*
 * Drives the DataManager from DataUtils.getDM() against the "sample" H2 connection and a second
 * in-memory H2 connection. The tests cover paged listing, counts, distinct values, insert, update
 * and delete, and a filter set joined across the two connections. The last test calls the Oracle,
 * SQL Server and MySQL connection classes directly and checks only the SQL text they build, so no
 * server is contacted.
 */
package com.renranor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renranor.aardvark.DataUtils;
import com.renranor.data.connection.MySqlConnection;
import com.renranor.data.connection.OracleConnection;
import com.renranor.data.connection.SqlServerConnection;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DBFilterSet;
import com.renranor.data.filter.DataFilterEnumeratedTree;
import com.renranor.data.filter.DataFilterSingleValue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The data layer on the sample's H2 database, through DataUtils.getDM() as the program joins it,
 * and the SQL that the connections without a server here build.
 */
public class DataConnectionTest {

	/**
	 * Count queries give one row whose "totalcount" column holds the number; casting to Number
	 * keeps the test independent of its exact numeric type.
	 */
	private static Number count(List<Map<String, Object>> counts) {
		return (Number) counts.get(0).get("totalcount");
	}

	@Test
	void listCountDistinctInsertUpdateDelete() throws Exception {
		DataManager dm = DataUtils.getDM();
		try (Connection c = ConnectionManager.INSTANCE.getActiveConnection("sample")) {
			// The table is made over a raw connection taken from the manager, and
			// try-with-resources closes that connection before the data manager is used.
			c.createStatement().execute("create table plants(id int, plantName varchar(32))");
		}
		// Page 1 of size 2 ordered by id, so index 1 holds the second site by id.
		List<Map<String, Object>> sites = dm.getResults("sample", "sites", new String[] { "id", "name" }, "id", 1, 2);
		assertEquals(2, sites.size());
		assertEquals("Bravo Depot", sites.get(1).get("name"));
		assertEquals(4, count(dm.getResultCounts("sample", "sites")).intValue());
		assertEquals(2, dm.getUniqueResults("sample", "sites", new String[] { "region" }, "region").size());

		for (int i = 1; i <= 3; i++) {
			assertTrue(dm.insert("sample", "plants", new String[] { "id", "plantName" }, new Object[] { i, "P" + i }));
		}
		// The filter id < 3 over the rows 1, 2 and 3 keeps ids 1 and 2, so the first row by id is
		// P1 and the count below is 2.
		DBFilterSet set = new DBFilterSet("plants", new DataFilterSingleValue("sample", "plants", "id", DBCriteria.Criteria.lt, 3));
		List<Map<String, Object>> rows = dm.getResults(set, new String[] { "id", "plantName" }, "id", 1, 10);
		assertEquals("P1", rows.get(0).get("plantName"));
		assertEquals(2, count(dm.getResultCounts(set)).intValue());

		// Rows whose id is 1 or 2 get plantName set to Renamed; the ids are passed as strings
		// against an int column.
		assertTrue(dm.update("sample", "plants", "id", new String[] { "1", "2" }, new String[] { "plantName" }, new Object[] { "Renamed" }));
		rows = dm.getResults(set, new String[] { "id", "plantName" }, "id", 1, 10);
		assertEquals("Renamed", rows.get(0).get("plantName"));
		assertEquals("Renamed", rows.get(1).get("plantName"));

		// Deleting ids 1 and 2 leaves only row 3, hence the count of 1.
		assertTrue(dm.delete("sample", "plants", "id", new Object[] { "1", "2" }));
		assertEquals(1, count(dm.getResultCounts("sample", "plants")).intValue());
	}

	@Test
	void filterSetOverTwoConnections() throws Exception {
		DataManager dm = DataUtils.getDM();
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection
		// closes, so the table made below survives.
		dm.addDataConnection("other", "h2", "mem:other;DB_CLOSE_DELAY=-1", "sa", "", false);
		try (Connection c = ConnectionManager.INSTANCE.getActiveConnection("other")) {
			c.createStatement().execute("create table tags(id int, name varchar(32), site_id int); insert into tags values (1, 'x', 3)");
		}
		// The tag filter yields site_id values; the sites filter joins on its id attribute, so the
		// set keeps sites whose id appears among those values, here only site 3.
		DBFilter tags = new DataFilterSingleValue("other", "tags", "name", DBCriteria.Criteria.eq, "x", new String[] { "site_id" });
		DBFilter sites = new DataFilterSingleValue("sample", "sites", "id", DBCriteria.Criteria.gt, 0);
		sites.setJoinAttribute("id");
		List<Map<String, Object>> rows = dm.getResults(new DBFilterSet("sites", tags, sites), new String[] { "id", "name" }, "id", 1, 10);
		assertEquals(1, rows.size());
		assertEquals("Charlie Yard", rows.get(0).get("name"));
		// an or-filter whose criteria are all empty adds no clause
		assertEquals("", new DataFilterEnumeratedTree("sample", "sites", List.of("region", "category"), Map.of(0, List.of(), 1, List.of())).buildCriteria());
	}

	@Test
	void sqlOfConnectionsWithoutAServer() throws Exception {
		// Page 3 of size 10 skips 20 rows, giving the ROWNUM window 21 to 30.
		assertEquals("select * from (select tab.*, ROWNUM rnum from (select * from t) tab) where rnum between 21 and 30",
				new OracleConnection("h:1521/x", "u", "p").addPaginationClause("select * from t", 3, 10));
		SqlServerConnection sql = new SqlServerConnection("h:1433", "u", "p");
		assertEquals("select * from t order by a OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY",
				sql.addPaginationClause("select * from t order by a", 3, 10));
		// Without an ORDER BY the query comes back unpaged, since OFFSET and FETCH need one in SQL
		// Server.
		assertEquals("select * from t", sql.addPaginationClause("select * from t", 3, 10));
		// The backslash in x\y is doubled in the literal; the Java source escapes each of the two.
		assertEquals("t.a = 'x\\\\y'", new MySqlConnection("h:3306/x", "u", "p").buildEqualCriteria("t", "a", "x\\y"));
	}
}
