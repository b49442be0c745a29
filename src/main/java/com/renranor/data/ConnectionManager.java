/*
 * Keeps a process-wide registry that maps connection names to DBConnection objects, each created
 * for its database type, plus the name of at most one default. Connections must be registered with
 * addDataConnection before any query. getActiveConnection then borrows a JDBC connection from the
 * named entry's HikariDataSource, or from the default entry when the name is unknown. getResults
 * and getRawResults run a query on that connection, let the registered DBConnection add a
 * pagination clause and turn rows into maps. They differ only in whether those rows are then
 * cleaned by the DBConnection against the requested attributes. The registry and default are
 * static fields, so all callers share them.
 */
package com.renranor.data;

import com.renranor.data.connection.DB2Connection;
import com.renranor.data.connection.DBConnection;
import com.renranor.data.connection.H2Connection;
import com.renranor.data.connection.MySqlConnection;
import com.renranor.data.connection.Neo4jConnection;
import com.renranor.data.connection.OracleConnection;
import com.renranor.data.connection.PostgresConnection;
import com.renranor.data.connection.SqlServerConnection;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapListHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class used to centralize the logic of dataConnection management.
 *
 */
public final class ConnectionManager {
    /**
     * Sole instance, since the constructor is private; the state it works on is held in static
     * fields.
     */
    public static final ConnectionManager INSTANCE = new ConnectionManager();

    private static final Logger logger = LoggerFactory.getLogger(DataManager.class);

    /**
     * Registered connections by unique name; adding the same name again replaces the earlier
     * entry. It is a plain HashMap with no locking.
     */
    private static final HashMap<String, DBConnection> connectionMap = new HashMap<>();
    /**
     * Name of the default connection, set at most once by addDataConnection; getActiveConnection
     * falls back to it for unknown names.
     */
    private static String defaultConnection = null;

    private ConnectionManager() {
    }

    public void addDataConnection(String uniqueName, String type, String host, String user, String pwd,
            boolean isDefault) {
        try {
            // valueOf is case-sensitive, so the name is upper-cased first: "mysql" becomes MYSQL.
            // A name matching no constant throws IllegalArgumentException here, before the switch.
            DBConnection.DatabaseType databaseType = DBConnection.DatabaseType.valueOf(type.toUpperCase());
            switch (databaseType) {
                case ORACLE:
                    connectionMap.put(uniqueName, new OracleConnection(host, user, pwd));
                    break;
                case MS_SQL_SERVER:
                    connectionMap.put(uniqueName, new SqlServerConnection(host, user, pwd));
                    break;
                case DB2:
                    connectionMap.put(uniqueName, new DB2Connection(host, user, pwd));
                    break;
                case H2:
                    connectionMap.put(uniqueName, new H2Connection(host, user, pwd));
                    break;
                case MYSQL:
                    connectionMap.put(uniqueName, new MySqlConnection(host, user, pwd));
                    break;
                case POSTGRESQL:
                    connectionMap.put(uniqueName, new PostgresConnection(host, user, pwd));
                    break;
                case NEO4J:
                    connectionMap.put(uniqueName, new Neo4jConnection(host, user, pwd));
                    break;
                // Reached only for a DatabaseType constant with no case above.
                default:
                    logger.error("Invalid database type: {} was specified.", type);
                    throw new IllegalArgumentException(type + " isn't a valid database type");
            }

        } catch (SQLException e) {
            // A SQLException from a connection constructor leaves both the map and the default
            // unchanged, because the method logs and returns before the default check.
            logger.error("Data Exception adding database {} of type {} with host: {}, user: {}, and password: {} : {}",
                    uniqueName, type, host, user, e.getMessage());
            return;
        }
        // The default check runs after the map insert, so when a second default is rejected, its
        // connection is still registered under uniqueName.
        if (isDefault) {
            if (defaultConnection != null) {
                logger.error("Default data connection {} was specified, but is already set to {}. ", uniqueName,
                        defaultConnection);
                throw new IllegalArgumentException(
                        "cannot have more than one default data connection");
            }
            defaultConnection = uniqueName;
        }

    }

    public Connection getActiveConnection(String dataConnectionName) {
        Connection con = null;
        try {
            // An unregistered name, including null, falls back to the default connection's pool.
            // With no default, or a default without a data source, the result is null.
            if (connectionMap.containsKey(dataConnectionName) == false) {
                // Default
                DBConnection defaultCon = connectionMap.get(defaultConnection);
                HikariDataSource source = defaultCon != null ? defaultCon.getDataSource() : null;
                if (source != null) {
                    // The caller owns the borrowed connection and must close it, which for a
                    // Hikari pool hands it back.
                    con = source.getConnection();
                } else {
                    logger.error("No data connection found with name {}", dataConnectionName);
                    return null;
                }
            } else {
                con = connectionMap.get(dataConnectionName).getDataSource().getConnection();
            }
        } catch (SQLException e) {
            logger.error("Data Exception getting connection for database {} : {}", dataConnectionName, e.getMessage());
            // A failure to obtain a connection is logged and reported as null, not thrown.
            return null;
        }
        return con;
    }

    public DBConnection getConnectionInfo(String dataConnectionName) {
        // Unlike getActiveConnection, there is no fallback to the default here: an unknown name
        // logs an error and yields null.
        DBConnection con = connectionMap.get(dataConnectionName);
        if (con == null) {
            logger.error("Data Connection not found in Connection Manager for database {}.", dataConnectionName);
        }
        return con;
    }

    public List<Map<String, Object>> getResults(String dataConnectionName, String query, String[] attributes,
            int pageNum, int pageSize) {
        return getResults(dataConnectionName, query, attributes, pageNum, pageSize, false);
    }

    /**
     * Same query path as getResults but returns the handler's maps without cleanResults, so
     * attributes goes unused.
     */
    public List<Map<String, Object>> getRawResults(String dataConnectionName, String query, String[] attributes,
            int pageNum, int pageSize) {
        return getResults(dataConnectionName, query, attributes, pageNum, pageSize, true);

    }

    private List<Map<String, Object>> getResults(String dataConnectionName, String query, String[] attributes,
            int pageNum, int pageSize, boolean raw) {
        // try-with-resources closes the connection on every exit. If getActiveConnection gave
        // null, the next line throws NullPointerException, which the catch below turns into
        // IllegalArgumentException.
        try (Connection conn = getActiveConnection(dataConnectionName);) {
            Statement stmt = conn.createStatement();
            // Fetch direction and size are set only for databases whose product name is not Neo4j;
            // a fetch size of 0 leaves the choice to the driver.
            if (!conn.getMetaData().getDatabaseProductName().equals("Neo4j")) {
                stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                stmt.setFetchSize(pageSize);
            }
            // A page size of 0 or less runs the query without a pagination clause, so every row is
            // returned.
            if (pageSize > 0) {
                // The registered DBConnection rewrites the query for its own paging syntax. This
                // lookup uses the exact name with no default fallback.
                query = getConnectionInfo(dataConnectionName).addPaginationClause(query,
                        pageNum, pageSize);
            }
            logger.debug("SQL query executing [{}], pageSize {}", query, pageSize);
            ResultSet rs = stmt.executeQuery(query);
            MapListHandler mlh = getConnectionInfo(dataConnectionName).getMapListHandler();
            List<Map<String, Object>> results = mlh.handle(rs);
            if (raw) {
                return results;
            }
            results = getConnectionInfo(dataConnectionName).cleanResults(results, attributes);
            return results;
        } catch (NullPointerException e) {
            logger.debug(e.getMessage());
            // Any NullPointerException in the block, such as from a missing connection or
            // DBConnection, reaches the caller as IllegalArgumentException.
            throw new IllegalArgumentException("The query contained insufficient or incorrect information.");
        } catch (SQLException e) {
            logger.error("Data Exception getting results for {} : {}", query, e.getMessage());
            // SQL errors are logged and yield an empty list rather than null.
            return new ArrayList<>();
        }
    }
}
