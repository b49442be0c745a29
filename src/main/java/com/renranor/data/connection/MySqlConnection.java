package com.renranor.data.connection;

import java.sql.SQLException;

public class MySqlConnection extends DBConnection
{
    public MySqlConnection(String host, String user, String pwd) throws SQLException
    {
        super(host, user, pwd);
        hds.setDriverClassName("com.mysql.jdbc.Driver");
        hds.setJdbcUrl("jdbc:mysql://" + host);
    }
    
    @Override
    protected Object[] sanitizeValues(Object... values)
    {
        // Copies the values, doubling each backslash in strings, then lets the base pass double
        // quotes and remove semicolons; nulls and non-strings are copied as is, and the input
        // array is left unchanged.
        Object[] escaped = new Object[values.length];
        for(int i = 0; i < values.length; i++)
        {
            if(values[i] instanceof String)
                escaped[i] = ((String)values[i]).replace("\\", "\\\\");
            else
                escaped[i] = values[i];
        }
        
        return super.sanitizeValues(escaped);
    }
}
