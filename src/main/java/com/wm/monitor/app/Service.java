package com.wm.monitor.app;

import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;

import java.sql.SQLException;

public class Service
{
    // The rows of a saved query's select and where clauses
    public static BasicList getList(String sql) throws SQLException
    {
        // Runs the SQL text as given, with no parameters, through a new ProcessAccess.
        return new ProcessAccess().getList(sql);
    }
}
