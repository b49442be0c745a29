/*
 * Points the inherited Hikari pool at Oracle with a thin-driver URL and replaces limit/offset
 * pagination with a ROWNUM-numbered wrapping query.
 */
package com.renranor.data.connection;

import java.sql.SQLException;

public class OracleConnection extends DBConnection
{
	
	public OracleConnection(String host, String user, String pwd) throws SQLException
    {
        super(host, user, pwd);
        hds.setDriverClassName("oracle.jdbc.driver.OracleDriver");
        hds.setJdbcUrl("jdbc:oracle:thin:@" + host);
    }
	
	@Override
	public String addPaginationClause(String query, int page, int size)
	{
		// Numbers the wrapped rows from 1 and keeps an inclusive window: page 3 with size 10 gives
		// rnum between 21 and 30. Each row carries the extra rnum column.
		query = "select * from (select tab.*, ROWNUM rnum from (" + query + ") tab) where rnum between "
				+ String.valueOf((page - 1) * size + 1) + " and " + String.valueOf(page * size);
		return query;
	}
}
