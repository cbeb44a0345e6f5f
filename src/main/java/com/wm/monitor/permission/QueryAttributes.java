package com.wm.monitor.permission;

import com.wm.monitor.db.ProcessAccess;
import com.wm.util.Table;

import java.sql.SQLException;

// The saved queries of the users
public class QueryAttributes
{
    // The user's saved queries of one type (1 process instances, 4 documents); display keeps
    // those marked to be shown
    public static Table getQueryList(String user, int type, boolean display) throws SQLException
    {
        // User and type are bound as parameters; only the fixed DISPLAY filter becomes part of the
        // SQL text.
        return new ProcessAccess().getList("SELECT QUERYNAME, DISPLAY FROM WMSAVEDQUERY WHERE USERNAME = ? AND QUERYTYPE = ?"
                                           + (display ? " AND DISPLAY = 1" : "") + " ORDER BY QUERYNAME", user, type).toTable();
    }
}
