// Stand-in for the host server's JDBCConnectionManager (not the real class): the pool of an
// alias opens connections to the JDBC URL that the setting jdbc.<alias> gives.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPool;

public class JDBCConnectionManager
{
    public static IJDBCConnPool getConnPool(String alias)
    {
        String url = System.getProperty("jdbc." + alias);
        return url == null ? null : new IJDBCConnPool(url);
    }
}
