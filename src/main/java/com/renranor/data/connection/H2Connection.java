/*
 * Points the inherited Hikari pool at H2 by appending host directly after jdbc:h2:, and renames
 * result keys through updateAttributeNames.
 */
package com.renranor.data.connection;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class H2Connection extends DBConnection
{
    
    public H2Connection(String host, String user, String pwd) throws SQLException
    {
        super(host, user, pwd);
        hds.setDriverClassName("org.h2.Driver");
        hds.setJdbcUrl("jdbc:h2:" + host);
    }
    
    @Override
    public List<Map<String, Object>> cleanResults(List<Map<String, Object>> results, String[] attr)
    {
        return updateAttributeNames(results, attr);
    }
}
