package com.wm.monitor.db;

import java.util.HashMap;

// The cache of model names by process key
public class ReportingUtil
{
    static HashMap<String, String> modelNames = new HashMap<String, String>();

    public static void clearCaches()
    {
        modelNames.clear();
    }
}
