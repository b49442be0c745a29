package com.renranor.data.connection;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DB2Connection extends DBConnection
{
    
    public DB2Connection(String host, String user, String pwd) throws SQLException
    {
        super(host, user, pwd);
        // hds exists only after super() returns, so the driver class and URL are set here and not
        // in the base class.
        hds.setDriverClassName("com.ibm.db2.jcc.DB2Driver");
        hds.setJdbcUrl("jdbc:db2://" + host);
    }
    
    @Override
    public List<Map<String, Object>> cleanResults(List<Map<String, Object>> results, String[] attr)
    {
        // Keys matching a requested attribute take its spelling, and all other keys become
        // lowercase.
        return updateAttributeNames(results, attr);
    }
    
}
