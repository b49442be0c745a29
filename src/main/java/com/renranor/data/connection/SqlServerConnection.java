/*
 * A SQL Server variant of DBConnection that sets the driver and URL, and overrides pagination with
 * SQL Server's OFFSET/FETCH syntax.
 */
package com.renranor.data.connection;

import java.sql.SQLException;

public class SqlServerConnection extends DBConnection {


	public SqlServerConnection(String host, String user, String pwd) throws SQLException {
		super(host,user,pwd);
		hds.setDriverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		hds.setJdbcUrl("jdbc:sqlserver://"+host);	
	}

	@Override 
	public String addPaginationClause(String query, int page, int size) {
		String returnStr = query;
		// The lowercase copy makes the "order by" search case-insensitive, since SQL Server only
		// accepts OFFSET/FETCH after an ORDER BY.
		int index = returnStr.toLowerCase().indexOf("order by");
		if(index > 0) {
			// The offset skips the earlier pages: page 3, size 20 gives OFFSET 40 ROWS FETCH NEXT
			// 20 ROWS ONLY, and page 1 gives OFFSET 0.
			returnStr += " OFFSET "+ String.valueOf((page - 1)*size) +" ROWS FETCH NEXT "+String.valueOf(size)+" ROWS ONLY";
		}
		else {
			// Without an order by the query is returned unpaged.
			logger.error("Sql Server Error attempting to add pagination clause without order by clause: {}", returnStr);
		}
		return returnStr;
	}
	
}
