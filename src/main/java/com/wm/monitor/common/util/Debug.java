/*
 * Every public log method goes through log, and they differ only in the level text. logDebugPlus
 * appends its level number, e.g. level 3 gives DEBUG3. stackTraceToString returns a throwable's
 * printed trace as a string.
 */
package com.wm.monitor.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

// Writes the package's log lines to the server log (standard error), each with its facility
// and message number
public class Debug
{
    public static void logError(int id, int facility, Object... args)
    {
        log("ERROR", id, facility, args);
    }

    public static void logCritical(int id, int facility, Object... args)
    {
        log("CRITICAL", id, facility, args);
    }

    public static void logDebug(int id, int facility, Object... args)
    {
        log("DEBUG", id, facility, args);
    }

    public static void logDebugPlus(int level, int id, int facility, Object... args)
    {
        log("DEBUG" + level, id, facility, args);
    }

    public static String stackTraceToString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static void log(String level, int id, int facility, Object[] args)
    {
        // Format "[facility.id] LEVEL [args]", e.g. facility 7, id 2 and args a, b give "[7.2]
        // ERROR [a, b]"; deepToString prints nested arrays too.
        System.err.println("[" + facility + "." + id + "] " + level + " " + Arrays.deepToString(args));
    }
}
