// Stand-in for the host server's audit logger registry (not the real class): keeps the
// registered settings by record type.
package com.wm.app.audit.impl;

import java.util.HashMap;

public class AuditLoggerRegistrar
{
    public static HashMap<String, AuditLoggerDefaultConfig> loggers = new HashMap<String, AuditLoggerDefaultConfig>();

    public static void registerLogger(String recordType, AuditLoggerDefaultConfig config)
    {
        loggers.put(recordType, config);
    }
}
