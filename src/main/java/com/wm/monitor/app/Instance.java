/*
 * Serves the process instance views. Searches run over INSTANCES, which collapses the WMPROCESS
 * audit rows to one row per instance. list turns the search inputs, custom-data conditions and two
 * filter texts into that query. withNames inserts a model-name or step-name column after the key
 * column. The per-instance methods read steps, transitions, logs, errors, control actions and
 * custom data by INSTANCEID, finding the model through MODEL_OF_INSTANCE. generateInstanceImage
 * writes the model image as a file into the image folder.
 */
package com.wm.monitor.app;

import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.Criteria;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ReportingUtil;
import com.wm.monitor.util.ImageUtil;
import com.wm.util.Table;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import wm.monitor.admin;

// The process instances of the ProcessAudit database
public class Instance implements Constants
{
    /**
     * The row cap of each recent list.
     */
    private static final int RECENT_ROWS = 10;
    private static final ProcessAccess pa = new ProcessAccess();

    // Each instance once, with its first and its current (newest) status and their times
    static final String INSTANCES =
        "SELECT INSTANCEID, PARENTINSTANCEID, INSTANCEITERATION, CUSTOMID, PROCESSKEY, PROCESSVERSION, "
        + "FIRSTSTATUS, CREATETIME, STATUS, AUDITTIMESTAMP FROM (SELECT P.*, "
        + "ROW_NUMBER() OVER (PARTITION BY INSTANCEID ORDER BY AUDITTIMESTAMP DESC) LASTROW, "
        + "FIRST_VALUE(STATUS) OVER (PARTITION BY INSTANCEID ORDER BY AUDITTIMESTAMP) FIRSTSTATUS, "
        + "MIN(AUDITTIMESTAMP) OVER (PARTITION BY INSTANCEID) CREATETIME FROM WMPROCESS P) I WHERE LASTROW = 1";
    /**
     * The model key of the instance bound to its ?; any audit row of the instance gives it, so the
     * first one is taken.
     */
    private static final String MODEL_OF_INSTANCE = "(SELECT PROCESSKEY FROM WMPROCESS WHERE INSTANCEID = ? LIMIT 1)";
    /**
     * Left open: callers close it with their operator, value mark and a parenthesis, e.g. "= ?)".
     */
    private static final String MODELS_NAMED = "PROCESSKEY IN (SELECT PROCESSKEY FROM WMPROCESSDEFINITION WHERE PROCESSNAME ";
    /**
     * The comparators a custom-data condition may use; list relies on contains being at index 6.
     */
    private static final List<String> COMPARATORS = Arrays.asList("=", "!=", "<", "<=", ">", ">=", "contains");

    /**
     * Up to RECENT_ROWS instances whose current status is failed, most recently updated first,
     * with model names.
     */
    public static Table getRecentlyFailed(User user, Locale locale) throws SQLException
    {
        return recent(PROCESS_STATUS_FAILED);
    }

    public static Table getRecentlyCompleted(User user, Locale locale) throws SQLException
    {
        return recent(PROCESS_STATUS_COMPLETED);
    }

    public static Table getRecentlySuspended(User user, Locale locale) throws SQLException
    {
        return recent(PROCESS_STATUS_SUSPENDED);
    }

    /**
     * Ordered by CREATETIME, the earliest audit time of each instance, so the most recently
     * started instances come first, whatever their status.
     */
    public static Table getRecentlyCreated(User user, Locale locale) throws SQLException
    {
        return withNames(pa.getList(INSTANCES + " ORDER BY CREATETIME DESC LIMIT ?", RECENT_ROWS),
                         "PROCESSKEY", "MODELNAME", null).toTable();
    }

    /**
     * Filters on the current status, since INSTANCES keeps each instance's newest row; the
     * condition starts with AND because INSTANCES already ends in a WHERE clause.
     */
    private static Table recent(int status) throws SQLException
    {
        return withNames(pa.getList(INSTANCES + " AND STATUS = ? ORDER BY AUDITTIMESTAMP DESC LIMIT ?", status, RECENT_ROWS),
                         "PROCESSKEY", "MODELNAME", null).toTable();
    }

    /**
     * Every model definition, sorted by name.
     */
    public static Table getProcessList(User user) throws SQLException
    {
        return pa.getList("SELECT PROCESSKEY, PROCESSNAME, PROCESSVERSION FROM WMPROCESSDEFINITION ORDER BY PROCESSNAME").toTable();
    }

    /**
     * Matches the custom ID exactly; of the three search entries, only this one passes custom-data
     * conditions.
     */
    public static BasicList getInstanceListPublic(User user, Locale locale, String[] modelIDs, String modelName,
                                                  int[] statuses, String instanceID, String parentInstanceID,
                                                  String customID, String dateCreated, Long from, Long to,
                                                  String stepID, String stepUser, String role, String[][] customTable,
                                                  int maxRows, boolean isAnd) throws Exception
    {
        return list(modelIDs, modelName, statuses, instanceID, parentInstanceID, customID, true, null, false,
                    dateCreated, from, to, stepID, stepUser, role, customTable, maxRows, isAnd, null, null);
    }

    /**
     * Adds keyword search, exact or partial, with an exact custom ID match and no custom-data
     * conditions or filter texts.
     */
    public static BasicList getPagedInstanceList(String keyword, String[] modelIDs, String modelName, String customID,
                                                 String dateCreated, String instanceID, String parentInstanceID,
                                                 int[] statuses, Long from, Long to, String stepID, String stepUser,
                                                 String role, int maxRows, boolean isAnd, boolean isExactMatch,
                                                 IData pipeline) throws Exception
    {
        return list(modelIDs, modelName, statuses, instanceID, parentInstanceID, customID, true, keyword, isExactMatch,
                    dateCreated, from, to, stepID, stepUser, role, null, maxRows, isAnd, null, null);
    }

    /**
     * Adds the two filter texts, and lets the caller choose exact or partial custom ID matching.
     */
    public static BasicList getInstanceListWithFilter(User user, Locale locale, IData pipeline, String[] modelIDs,
                                                      String modelName, int[] statuses, String instanceID,
                                                      String parentInstanceID, String customID, String dateCreated,
                                                      Long from, Long to, String stepID, String stepUser, String role,
                                                      int maxRows, boolean isAnd, String criteriaFilter,
                                                      String modelCriteriaFilter, boolean isCustomIDExact) throws Exception
    {
        return list(modelIDs, modelName, statuses, instanceID, parentInstanceID, customID, isCustomIDExact, null, false,
                    dateCreated, from, to, stepID, stepUser, role, null, maxRows, isAnd, criteriaFilter, modelCriteriaFilter);
    }

    // The instances that meet the criteria given (joined by AND, else OR) and both filters,
    // newest first; each value reaches the SQL as a parameter
    private static BasicList list(String[] modelIDs, String modelName, int[] statuses, String instanceID,
                                  String parentInstanceID, String customID, boolean customIDExact, String keyword,
                                  boolean keywordExact, String dateCreated, Long from, Long to, String stepID,
                                  String stepUser, String role, String[][] customTable, int maxRows, boolean isAnd,
                                  String criteriaFilter, String modelCriteriaFilter) throws Exception
    {
        Criteria c = new Criteria();
        c.in("PROCESSKEY", modelIDs);
        c.add(MODELS_NAMED + "= ?)", modelName);
        c.in("STATUS", statuses);
        c.add("INSTANCEID = ?", instanceID);
        c.add("PARENTINSTANCEID = ?", parentInstanceID);
        c.match("CUSTOMID", customID, customIDExact);
        // An exact keyword compares with =; otherwise LIKE with the keyword wrapped in %, e.g. abc
        // becomes %abc%. A keyword that is not given passes through unchanged.
        String op = keywordExact ? "= ?" : "LIKE ?";
        String value = keywordExact || !Criteria.given(keyword) ? keyword : "%" + keyword + "%";
        // One condition with the same value bound three times: instance ID, custom ID and model
        // name. op and a parenthesis close MODELS_NAMED, and the last parenthesis closes the
        // group.
        c.add("(INSTANCEID " + op + " OR CUSTOMID " + op + " OR " + MODELS_NAMED + op + "))", value, value, value);
        c.within("CREATETIME", dateCreated, from, to);
        c.add("INSTANCEID IN (SELECT INSTANCEID FROM WMSTEP WHERE STEPID = ?)", stepID);
        c.add("INSTANCEID IN (SELECT INSTANCEID FROM WMSTEP WHERE USERNAME = ?)", stepUser);
        c.add("INSTANCEID IN (SELECT INSTANCEID FROM WMSTEP WHERE ROLENAME = ?)", role);
        for (int i = 0; customTable != null && i < customTable.length; i++)
        {
            // {documentName, fieldName, fieldType, comparator, value}; a number compares as one
            String[] row = customTable[i];
            // The comparator's position in COMPARATORS; an unknown one fails the whole search.
            int comparator = COMPARATORS.indexOf(row[3]);
            if (comparator < 0)
            {
                throw new IllegalArgumentException(PkgUtil.msg(5, row[3]));
            }
            // A number-typed field compares as DOUBLE, so 10 > 9 holds; as strings "10" sorts
            // before "9".
            boolean number = "number".equalsIgnoreCase(row[2]);
            // The comparator text reaches the SQL only after matching a listed operator, and
            // contains becomes LIKE with %value%. A non-numeric number value makes Double.valueOf
            // throw NumberFormatException.
            c.add("INSTANCEID IN (SELECT INSTANCEID FROM WMCUSTOMDATA WHERE DOCUMENTNAME = ? AND FIELDNAME = ? AND "
                  + (number ? "CAST(STRINGVALUE AS DOUBLE) " : "STRINGVALUE ") + (comparator == 6 ? "LIKE" : row[3]) + " ?)",
                  row[0], row[1], number ? (Object)Double.valueOf(row[4]) : comparator == 6 ? "%" + row[4] + "%" : row[4]);
        }
        // Conditions follow INSTANCES with AND because that query already has a WHERE; isAnd
        // decides how they join one another.
        String sql = INSTANCES + (c.conditions.isEmpty() ? "" : " AND " + c.join(isAnd));
        // Both filters are SQL text appended as they are, with no parameters: the first tests
        // INSTANCES columns, the second WMPROCESSDEFINITION columns.
        if (Criteria.given(criteriaFilter))
        {
            sql += " AND (" + criteriaFilter + ")";
        }
        if (Criteria.given(modelCriteriaFilter))
        {
            sql += " AND PROCESSKEY IN (SELECT PROCESSKEY FROM WMPROCESSDEFINITION WHERE " + modelCriteriaFilter + ")";
        }
        sql += " ORDER BY CREATETIME DESC";
        // The limit parameter goes last to match the trailing ?; zero or less returns every row.
        if (maxRows > 0)
        {
            sql += " LIMIT ?";
            c.params.add(maxRows);
        }
        return withNames(pa.getList(sql, c.params.toArray()), "PROCESSKEY", "MODELNAME", null);
    }

    // The list with a column of names after its column of keys: the names from the map given,
    // or, with none, the model names from ReportingUtil's cache
    private static BasicList withNames(BasicList bl, String keyColumn, String nameColumn, HashMap names) throws SQLException
    {
        // The key column's position; the new column goes right after it, both in the header and in
        // each row.
        int key = bl.getIndex(keyColumn);
        List<String> fields = new ArrayList<String>(Arrays.asList(bl.getFields()));
        fields.add(key + 1, nameColumn);
        List<Object[]> rows = new ArrayList<Object[]>();
        while (bl.next())
        {
            List<Object> row = new ArrayList<Object>(Arrays.asList(bl.getRow()));
            // With no map, each key goes through ReportingUtil.getModelName and must be a String;
            // with a map, a key it lacks gives null.
            row.add(key + 1, names == null ? ReportingUtil.getModelName((String)row.get(key)) : names.get(row.get(key)));
            rows.add(row.toArray());
        }
        // The input list has been read to its end; the result is a new list.
        return new BasicList(fields.toArray(new String[0]), rows);
    }

    public static BasicList getInstanceList(String sql) throws SQLException
    {
        return pa.getList(sql);
    }

    /**
     * The instance's newest audit row, with columns aliased to the IData keys callers read, e.g.
     * PROCESSKEY as modelId; an unknown ID gives an empty IData.
     */
    public static IData getInstance(String id, Locale locale) throws SQLException
    {
        return toIData(pa.getList("SELECT INSTANCEID instanceId, PARENTINSTANCEID parentInstanceId, "
                                  + "INSTANCEITERATION instanceIteration, CUSTOMID customId, PROCESSKEY modelId, "
                                  + "PROCESSVERSION modelVersion, CONVERSATIONID conversationID, CONTEXTID contextID, "
                                  + "STATUS status, AUDITTIMESTAMP lastTime FROM WMPROCESS WHERE INSTANCEID = ? "
                                  + "ORDER BY AUDITTIMESTAMP DESC LIMIT 1", id));
    }

    /**
     * If several definition rows share the model key, toIData keeps the first one returned.
     */
    public static IData getInstanceModelInfo(String id, Locale locale) throws SQLException
    {
        return toIData(pa.getList("SELECT PROCESSKEY modelId, PROCESSNAME modelName, PROCESSVERSION modelVersion, "
                                  + "DEPLOYMENTTIME deploymentTime FROM WMPROCESSDEFINITION WHERE PROCESSKEY = "
                                  + MODEL_OF_INSTANCE, id));
    }

    // The first row of the list as an IData, empty where there is none
    private static IData toIData(BasicList bl)
    {
        IData data = IDataFactory.create();
        if (bl.next())
        {
            // The keys are the column names or aliases, so the SQL aliases decide the IData keys.
            for (int i = 0; i < bl.getFields().length; i++)
            {
                ValuesEmulator.put(data, bl.getFields()[i], bl.getRow()[i]);
            }
        }
        return data;
    }

    // Writes the image of the instance's model (of the step where nodeID names one) into the
    // image folder, for imageCleanup to remove later
    public static IData generateInstanceImage(String id, String nodeID, User user, String imageType) throws Exception
    {
        // Only rows with TYPE 1 are read; the instance ID binds to the ? inside MODEL_OF_INSTANCE.
        String sql = "SELECT PROCESSIMAGE FROM WMPROCESSIMAGE WHERE TYPE = 1 AND PROCESSKEY = " + MODEL_OF_INSTANCE;
        // With no node, the model image (STEPID NULL) is read; with one, that step's image, and
        // the node ID binds to the second ?.
        BasicList bl = nodeID == null ? pa.getList(sql + " AND STEPID IS NULL", id) : pa.getList(sql + " AND STEPID = ?", id, nodeID);
        byte[] bytes = bl.next() ? (byte[])bl.getRow()[0] : null;
        // A missing row and a null image column both fail with the couldNotCreateImage label.
        if (bytes == null)
        {
            throw new MonitorException(null, PkgUtil.lbl("pm.couldNotCreateImage"));
        }
        // The name joins base, instance ID and current millis, e.g. instance i1 at millis 12345
        // gives base_i1_12345.jpg.
        String name = (nodeID == null ? admin.JPEG_FILE_BASE : admin.NODE_FILE_BASE) + "_" + id + "_" + System.currentTimeMillis() + ".jpg";
        // Creates the image folder on first use.
        new File(admin.IMAGE_DIRECTORY).mkdirs();
        FileOutputStream out = new FileOutputStream(new File(admin.IMAGE_DIRECTORY, name));
        out.write(bytes);
        out.close();
        // The dimensions are read from the bytes in memory; index 0 is reported as height and
        // index 1 as width.
        int[] dimensions = ImageUtil.getDimensions(new ByteArrayInputStream(bytes));
        return IDataFactory.create(new Object[][] {{"fileName", name}, {"height", dimensions[0]}, {"width", dimensions[1]}});
    }

    /**
     * Returns the step rows and a map from step ID to name for the instance's model; that map can
     * be passed as stepNames to getInstanceActivityLogs and getInstanceControl.
     */
    public static IData getInstanceSteps(String id, Locale locale) throws SQLException
    {
        IData data = IDataFactory.create();
        ValuesEmulator.put(data, "steps", pa.getList("SELECT STEPID, STEPITERATION, STATUS, USERNAME, ROLENAME, AUDITTIMESTAMP "
                                                     + "FROM WMSTEP WHERE INSTANCEID = ? ORDER BY AUDITTIMESTAMP", id).toTable());
        HashMap<Object, Object> names = new HashMap<Object, Object>();
        BasicList bl = pa.getList("SELECT STEPID, STEPNAME FROM WMPROCESSSTEP WHERE PROCESSKEY = " + MODEL_OF_INSTANCE, id);
        while (bl.next())
        {
            names.put(bl.getRow()[0], bl.getRow()[1]);
        }
        ValuesEmulator.put(data, "stepNames", names);
        return data;
    }

    public static Table getInstanceTransitions(String id) throws SQLException
    {
        return pa.getList("SELECT FROMSTEPID, TOSTEPID, AUDITTIMESTAMP FROM WMTRANSITION WHERE INSTANCEID = ? "
                          + "ORDER BY AUDITTIMESTAMP", id).toTable();
    }

    public static Table getInstanceActivityLogs(String id, HashMap stepNames) throws SQLException
    {
        BasicList bl = pa.getList("SELECT STEPID, MESSAGE, AUDITTIMESTAMP FROM WMACTIVITYLOG WHERE INSTANCEID = ? "
                                  + "ORDER BY AUDITTIMESTAMP", id);
        // A null map becomes an empty one, so withNames does not look the step IDs up as model
        // names; every STEPNAME is then null.
        return withNames(bl, "STEPID", "STEPNAME", stepNames == null ? new HashMap() : stepNames).toTable();
    }

    // The custom data as stored; recent keeps the newest value of each field
    public static Table getInstanceCustomData(String id, String recent, String documentName, String fieldName,
                                              String sortBy, String sortOrder, Locale locale) throws SQLException
    {
        Criteria c = new Criteria();
        c.add("INSTANCEID = ?", id);
        c.add("DOCUMENTNAME = ?", documentName);
        c.add("FIELDNAME = ?", fieldName);
        // Only the text true, in any case, turns this on.
        if ("true".equalsIgnoreCase(recent))
        {
            // The correlated subquery keeps the latest rows of each document and field; <=> is
            // null-safe equality, so rows with null names still match one another.
            c.conditions.add("AUDITTIMESTAMP = (SELECT MAX(AUDITTIMESTAMP) FROM WMCUSTOMDATA D WHERE D.INSTANCEID = C.INSTANCEID "
                             + "AND D.DOCUMENTNAME <=> C.DOCUMENTNAME AND D.FIELDNAME <=> C.FIELDNAME)");
        }
        // The conditions join with AND; rows come in time order unless sortBy sorts them again.
        BasicList bl = pa.getList("SELECT DOCUMENTNAME, FIELDNAME, STRINGVALUE, AUDITTIMESTAMP FROM WMCUSTOMDATA C WHERE "
                                  + c.join(true) + " ORDER BY AUDITTIMESTAMP", c.params.toArray());
        if (Criteria.given(sortBy))
        {
            // Ascending unless sortOrder is desc, in any case.
            bl.sort(sortBy, !"desc".equalsIgnoreCase(sortOrder));
        }
        return bl.toTable();
    }

    public static String getInstanceConversationID(String id) throws SQLException
    {
        // The conversation ID of the newest audit row; null when the instance has no rows.
        BasicList bl = pa.getList("SELECT CONVERSATIONID FROM WMPROCESS WHERE INSTANCEID = ? ORDER BY AUDITTIMESTAMP DESC LIMIT 1", id);
        return bl.next() ? (String)bl.getRow()[0] : null;
    }

    public static Table getInstanceErrors(String id) throws SQLException
    {
        return pa.getList("SELECT STEPID, ERRORMESSAGE, AUDITTIMESTAMP FROM WMERROR WHERE INSTANCEID = ? "
                          + "ORDER BY AUDITTIMESTAMP", id).toTable();
    }

    public static Table getInstanceControl(String id, Locale locale, HashMap stepNames) throws SQLException
    {
        BasicList bl = pa.getList("SELECT STEPID, ACTION, USERNAME, AUDITTIMESTAMP FROM WMPROCESSCONTROL WHERE INSTANCEID = ? "
                                  + "ORDER BY AUDITTIMESTAMP", id);
        // Step names come from the map given, such as the one getInstanceSteps builds.
        return withNames(bl, "STEPID", "STEPNAME", stepNames).toTable();
    }

    public static Table getFieldNames(String id) throws SQLException
    {
        // The distinct field names of the instance's custom data, sorted; these are values for the
        // fieldName filter of getInstanceCustomData.
        return pa.getList("SELECT DISTINCT FIELDNAME FROM WMCUSTOMDATA WHERE INSTANCEID = ? ORDER BY FIELDNAME", id).toTable();
    }

    public static Table getDocumentNames(String id) throws SQLException
    {
        return pa.getList("SELECT DISTINCT DOCUMENTNAME FROM WMCUSTOMDATA WHERE INSTANCEID = ? ORDER BY DOCUMENTNAME", id).toTable();
    }
}
