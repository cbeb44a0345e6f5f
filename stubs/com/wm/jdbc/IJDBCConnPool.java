// Stand-in for the host server's JDBC connection pool (not the real one): opens a connection to
// its URL each time.
package com.wm.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IJDBCConnPool
{
    private String url;

    public IJDBCConnPool(String url)
    {
        this.url = url;
    }

    public Connection getConnection() throws SQLException
    {
        return DriverManager.getConnection(url);
    }
}
