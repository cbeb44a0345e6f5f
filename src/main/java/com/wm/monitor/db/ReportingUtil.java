/*
 * Caches process model names by process key in a static map shared by all callers.
 * WMPROCESSDEFINITION is read only for a key not yet cached, and clearCaches empties the map.
 */
package com.wm.monitor.db;

import java.sql.SQLException;
import java.util.HashMap;

// The cache of model names by process key
public class ReportingUtil
{
    static HashMap<String, String> modelNames = new HashMap<String, String>();

    public static void clearCaches()
    {
        modelNames.clear();
    }

    public static String getModelName(String processKey) throws SQLException
    {
        if (!modelNames.containsKey(processKey))
        {
            BasicList bl = new ProcessAccess().getList("SELECT PROCESSNAME FROM WMPROCESSDEFINITION WHERE PROCESSKEY=?", processKey);
            // A key with no definition is stored as null, so containsKey stops it being read again
            // until clearCaches.
            modelNames.put(processKey, bl.next() ? (String)bl.getRow()[0] : null);
        }
        return modelNames.get(processKey);
    }
}
