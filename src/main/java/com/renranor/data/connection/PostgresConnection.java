/*
 * A PostgreSQL variant of DBConnection that sets the PostgreSQL JDBC driver and URL on the
 * inherited hds, reads rows through PostgresRowProcessor, and builds case-insensitive text
 * matches.
 */
package com.renranor.data.connection;

import com.renranor.data.DBUtils;
import com.renranor.data.PostgresRowProcessor;

import java.sql.SQLException;

import org.apache.commons.dbutils.handlers.MapListHandler;

public class PostgresConnection extends DBConnection {


	public PostgresConnection(String host, String user, String pwd) throws SQLException {
		super(host,user,pwd);
		hds.setDriverClassName("org.postgresql.Driver");
		hds.setJdbcUrl("jdbc:postgresql://"+host);
	}

	@Override
	public MapListHandler getMapListHandler() {
		return new MapListHandler(new PostgresRowProcessor());	
	}
	
	@Override
	public String buildLikeCriteria(String collection, String attributeName, Object value) {
		// ilike matches regardless of case, and wrapping the value in % on both sides makes it a
		// substring match: value "ab" becomes getValueString("%ab%").
		return DBUtils.buildCollectionAttribute(sanitizeString(collection), sanitizeString(attributeName))+" ilike "+getValueString("%"+value+"%");
	}	
}
