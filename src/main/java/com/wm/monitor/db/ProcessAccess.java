/*
 * Runs parameterised SQL against one database, taking a connection for each call from the server's
 * JDBC pool of the alias, ProcessAudit by default. getList and execUpdate each borrow a
 * connection, bind the parameters through prepare, run the statement and close the connection in
 * finally, even when the statement throws.
 */
package com.wm.monitor.db;

import com.wm.app.b2b.server.JDBCConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

// Reads and writes the ProcessAudit database through the host's connection pool of that alias
public class ProcessAccess
{
    private String alias;

    public ProcessAccess()
    {
        this("ProcessAudit");
    }

    public ProcessAccess(String alias)
    {
        this.alias = alias;
    }

    private Connection getConnection() throws SQLException
    {
        return JDBCConnectionManager.getConnPool(alias).getConnection();
    }

    public BasicList getList(String sql, Object... params) throws SQLException
    {
        Connection conn = getConnection();
        try
        {
            PreparedStatement ps = prepare(conn, sql, params);
            // The rows are copied into a BasicList before the connection is closed, so the caller
            // never holds the live ResultSet.
            return new BasicList(ps.executeQuery());
        }
        finally
        {
            conn.close();
        }
    }

    public int execUpdate(String sql, Object... params) throws SQLException
    {
        Connection conn = getConnection();
        try
        {
            return prepare(conn, sql, params).executeUpdate();
        }
        finally
        {
            conn.close();
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
        {
            // Parameters bind to the ? marks by position from 1, so params must match the marks in
            // count and order.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    // The MIGRATED flag of the 6.1 version row, -1 where there is none
    public int getMigrationStatus() throws SQLException
    {
        BasicList bl = getList("SELECT MIGRATED FROM WMVERSION WHERE DBVERSION=?", "6.1");
        // The driver decides which numeric type MIGRATED maps to, hence the cast to Number.
        return bl.next() ? ((Number)bl.getRow()[0]).intValue() : -1;
    }
}
