/*
 * Archives or deletes old monitoring data in batches and records each run in WMARCHIVELOG. Each
 * public archive method builds the criteria for its kind of data. It hands run the source query,
 * the key column, the tables to clear and a pair of label keys. run logs an EXECUTING row first,
 * then repeatedly selects up to batchSize keys older than the cutoff. For each batch it copies the
 * rows through the archive connection when archiving, deletes them from every listed table, and
 * closes the log row through end. The remaining methods read the newest log row, force it to
 * ERROR, or save and list the archive inputs in WMARCHIVEPARAMETER.
 */
package com.wm.monitor.app;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Criteria;
import com.wm.monitor.db.ProcessAccess;
import com.wm.util.Table;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// Moves old monitoring data into the archive database, or deletes it, and logs each run
public class Archive
{
    /**
     * The main monitoring database; every select, delete and log write in this class goes through
     * it.
     */
    private static final ProcessAccess pa = new ProcessAccess();
    /**
     * A connection named Archive; only copy writes to it, into tables with the same names as the
     * source ones.
     */
    private static final ProcessAccess archive = new ProcessAccess("Archive");
    /**
     * The only action values run accepts; any other is reported as a failed run and is not thrown.
     */
    private static final List<String> ACTIONS = Arrays.asList("archive", "delete");
    /**
     * Every table whose rows carry the instance key; for each batch, run clears them in this
     * order, WMPROCESS first.
     */
    private static final String[] PROCESS_TABLES = {"WMPROCESS", "WMSTEP", "WMTRANSITION", "WMACTIVITYLOG", "WMCUSTOMDATA",
                                                    "WMERROR", "WMPROCESSCONTROL"};
    private static final String[] DOCUMENT_TABLES = {"WMDOCUMENT", "WMDOCUMENTCONTENT", "WMDOCUMENTCONTROL"};
    // The archive inputs that the services read, stored as the operation parameters
    private static final String[] OPERATION_PARAMETERS = {"todate", "days", "archiveAction", "status", "batchSize", "modelId"};

    /**
     * The source is the INSTANCES query, one row per instance, so the age test uses each
     * instance's newest audit time; modelId restricts the run to those model keys.
     */
    public static String processArchive(String todate, String days, String action, String status, String batchSize,
                                        String[] modelId, Locale locale) throws SQLException
    {
        Criteria c = byStatus(status);
        c.in("PROCESSKEY", modelId);
        return run("processArchive", "(" + Instance.INSTANCES + ") I", "INSTANCEID", PROCESS_TABLES, c, todate, days,
                   action, batchSize, "119.306", "119.318", locale);
    }

    /**
     * The same run over WMSERVICE rows keyed by ID, filtered only by status.
     */
    public static String serviceArchive(String todate, String days, String action, String status, String batchSize,
                                        Locale locale) throws SQLException
    {
        return run("serviceArchive", "WMSERVICE", "ID", new String[] {"WMSERVICE"}, byStatus(status), todate, days,
                   action, batchSize, "119.310", "119.319", locale);
    }

    public static String activationArchive(String todate, String days, String action, String status, String batchSize,
                                           Locale locale) throws SQLException
    {
        return run("activationArchive", "WMACTIVATION", "ID", new String[] {"WMACTIVATION"}, byStatus(status), todate, days,
                   action, batchSize, "119.311", "119.320", locale);
    }

    public static String documentArchive(String todate, String days, String action, String batchSize, Locale locale)
        throws SQLException
    {
        // Documents get no status filter, so an empty Criteria leaves only the age condition and
        // the row limit.
        return run("documentArchive", "WMDOCUMENT", "DOCUMENTID", DOCUMENT_TABLES, new Criteria(), todate, days,
                   action, batchSize, "119.314", "119.321", locale);
    }

    public static String serverArchive(String todate, String days, String action, String batchSize, Locale locale)
        throws SQLException
    {
        return run("serverArchive", "WMSERVERLOG", "ID", new String[] {"WMSERVERLOG"}, new Criteria(), todate, days,
                   action, batchSize, "119.317", "119.322", locale);
    }

    /**
     * convertProcessStatus gives null for a null or empty status and code 0 for an unknown name;
     * that result goes to in as it is.
     */
    private static Criteria byStatus(String status)
    {
        Criteria c = new Criteria();
        c.in("STATUS", MonitorUtil.convertProcessStatus(new String[] {status}));
        return c;
    }

    // Logs the run, then takes the keys of the data older than todate (else than that many days)
    // that meets the criteria, batchSize at a time, and moves or deletes their rows in each table;
    // gives the label of what was done, or the message of what failed
    private static String run(String procedure, String source, String key, String[] tables, Criteria c, String todate,
                              String days, String action, String batchSize, String archived, String deleted,
                              Locale locale) throws SQLException
    {
        // The run is logged before anything is checked, so even a rejected action leaves a row
        // that end can close as ERROR; a failure here or in end is the only way a SQLException
        // leaves run.
        pa.execUpdate("INSERT INTO WMARCHIVELOG (STARTTIME, PROCEDURENAME, STATUS) VALUES (?, ?, 'EXECUTING')",
                      new Timestamp(System.currentTimeMillis()), procedure);
        try
        {
            // This check sits inside the try, so a bad action ends as an ERROR log entry and a
            // returned message.
            if (!ACTIONS.contains(action))
            {
                throw new IllegalArgumentException(PkgUtil.msg(4, action));
            }
            // A given todate wins; otherwise the cutoff is days back from now, e.g. days "30"
            // gives now minus 2,592,000,000 ms. A bad date or a non-numeric days is caught below.
            long before = Criteria.given(todate) ? MonitorUtil.parseDate(todate)
                                                 : System.currentTimeMillis() - Long.parseLong(days) * 86400000L;
            // The cutoff must be the first parameter and the limit the last, matching the ? before
            // the criteria and the LIMIT ? after them.
            c.params.add(0, before);
            c.params.add(Integer.parseInt(batchSize));
            String keys = "SELECT " + key + " FROM " + source + " WHERE AUDITTIMESTAMP < ?"
                          + (c.conditions.isEmpty() ? "" : " AND " + c.join(true)) + " LIMIT ?";
            BasicList bl = pa.getList(keys, c.params.toArray());
            // The loop stops once the select finds no key; the delete of each batch is what lets
            // the same query reach the next keys, in archive mode too.
            while (bl.getRowCount() > 0)
            {
                Object[] ids = new Object[bl.getRowCount()];
                // One ? per key: three keys give "?, ?, ?".
                String marks = "?";
                for (int i = 0; bl.next(); i++)
                {
                    ids[i] = bl.getRow()[0];
                    marks += i == 0 ? "" : ", ?";
                }
                for (int i = 0; i < tables.length; i++)
                {
                    String where = " FROM " + tables[i] + " WHERE " + key + " IN (" + marks + ")";
                    // Rows are copied before their delete, so archived rows reach the archive
                    // database first.
                    if (action.equals("archive"))
                    {
                        copy(tables[i], pa.getList("SELECT *" + where, ids));
                    }
                    pa.execUpdate("DELETE" + where, ids);
                }
                // The same query and parameters return new keys because the previous batch is
                // gone.
                bl = pa.getList(keys, c.params.toArray());
            }
            end(procedure, "COMPLETED", null);
            // The label key comes from the caller, chosen by the action performed.
            return PkgUtil.lbl(action.equals("archive") ? archived : deleted, locale);
        }
        catch (Exception e)
        {
            // The exception text goes into the log row and into message 301, which is returned.
            end(procedure, "ERROR", e.toString());
            return PkgUtil.msg(301, e.toString(), locale);
        }
    }

    // Inserts the rows into the same table of the archive database
    private static void copy(String table, BasicList rows) throws SQLException
    {
        String marks = "?";
        // The loop adds one ? for each column after the first, e.g. four columns give "?, ?, ?,
        // ?".
        for (int i = 1; i < rows.getFields().length; i++)
        {
            marks += ", ?";
        }
        // Column names come from the source list, so the archive table needs columns with the same
        // names.
        String insert = "INSERT INTO " + table + " (" + String.join(", ", rows.getFields()) + ") VALUES (" + marks + ")";
        while (rows.next())
        {
            // One insert per row, with the row's values bound in column order.
            archive.execUpdate(insert, rows.getRow());
        }
    }

    // Ends the procedure's newest executing run with the status given
    private static void end(String procedure, String status, String error) throws SQLException
    {
        // Only the newest EXECUTING row of this procedure is closed, so a run of another procedure
        // keeps its own row.
        pa.execUpdate("UPDATE WMARCHIVELOG SET STATUS = ?, ERRORTEXT = ? WHERE PROCEDURENAME = ? AND STATUS = 'EXECUTING' "
                      + "ORDER BY RUNID DESC LIMIT 1", status, error, procedure);
    }

    // The newest run's status and start time
    public static BasicList getArchiveStatusInfo() throws SQLException
    {
        // The start time comes back as text in year-month-day hour:minute:second form.
        return pa.getList("SELECT STATUS, DATE_FORMAT(STARTTIME, '%Y-%m-%d %H:%i:%s') STARTTIME FROM WMARCHIVELOG "
                          + "ORDER BY RUNID DESC LIMIT 1");
    }

    // The newest run with its procedure name and error text
    public static BasicList getArchiveErrorLog() throws SQLException
    {
        return pa.getList("SELECT STATUS, PROCEDURENAME, ERRORTEXT FROM WMARCHIVELOG ORDER BY RUNID DESC LIMIT 1");
    }

    // Sets the newest run to ERROR
    public static String updateArchiveStatus(IData pipeline)
    {
        try
        {
            // With no WHERE, this sets the newest row of any procedure or status; the error text
            // and the returned value are the same label.
            pa.execUpdate("UPDATE WMARCHIVELOG SET STATUS = 'ERROR', ERRORTEXT = ? ORDER BY RUNID DESC LIMIT 1",
                          PkgUtil.lbl("119.331"));
            return PkgUtil.lbl("119.331");
        }
        catch (Exception e)
        {
            return PkgUtil.msg(301, e.toString());
        }
    }

    /**
     * Saves each archive input found in the pipeline as one name/value row; names absent from the
     * pipeline are not written.
     */
    public static String updateOperationMgmtParameters(IData pipeline)
    {
        try
        {
            for (int i = 0; i < OPERATION_PARAMETERS.length; i++)
            {
                String[] values = ValuesEmulator.getStringArray(pipeline, OPERATION_PARAMETERS[i]);
                if (values != null)
                {
                    // Several values are joined with commas, e.g. modelId values A and B are
                    // stored as "A,B".
                    pa.execUpdate("REPLACE INTO WMARCHIVEPARAMETER (NAME, VALUE) VALUES (?, ?)", OPERATION_PARAMETERS[i],
                                  String.join(",", values));
                }
            }
            return PkgUtil.lbl("119.326");
        }
        catch (Exception e)
        {
            return PkgUtil.msg(301, e.toString());
        }
    }

    /**
     * Every stored archive input, sorted by name.
     */
    public static Table getArchiveInfo() throws SQLException
    {
        return pa.getList("SELECT NAME, VALUE FROM WMARCHIVEPARAMETER ORDER BY NAME").toTable();
    }
}
