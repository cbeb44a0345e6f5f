/*
 * Exposes process-instance monitoring queries as server services. Every public method takes an
 * IData pipeline, reads named inputs from it, calls Instance or QueryAttributes, and writes the
 * result back into the pipeline under a fixed output key. The locale usually comes from the
 * current session, and results are filtered by the calling user or by that user's permission
 * settings. Every catch block rethrows through MonitorUtil.rethrow, labelled with PATH and a
 * method name, and many of them first log an error and leave a "message" entry in the pipeline.
 * getInstanceActivityLogs calls getInstanceSteps directly, and getInstanceListByQueryName reaches
 * getInstanceList through Service.doInvoke.
 */
package pub.monitor.process;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Instance;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.permission.QueryAttributes;
import com.wm.util.Table;
import com.wm.util.Values;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;

import javax.sql.DataSource;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

public class instance
{
    // ---( internal utility methods )---

    final static instance _instance = new instance();
    static DataSource _srcDs=null;
    static Connection _conn = null;
    static Statement _stmt = null;
    static Thread cacheRefreshThread;

    /**
     * Returns a new, separate object each time, unlike the shared _instance held above.
     */
    static instance _newInstance() { return new instance(); }

    /**
     * Plain downcast, so passing anything that is not an instance throws ClassCastException.
     */
    static instance _cast(Object o) { return (instance)o; }

    // ---( server methods )---




    public final static void getRecentlyFailed (IData pipeline)
        throws ServiceException {
        // The four getRecently* services share one shape: session locale plus current user in, one
        // Table out under a method-specific key. Only the Instance call and that key differ.
        try {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            // Whatever Instance returns is stored as-is, so a null table reaches the pipeline as
            // the value of "recentlyFailed".
            Table t = Instance.getRecentlyFailed(Service.getUser(), locale);

            ValuesEmulator.put(pipeline,"recentlyFailed",t);

        } catch (Exception e) {
            // rethrow receives PATH and the method name, so failures are reported against this
            // service's full name.
            MonitorUtil.rethrow(e,PATH,"getRecentlyFailed");
        }
    }




    /**
     * Same flow as getRecentlyFailed, but the output key is "recentlyCompleted".
     */
    public final static void getRecentlyCompleted (IData pipeline)
        throws ServiceException {
        try {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            Table t = Instance.getRecentlyCompleted(Service.getUser(), locale);
            ValuesEmulator.put(pipeline,"recentlyCompleted",t);

        } catch (Exception e) {
            MonitorUtil.rethrow(e,PATH,"getRecentlyCompleted");
        }
    }




    /**
     * Same flow as getRecentlyFailed, but the output key is "recentlyCreated".
     */
    public final static void getRecentlyCreated (IData pipeline)
        throws ServiceException {
        try {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            Table t = Instance.getRecentlyCreated(Service.getUser(), locale);
            ValuesEmulator.put(pipeline,"recentlyCreated",t);

        } catch (Exception e) {
            MonitorUtil.rethrow(e,PATH,"getRecentlyCreated");
        }
    }




    /**
     * Same flow as getRecentlyFailed, but the output key is "recentlySuspended".
     */
    public final static void getRecentlySuspended (IData pipeline)
        throws ServiceException {
        try {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            Table t = Instance.getRecentlySuspended(Service.getUser(), locale);
            ValuesEmulator.put(pipeline,"recentlySuspended",t);

        } catch (Exception e) {
            MonitorUtil.rethrow(e,PATH,"getRecentlySuspended");
        }
    }




    /**
     * Writes exactly one of two outputs: "processNames" when the table has at least one row,
     * otherwise "message". No locale is used here.
     */
    public final static void getProcessList (IData pipeline)
        throws ServiceException {
        try {
            Table t = Instance.getProcessList(Service.getUser());
            // A null table and an empty table are treated the same way, so callers never receive
            // an empty "processNames" table.
            if ((t != null) && (t.getRowCount() > 0))
                ValuesEmulator.put(pipeline,"processNames", t);
            else {
                // Message 901 stands in for the missing list, so a caller must check for "message"
                // rather than for a null "processNames".
                String message = PkgUtil.msg(901);
                ValuesEmulator.put(pipeline,"message",message);
            }
        } catch (Exception e) {
            MonitorUtil.rethrow(e,PATH,"getProcessList");
        }
    }




    /**
     * Unpaged instance search. It builds filter values from the pipeline, fetches a BasicList,
     * optionally sorts it, and copies it into the "instances" Table.
     */
    public final static void getInstanceList (IData pipeline)
        throws ServiceException {
        try {
            Session session = InvokeState.getCurrentSession();


            String cacheManagerName = ValuesEmulator.getString(pipeline,"cacheManagerName");
            String cacheName = ValuesEmulator.getString(pipeline,"cacheName");
            String modelID = ValuesEmulator.getString(pipeline,"modelID");
            String[] modelIDSet = (String[]) ValuesEmulator.get(pipeline,"modelIDSet");
            // Normalises the model filter. A null set becomes a one-element array holding modelID,
            // even when modelID is itself null. An empty set is replaced only when modelID is
            // non-empty. For example, modelIDSet={} with modelID="M1" gives {"M1"}, while
            // modelIDSet={} with modelID="" stays {}.
            if ((modelIDSet == null) ||
                (modelIDSet != null && modelIDSet.length == 0 && modelID != null && !modelID.equals(""))){
                modelIDSet=new String[1];
                modelIDSet[0]=modelID;
            }
            String nameInput = ValuesEmulator.getString(pipeline,"modelNameInput");
            String id = ValuesEmulator.getString(pipeline,"instanceID");
            String parentid = ValuesEmulator.getString(pipeline,"parentInstanceID");
            String customid = ValuesEmulator.getString(pipeline,"customID");
            String dateCreated = ValuesEmulator.getString(pipeline,"dateCreated");
            String fd = ValuesEmulator.getString(pipeline,"fromdate");
            // A missing or empty "fromdate" is passed on as 0. Otherwise the text is parsed by
            // MonitorUtil.parseDate, and a parse failure lands in the catch block below.
            Long fromDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            // The same local variable is reused for "todate", which follows the same rule of 0
            // when missing or empty.
            fd = ValuesEmulator.getString(pipeline,"todate");
            Long toDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            String stepid = ValuesEmulator.getString(pipeline,"stepID");
            String user = ValuesEmulator.getString(pipeline,"user");
            String role = ValuesEmulator.getString(pipeline,"role");
            // maxRows defaults to 0 when absent. getPagedInstanceList uses a different default.
            int maxRows = ValuesEmulator.getInt(pipeline,"maxRows",0);
            String[] statusList = ValuesEmulator.getStringArray(pipeline,"statusSet");
            int[] statusSet = null;
            // The status list takes priority over the single "status" value. When neither is
            // given, statusSet stays null and no status values are passed on.
            if (statusList != null && statusList.length != 0)
                statusSet = MonitorUtil.convertProcessStatus(statusList);
            else {
                String status = ValuesEmulator.getString(pipeline,"status");
                if (status != null && !status.equals(""))
                    statusSet = MonitorUtil.convertProcessStatus( new String[]{status});
            }
            String ia = ValuesEmulator.getString(pipeline,"isAnd");
            // isAnd is true when "isAnd" is absent or equals "true" in any letter case. Any other
            // text, such as "false" or "yes", gives false.
            boolean isAnd = ia == null || (ia != null && ia.equalsIgnoreCase("true"));
            Table t = null;

            boolean cacheConfigured = false;

            BasicList bl = null;

            // Get Cache value and use to retrieve data
            cacheConfigured = Boolean.getBoolean(MonitorUtil.getMonitorProperty("wm.monitor.useCache"));

            // Disable Cache if both Cache Manager and Cache Name are null
            if(cacheManagerName == null && cacheName == null){
                // Without a cache manager name and a cache name there is nothing to read from, so
                // the flag is forced off whatever the property said.
                cacheConfigured = false;
            }

            // The database query runs only on the non-cached branch. The null argument fills the
            // custom-table position that the CustomData services use for their field filter.
            if(cacheConfigured == false){
                bl = Instance.getInstanceListPublic(
                                Service.getUser(),session.getLocale(),modelIDSet,nameInput,statusSet,id,
                                parentid, customid, dateCreated, fromDate, toDate, stepid,
                                user, role, null, maxRows, isAnd);
            }

            //Sorting the BasicList
           String sortBy = (String)ValuesEmulator.get(pipeline,"sortColumn");
           // Both sort inputs are read with a plain cast, so a non-String value in either key
           // raises ClassCastException.
           String sortOrder = (String)ValuesEmulator.get(pipeline,"sortAscending");

           // Sorting happens only when both inputs are non-empty. Only the exact, case-sensitive
           // text "true" sorts ascending, so "TRUE" or "yes" sorts descending.
           if (sortBy != null && !sortBy.equals("") && sortOrder != null && !sortOrder.equals("")) {
               if (sortOrder.equals("true"))
                   bl.sort(sortBy, true);
               else
                   bl.sort(sortBy, false);
           }
           // Rows are copied into a Table whose columns come from the BasicList. With zero rows t
           // stays null, so "instances" is null rather than an empty table.
           if (bl.getRowCount() > 0) {
               t = new Table(bl.getFields());
               while (bl.next())
               t.addRow(bl.getRow());
           }

            // The output key is "instances". getInstanceListByQueryName reads this key back after
            // invoking this service.
            ValuesEmulator.put(pipeline,"instances",t);

       } catch (Exception e) {
            // The error is logged with codes 28 and 119. The text of message 28 is also left in
            // the pipeline before rethrowing, so a caller that catches the exception can still
            // read it.
            Debug.logError(28,
                    119,e.toString());
            String message = PkgUtil.msg(28,e.toString());
            ValuesEmulator.put(pipeline, "message", message);
            MonitorUtil.rethrow(e,PATH,"getInstanceList");
        }
    }




    /**
     * Paged, keyword-capable variant of the instance search. It passes the whole pipeline to
     * Instance.getPagedInstanceList and always builds the output with a fixed column layout.
     */
    public final static void getPagedInstanceList (IData pipeline)
        throws ServiceException {
        try {

            String keyword = ValuesEmulator.getString(pipeline,"keyword");
            String modelID = ValuesEmulator.getString(pipeline,"modelID");
            String[] modelIDSet = (String[]) ValuesEmulator.get(pipeline,"modelIDSet");
            // Here a null or empty set is replaced only when modelID is non-empty. For example,
            // modelIDSet=null with modelID=null stays null, whereas getInstanceList would produce
            // {null}.
            if ((modelIDSet == null || (modelIDSet != null && modelIDSet.length == 0)) &&
                modelID != null && !modelID.equals("")){
                modelIDSet=new String[1];
                modelIDSet[0]=modelID;
            }
            String modelName = ValuesEmulator.getString(pipeline,"modelNameInput");
            String customid = ValuesEmulator.getString(pipeline,"customID");
            String iid = ValuesEmulator.getString(pipeline,"instanceID");
            String parentid = ValuesEmulator.getString(pipeline,"parentInstanceID");
            // This reads the raw value and casts it, so a non-array entry under "statusSet" raises
            // ClassCastException, unlike the getStringArray calls elsewhere.
            String[] statusList = (String[]) ValuesEmulator.get(pipeline,"statusSet");
            int[] statusSet = null;
            if (statusList != null && statusList.length != 0)
                statusSet = MonitorUtil.convertProcessStatus(statusList);
            else {
                String status = ValuesEmulator.getString(pipeline,"status");
                // Unlike getInstanceList, the fallback converts even when "status" is missing,
                // passing a one-element array that may hold null.
                statusSet = MonitorUtil.convertProcessStatus(new String[]{status});
            }
            String dateCreated = ValuesEmulator.getString(pipeline,"dateCreated");
            String fd = ValuesEmulator.getString(pipeline,"fromdate");
            Long fromDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            fd = ValuesEmulator.getString(pipeline,"todate");
            Long toDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            String stepid = ValuesEmulator.getString(pipeline,"stepID");
            String user = ValuesEmulator.getString(pipeline,"user");
            String role = ValuesEmulator.getString(pipeline,"role");
            // Defaults to 200 rows here, versus 0 in the other list services.
            int maxRows = ValuesEmulator.getInt(pipeline,"maxRows",200);

            // isAnd and isExactMatch are read as booleans directly, not by the string test used in
            // the other list services.
            boolean isAnd = ValuesEmulator.getBoolean(pipeline,"isAnd");
            boolean isExactMatch = ValuesEmulator.getBoolean(pipeline, "isExactMatch");

            // Neither the user nor the session locale is passed here. The pipeline itself is
            // handed over along with the filters.
            BasicList bl = Instance.getPagedInstanceList(keyword,modelIDSet,modelName,customid,
                            dateCreated,iid,parentid,statusSet,fromDate,toDate,stepid,
                            user,role,maxRows,isAnd,isExactMatch,pipeline);

            Table t=null;
           if (bl.getRowCount() > 0) {
               // The eleven column headers are fixed in this service rather than taken from
               // bl.getFields(), and each row from getRow is appended under them.
               t = new Table(new String[]{"instanceId","parentInstanceId","instanceIteration","customId","modelId","modelName",
                                          "modelVersion","firstStatus","firstTime","lastStatus","lastTime"});
               while (bl.next())
                   t.addRow(bl.getRow());
           }

           // As in getInstanceList, "instances" is null when no rows match.
           ValuesEmulator.put(pipeline,"instances",t);

       } catch (Exception e) {
            Debug.logError(28,
                    119,e.toString());
            MonitorUtil.rethrow(e,PATH,"getInstanceList");
        }
    }




    /**
     * Instance search with extra criteria strings. It uses the same input normalisation, sorting
     * and Table copy as getInstanceList, but always queries the database.
     */
    public final static void getInstanceListWithFilter (IData pipeline)
        throws ServiceException {
        try {
            Session session = InvokeState.getCurrentSession();

            String modelID = ValuesEmulator.getString(pipeline,"modelID");
            String[] modelIDSet = ValuesEmulator.getStringArray(pipeline,"modelIDSet");
            // Same model-set rule as getInstanceList: a null set becomes {modelID}, and an empty
            // set is replaced only for a non-empty modelID.
            if ((modelIDSet == null) ||
                (modelIDSet != null && modelIDSet.length == 0 && modelID != null && !modelID.equals(""))){
                modelIDSet=new String[1];
                modelIDSet[0]=modelID;
            }
            String nameInput = ValuesEmulator.getString(pipeline,"modelNameInput");
            String id = ValuesEmulator.getString(pipeline,"instanceID");
            String parentid = ValuesEmulator.getString(pipeline,"parentInstanceID");
            String customid = ValuesEmulator.getString(pipeline,"customID");
            String dateCreated = ValuesEmulator.getString(pipeline,"dateCreated");
            String fd = ValuesEmulator.getString(pipeline,"fromdate");
            Long fromDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            fd = ValuesEmulator.getString(pipeline,"todate");
            Long toDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            String stepid = ValuesEmulator.getString(pipeline,"stepID");
            String user = ValuesEmulator.getString(pipeline,"user");
            String role = ValuesEmulator.getString(pipeline,"role");
            int maxRows = ValuesEmulator.getInt(pipeline,"maxRows",0);
            String[] statusList = ValuesEmulator.getStringArray(pipeline,"statusSet");
            int[] statusSet = null;
            if (statusList != null && statusList.length != 0)
                statusSet = MonitorUtil.convertProcessStatus(statusList);
            else {
                String status = ValuesEmulator.getString(pipeline,"status");
                // The single-status fallback always runs here, even for a missing "status", as in
                // getPagedInstanceList.
                statusSet = MonitorUtil.convertProcessStatus(new String[]{status});
            }

            String ia = ValuesEmulator.getString(pipeline,"isAnd");
            boolean isAnd = ia == null || (ia != null && ia.equalsIgnoreCase("true"));
            // criteriaFilter and modelCriteriaFilter are passed on untouched as strings, and
            // isCustomIDExact is read as a boolean.
            String criteriaFilter = ValuesEmulator.getString(pipeline,"criteriaFilter");
            String modelCriteriaFilter = ValuesEmulator.getString(pipeline,"modelCriteriaFilter");
            boolean isCustomIDExact = ValuesEmulator.getBoolean(pipeline,"isCustomIDExact");

            // Unlike getInstanceList, the pipeline is passed in as well, alongside user and
            // locale.
            BasicList bl = Instance.getInstanceListWithFilter(
                            Service.getUser(),session.getLocale(),pipeline,modelIDSet,nameInput,statusSet,id,parentid,
                            customid,dateCreated,fromDate, toDate, stepid, user, role, maxRows,isAnd,criteriaFilter,
                            modelCriteriaFilter,isCustomIDExact);

            //Sorting the BasicList
           String sortBy = (String)ValuesEmulator.get(pipeline,"sortColumn");
           String sortOrder = (String)ValuesEmulator.get(pipeline,"sortAscending");

           // Same sort rule as getInstanceList: both inputs must be non-empty, and only exact
           // "true" means ascending.
           if (sortBy != null && !sortBy.equals("") && sortOrder != null && !sortOrder.equals("")) {
               if (sortOrder.equals("true"))
                   bl.sort(sortBy, true);
               else
                   bl.sort(sortBy, false);
           }

           // t stays null on zero rows, so "instances" carries null in that case.
           Table t = null;
           if (bl.getRowCount() > 0) {
               t = new Table(bl.getFields());
               while (bl.next())
               t.addRow(bl.getRow());
           }

            ValuesEmulator.put(pipeline,"instances",t);

       } catch (Exception e) {
            Debug.logError(28,
                    119,e.toString());
            // Message 28 is stored before rethrowing, matching getInstanceList's error output.
            String message = PkgUtil.msg(28,e.toString());
            ValuesEmulator.put(pipeline, "message", message);
            MonitorUtil.rethrow(e,PATH,"getInstanceListWithFilter");
        }
    }




    /**
     * Runs a saved query. It loads the query definition into the pipeline, then either re-runs
     * getInstanceList with the saved input fields or runs the stored select and where clauses
     * directly.
     */
    public final static void getInstanceListByQueryName (IData pipeline)
        throws ServiceException {


        // t is declared outside the try so that both branches can assign it before the single put
        // below.
        Table t = null;
        try {
            // queryType 1 is the same type number getQueryList passes when listing queries, so
            // saved queries are looked up within that type.
            ValuesEmulator.put(pipeline,"queryType",1);
            // The load service runs against this same pipeline, and its outputs, "inputFields" or
            // the clause strings, are read back from it below.
            Service.doInvoke("wm.monitor.customQuery","loadQueryByName",pipeline);

            IData inputFields = (IData)ValuesEmulator.get(pipeline,"inputFields");

            if (inputFields != null ){

            String status = ValuesEmulator.getString(inputFields,"status");
            // A status string containing "_" is expanded into several statuses by
            // MonitorUtil.createArray; otherwise it becomes a one-element set. Either way,
            // getInstanceList then sees a non-empty "statusSet".
            if (MonitorUtil.charCheck(status,"_")){
                String[] statusSet = MonitorUtil.createArray(status,"_");
                ValuesEmulator.put(inputFields,"statusSet",statusSet);
            } else {
                ValuesEmulator.put(inputFields,"statusSet",new String [] {status});
            }
            String modelID = ValuesEmulator.getString(inputFields,"modelID");
            // Model IDs are split on "-" in the same way, producing the "modelIDSet" that
            // getInstanceList reads.
            if (MonitorUtil.charCheck(modelID,"-")){
                String[] modelIDSet = MonitorUtil.createArray(modelID,"-");
                ValuesEmulator.put(inputFields,"modelIDSet",modelIDSet);
            } else {
                ValuesEmulator.put(inputFields,"modelIDSet",new String [] {modelID});
            }
            // getInstanceList is invoked as a service with inputFields as its pipeline, so its
            // "instances" output lands in inputFields, not in this pipeline.
            Service.doInvoke("pub.monitor.process.instance","getInstanceList",inputFields);
                t = (Table) ValuesEmulator.get(inputFields,"instances");
                // The result is removed from inputFields after being taken, so the saved fields
                // left in the pipeline do not also carry the result table.
                ValuesEmulator.remove(inputFields,"instances");
            } else {
                String select = ValuesEmulator.getString(pipeline, "selectClause");
                String where = ValuesEmulator.getString(pipeline, "whereClause");
                if (select != null && where != null){
                    // The two clauses are concatenated exactly as stored, with no separator
                    // inserted between them.
                    BasicList bl = Instance.getInstanceList(select + where);
                    t = null;
                        // Same row copy as elsewhere: t stays null on zero rows.
                        if (bl.getRowCount() > 0) {
                            t = new Table(bl.getFields());
                            while (bl.next())
                            t.addRow(bl.getRow());
                    }
                }
            }
            // "instances" is null when no rows match and also when the query has no inputFields
            // and lacks either clause.
            ValuesEmulator.put(pipeline,"instances",t);

        } catch (Exception e) {
            Debug.logError(28,
                    119,e.toString());
            String message = PkgUtil.msg(28,e.toString());
            ValuesEmulator.put(pipeline, "message", message);
            MonitorUtil.rethrow(e,PATH,"getInstanceListByQueryName");
        }
    }




    /**
     * Instance search that accepts a caller-built custom data filter table. It otherwise follows
     * getInstanceList's input handling, sorting and Table copy.
     */
    public final static void getInstanceListCustomDataSet (IData pipeline)
        throws ServiceException {
        try {
            Session session = InvokeState.getCurrentSession();
            BasicList bl = null;

            String modelID = ValuesEmulator.getString(pipeline,"modelID");
            String[] modelIDSet = ValuesEmulator.getStringArray(pipeline,"modelIDSet");
            if ((modelIDSet == null) ||
                (modelIDSet != null && modelIDSet.length == 0 && modelID != null && !modelID.equals(""))){
                modelIDSet=new String[1];
                modelIDSet[0]=modelID;
            }
            String nameInput = ValuesEmulator.getString(pipeline,"modelNameInput");
            String id = ValuesEmulator.getString(pipeline,"instanceID");
            String parentid = ValuesEmulator.getString(pipeline,"parentInstanceID");
            String customid = ValuesEmulator.getString(pipeline,"customID");
            String dateCreated = ValuesEmulator.getString(pipeline,"dateCreated");
            String fd = ValuesEmulator.getString(pipeline,"fromdate");
            Long fromDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            fd = ValuesEmulator.getString(pipeline,"todate");
            Long toDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            String stepid = ValuesEmulator.getString(pipeline,"stepID");
            String user = ValuesEmulator.getString(pipeline,"user");
            String role = ValuesEmulator.getString(pipeline,"role");
            int maxRows = ValuesEmulator.getInt(pipeline,"maxRows",0);
            String[] statusList = ValuesEmulator.getStringArray(pipeline,"statusSet");
            int[] statusSet = null;
            if (statusList != null && statusList.length != 0)
                statusSet = MonitorUtil.convertProcessStatus(statusList);
            else {
                String status = ValuesEmulator.getString(pipeline,"status");
                statusSet = MonitorUtil.convertProcessStatus(new String[]{status});
            }
            String ia = ValuesEmulator.getString(pipeline,"isAnd");
            boolean isAnd = ia == null || (ia != null && ia.equalsIgnoreCase("true"));
            String[][] customTable = (String[][]) ValuesEmulator.get(pipeline,"customTable");
            // The custom table is used only when it has at least one row and its first row is
            // exactly CUSTOM_TABLE_WIDTH (5) wide. Only row 0 is checked. A table with 4 columns
            // is ignored, and the search runs without a custom filter.
            if (customTable != null && customTable.length > 0 && customTable[0].length == CUSTOM_TABLE_WIDTH)
           {
                bl = Instance.getInstanceListPublic(
                                Service.getUser(),session.getLocale(), modelIDSet, nameInput, statusSet, id,
                                parentid, customid, dateCreated, fromDate, toDate, stepid, user, role,
                                customTable, maxRows, isAnd);
           } else {
                bl = Instance.getInstanceListPublic(
                                Service.getUser(),session.getLocale(), modelIDSet, nameInput, statusSet, id, parentid,
                                customid, dateCreated, fromDate, toDate, stepid, user, role,
                                null, maxRows, isAnd);
           }

           //Sorting the BasicList
          String sortBy = (String)ValuesEmulator.get(pipeline,"sortColumn");
          String sortOrder = (String)ValuesEmulator.get(pipeline,"sortAscending");

          // Same sort rule as the other list services: only the exact text "true" sorts ascending.
          if (sortBy != null && !sortBy.equals("") && sortOrder != null && !sortOrder.equals("")) {
              if (sortOrder.equals("true"))
                  bl.sort(sortBy, true);
              else
                  bl.sort(sortBy, false);
          }

          Table t = null;
          // With zero rows t stays null.
          if (bl.getRowCount() > 0) {
              t = new Table(bl.getFields());
              while (bl.next())
              t.addRow(bl.getRow());
          }

           ValuesEmulator.put(pipeline,"instances",t);

       } catch (Exception e) {
            Debug.logError(28,
                    119,e.toString());
            String message = PkgUtil.msg(28,e.toString());
            ValuesEmulator.put(pipeline, "message", message);
            MonitorUtil.rethrow(e,PATH,"getInstanceList");
        }
    }




    /**
     * Instance search with a single custom data condition given as five separate pipeline strings.
     * They are packed into a one-row table for Instance.getInstanceListPublic.
     */
    public final static void getInstanceListCustomData (IData pipeline)
        throws ServiceException {
        try {
            Session session = InvokeState.getCurrentSession();
            BasicList bl = null;

            String modelID = ValuesEmulator.getString(pipeline,"modelID");
            String[] modelIDSet = ValuesEmulator.getStringArray(pipeline,"modelIDSet");
            if ((modelIDSet == null) ||
                (modelIDSet != null && modelIDSet.length == 0 && modelID != null && !modelID.equals(""))){
                modelIDSet=new String[1];
                modelIDSet[0]=modelID;
            }
            String nameInput = ValuesEmulator.getString(pipeline,"modelNameInput");
            String id = ValuesEmulator.getString(pipeline,"instanceID");
            String parentid = ValuesEmulator.getString(pipeline,"parentInstanceID");
            String customid = ValuesEmulator.getString(pipeline,"customID");
            String dateCreated = ValuesEmulator.getString(pipeline,"dateCreated");
            String fd = ValuesEmulator.getString(pipeline,"fromdate");
            Long fromDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            fd = ValuesEmulator.getString(pipeline,"todate");
            Long toDate =
                (fd != null && fd.length() != 0) ? MonitorUtil.parseDate(fd) : new Long(0);
            String stepid = ValuesEmulator.getString(pipeline,"stepID");
            String user = ValuesEmulator.getString(pipeline,"user");
            String role = ValuesEmulator.getString(pipeline,"role");
            int maxRows = ValuesEmulator.getInt(pipeline,"maxRows",0);
            String[] statusList = ValuesEmulator.getStringArray(pipeline,"statusSet");
            int[] statusSet = null;
            if (statusList != null && statusList.length != 0)
                statusSet = MonitorUtil.convertProcessStatus(statusList);
            else {
                String status = ValuesEmulator.getString(pipeline,"status");
                statusSet = MonitorUtil.convertProcessStatus(new String[]{status});
            }
            String ia = ValuesEmulator.getString(pipeline,"isAnd");
            boolean isAnd = ia == null || (ia != null && ia.equalsIgnoreCase("true"));

            String docName = ValuesEmulator.getString(pipeline,"documentName");
            String fieldName = ValuesEmulator.getString(pipeline,"fieldName");
            String fieldType = ValuesEmulator.getString(pipeline,"fieldType");
            String comparator = ValuesEmulator.getString(pipeline,"comparator");
            String value = ValuesEmulator.getString(pipeline,"value");

            // All five condition inputs must be non-null to build the filter. If any one is
            // missing, the search runs with no custom filter and raises no error.
            if (docName != null && fieldName != null && fieldType != null &&
                    comparator != null && value != null){
                // The column order is document name, field name, field type, comparator and value.
                // This is the same width and layout getInstanceListCustomDataSet checks for a
                // caller-built table.
                String[][] customTable = new String[1][CUSTOM_TABLE_WIDTH];
                customTable[0][0]=docName;
                customTable[0][1]=fieldName;
                customTable[0][2]=fieldType;
                customTable[0][3]=comparator;
                customTable[0][4]=value;

                bl = Instance.getInstanceListPublic(
                                Service.getUser(),session.getLocale(), modelIDSet, nameInput, statusSet, id,
                                parentid, customid, dateCreated, fromDate, toDate, stepid, user, role,
                                customTable, maxRows, isAnd);
           } else {
                bl = Instance.getInstanceListPublic(
                                Service.getUser(),session.getLocale(), modelIDSet, nameInput, statusSet, id,
                                parentid, customid, dateCreated, fromDate, toDate, stepid, user, role,
                                null, maxRows, isAnd);
           }
           //Sorting the BasicList
          String sortBy = (String)ValuesEmulator.get(pipeline,"sortColumn");
          String sortOrder = (String)ValuesEmulator.get(pipeline,"sortAscending");

          // Sorting uses the same rule as the other list services, with an extra null check on bl.
          if (bl != null && sortBy != null && !sortBy.equals("") && sortOrder != null && !sortOrder.equals("")) {
              if (sortOrder.equals("true"))
                  bl.sort(sortBy, true);
              else
                  bl.sort(sortBy, false);
          }

          Table t = null;
          if (bl != null && bl.getRowCount() > 0) {
              t = new Table(bl.getFields());
              while (bl.next())
              t.addRow(bl.getRow());
          }

           // "instances" is null when the search returns no rows.
           ValuesEmulator.put(pipeline,"instances",t);

       } catch (Exception e) {
            Debug.logError(28,
                    119,e.toString());
            String message = PkgUtil.msg(28,e.toString());
            ValuesEmulator.put(pipeline, "message", message);
            MonitorUtil.rethrow(e,PATH,"getInstanceList");
        }
    }




    /**
     * Loads one instance's details by its required "instanceID". It also reports whether the
     * current user may suspend processes.
     */
    public final static void getInstance (IData pipeline)
        throws ServiceException {
        try {
            String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            IData data = com.wm.monitor.app.Instance.getInstance(id,locale);
            ValuesEmulator.put(pipeline, "data", data);
            // contextID is copied out of the returned data to the top level of the pipeline so
            // that callers can read it without digging into "data".
            ValuesEmulator.put(pipeline, "contextID",ValuesEmulator.get(data,"contextID"));
            // processControl is a string, "true" or "false", taken from the user's processSuspend
            // setting, not a boolean.
            ValuesEmulator.put(pipeline, "processControl",
                String.valueOf(Permissions.getBooleanSetting(Service.getUser().getName(),"processSuspend")));
        } catch (Exception e) {
            MonitorUtil.rethrow(e,PATH,"getInstance");
        }
    }




    public final static void getInstanceModelInfo (IData pipeline)
        throws ServiceException {
        try {
            String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            // Same lookup as getInstance, but through getInstanceModelInfo, and with no extra
            // outputs.
            IData data = com.wm.monitor.app.Instance.getInstanceModelInfo(id,locale);
            ValuesEmulator.put(pipeline, "data", data);
        } catch (Exception e) {
            MonitorUtil.rethrow(e,PATH,"getInstanceModelInfo");
        }
    }




    /**
     * Renders an image of one instance. nodeID and imageType are optional pipeline strings passed
     * through as given.
     */
    public final static void generateInstanceImage (IData pipeline)
        throws ServiceException {
        try {
            String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
            String nodeID = ValuesEmulator.getString(pipeline, "nodeID");
            String imageType = ValuesEmulator.getString(pipeline, "imageType");
            IData data = Instance.generateInstanceImage(id,nodeID,Service.getUser(),imageType);
            ValuesEmulator.put(pipeline,"imageData",data);
        } catch (Exception e) {
            // A localised "imageError" label is set before rethrowing, so a caller that catches
            // the exception still has displayable text.
            ValuesEmulator.put(pipeline, "imageError", PkgUtil.lbl("pm.couldNotCreateImage"));

            MonitorUtil.rethrow(e,PATH,"generateInstanceImage");
        }
    }




    public final static void getInstanceSteps (IData pipeline)
        throws ServiceException {
        // id is declared outside the try so the catch block can log it. It is still null if the
        // required-parameter check itself failed.
        String id = null;
        try {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
            // Without the viewStatus permission the method writes nothing and raises no error.
            // Callers must treat absent outputs as "not permitted", not as failure.
            if (Permissions.getBooleanSetting(Service.getUser().getName(),"viewStatus")){
                IData data = Instance.getInstanceSteps(id,locale);
                Table steps = (Table)ValuesEmulator.get(data, "steps");
                // The "steps" table and the "stepNames" map from one Instance call are split into
                // two pipeline outputs: "instanceSteps" and "stepNames".
                ValuesEmulator.put(pipeline,"instanceSteps",steps);

                HashMap names = (HashMap)ValuesEmulator.get(data,"stepNames");
                ValuesEmulator.put(pipeline,"stepNames",names);
            }
        } catch (Exception e) {
            Debug.logError(903,
                    119,id,e.toString());
            // Message 903 is built from both the instance ID and the exception text.
            ValuesEmulator.put(pipeline, "message",
                    PkgUtil.msg(903,new String[]{id,e.toString()}));
            MonitorUtil.rethrow(e,PATH,"getInstanceSteps");
        }
    }




    public final static void getInstanceTransitions (IData pipeline)
        throws ServiceException {
        String id = null;
        try {
            id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
            Table t = Instance.getInstanceTransitions(id);
            // "transitions" is set only when at least one row exists. Otherwise the key is left
            // absent, not set to null.
            if (t != null && t.getRowCount() > 0)
                ValuesEmulator.put(pipeline,"transitions",t);
        } catch (Exception e) {
            // The exception object itself is logged here rather than its toString text.
            Debug.logError(904,
                    119,id,e);
            MonitorUtil.rethrow(e,PATH,"getInstanceTransitions");
        }
    }




    /**
     * Returns an instance's activity log, which needs the viewActivityLog permission. It resolves
     * step names either from the caller or by running getInstanceSteps first.
     */
    public final static void getInstanceActivityLogs (IData pipeline)
        throws ServiceException {
        try {
            if (Permissions.getBooleanSetting(Service.getUser().getName(),"viewActivityLog")){
                boolean inputStepNames = false;
                HashMap names = (HashMap)ValuesEmulator.get(pipeline,"stepNames");
                // Names supplied by the caller are reused only when the map has at least one
                // entry. An empty map is treated as absent, and the steps are reloaded.
                if (names != null && names.size() >= 1){
                    inputStepNames = true;
                } else {
                    // getInstanceSteps writes "instanceSteps" and "stepNames" into this pipeline
                    // and needs "instanceID". If the user lacks viewStatus, nothing is written and
                    // names stays null.
                    getInstanceSteps(pipeline);
                    names = (HashMap)ValuesEmulator.get(pipeline,"stepNames");
                }
                // instanceID is read without the required-parameter check. On the reload path, a
                // missing ID has already failed inside getInstanceSteps.
                String instanceID = (String)ValuesEmulator.get(pipeline,"instanceID");
                Table t = Instance.getInstanceActivityLogs(instanceID,names);
                ValuesEmulator.put(pipeline,"activityLog",t);
                // "instanceSteps" is always removed, even when the caller supplied it. "stepNames"
                // is removed only when this method added it, so names passed in by the caller
                // survive.
                ValuesEmulator.remove(pipeline,"instanceSteps");
                if (!inputStepNames) ValuesEmulator.remove(pipeline, "stepNames");
            }
        } catch (Exception e) {
            Debug.logError(46,
                    119,e.toString());
            // Message 46 is left in the pipeline before rethrowing.
            ValuesEmulator.put(pipeline, "message",PkgUtil.msg(46,e.toString()));
            MonitorUtil.rethrow(e,PATH,"getInstanceActivityLogs");
        }
    }




    public final static void getInstanceCustomData (IData pipeline)
        throws ServiceException {
        try {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            // The required "instanceID" is checked before the permission test, so a missing ID
            // fails even for users without viewCustomData.
            String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
            String recent = (String)ValuesEmulator.get(pipeline,"recent");
            String docName = (String)ValuesEmulator.get(pipeline,"documentName");
            String fieldName = (String)ValuesEmulator.get(pipeline,"fieldName");
            String sort = (String)ValuesEmulator.get(pipeline,"sortBy");
            String sortOrder = (String)ValuesEmulator.get(pipeline,"sortOrder");
            // Without viewCustomData nothing is written and no error is raised.
            if (Permissions.getBooleanSetting(Service.getUser().getName(),"viewCustomData")){
                Table table = Instance.getInstanceCustomData(id,recent,docName,fieldName,sort,sortOrder,locale);
                int rowCount = table.getRowCount();
               // Each row's STRINGVALUE is passed through ESAPI's HTML decoder and written back in
               // place. For example, "&lt;b&gt;" becomes "<b>". Rows whose STRINGVALUE is null are
               // left unchanged.
               for (int rowId =0;rowId<rowCount;rowId++) 
               {
                  Values row = table.getRow(rowId);
                  String stringValue = row.getString("STRINGVALUE");
                  if (stringValue != null) 
                    {
                      Encoder encoder = ESAPI.encoder();
                      String decodedString = encoder.decodeForHTML(stringValue);
                      row.put("STRINGVALUE",decodedString);  
                      // Values returned by getRow are written back with updateRow so that the
                      // decoded text ends up in the table.
                      table.updateRow(rowId,row);
                     }
               }            
                ValuesEmulator.put(pipeline,"customData",table);
            }
        } catch (Exception e) {
            Debug.logError(55,
                    119,e);
            ValuesEmulator.put(pipeline, "message",PkgUtil.msg(55,e.toString()));
            MonitorUtil.rethrow(e,PATH,"getInstanceCustomData");
        }
    }




    public final static void getInstanceConversationID (IData pipeline)
        throws ServiceException {
        try {
            String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
            // The conversation ID is stored as returned, under "conversationID".
            String convid = com.wm.monitor.app.Instance.getInstanceConversationID(id);
            ValuesEmulator.put(pipeline,"conversationID",convid);
        } catch (Exception e) {
            Debug.logError(44,
                    119,e.toString());
            ValuesEmulator.put(pipeline, "message", PkgUtil.msg(44,e.toString()));
            MonitorUtil.rethrow(e,PATH,"getInstanceConversationID");
        }
    }




    public final static void getInstanceErrors (IData pipeline)
        throws ServiceException {
        try {
            String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
            // The error table is stored as returned, under "instanceErrors".
            Table t = com.wm.monitor.app.Instance.getInstanceErrors(id);
            ValuesEmulator.put(pipeline,"instanceErrors",t);
        } catch (Exception e) {
            // Failures here are logged at critical level, unlike the other services, which use
            // error level.
            Debug.logCritical(213,
                    119,e.toString());
            ValuesEmulator.put(pipeline, "message", PkgUtil.msg(213, e.toString()));
            MonitorUtil.rethrow(e,PATH,"getInstanceErrors");
        }
    }




    /**
     * Builds an instance's control table. It runs only when the user holds processSuspend or
     * processResubmit, and otherwise writes nothing.
     */
    public final static void getInstanceControl (IData pipeline)
        throws ServiceException {
        try {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            if (Permissions.getBooleanSetting(Service.getUser().getName(),"processSuspend") ||
                        Permissions.getBooleanSetting(Service.getUser().getName(),"processResubmit")){
                String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
                // The step-name map is needed by getInstanceControl, so steps are loaded first.
                // This is done without the viewStatus check that getInstanceSteps applies.
                IData data = Instance.getInstanceSteps(id,locale);
                HashMap names = (HashMap)ValuesEmulator.get(data,"stepNames");
                if (names == null) {
                    IData stepData = Instance.getInstanceSteps(id,locale);
                    names = (HashMap)ValuesEmulator.get(stepData, "stepNames");
                }
                Table t = Instance.getInstanceControl(id,locale,names);
                // The control table goes through MonitorUtil.storeInPipeAndSession under
                // "instanceControl" rather than a plain pipeline put.
                MonitorUtil.storeInPipeAndSession("instanceControl",t,pipeline);
            }
        } catch (Exception e) {
            Debug.logError(47,
                    119,e.toString());
            ValuesEmulator.put(pipeline, "message",PkgUtil.msg(47,e.toString()));
            MonitorUtil.rethrow(e,PATH,"getInstanceControl");
        }
    }




    public final static void getFieldNames (IData pipeline)
        throws ServiceException {
        try {
            String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
            // Field names for one instance are stored under "fieldNames" through the same
            // pipeline-and-session helper.
            Table t = com.wm.monitor.app.Instance.getFieldNames(id);
            MonitorUtil.storeInPipeAndSession("fieldNames",t,pipeline);
        } catch (Exception e) {
            // Here the message is set before logging, the reverse of most other services. Both
            // happen before rethrowing.
            ValuesEmulator.put(pipeline, "message",PkgUtil.msg(56,e.toString()));
            Debug.logError(56,
                    119,e);
            MonitorUtil.rethrow(e,PATH,"getFieldNames");
        }
    }




    public final static void getDocumentNames (IData pipeline)
        throws ServiceException {
        try {
        String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
        // Document names for one instance are stored under "documentNames" through the same
        // pipeline-and-session helper.
        Table t = com.wm.monitor.app.Instance.getDocumentNames(id);
            MonitorUtil.storeInPipeAndSession("documentNames",t,pipeline);
        } catch (Exception e) {
            ValuesEmulator.put(pipeline, "message",PkgUtil.msg(57,e.toString()));
            Debug.logError(57,
                    119,e);
            MonitorUtil.rethrow(e,PATH,"getDocumentNames");
        }
    }




    /**
     * Lists the current user's saved queries of type 1, the type getInstanceListByQueryName loads.
     * Unlike the other services it declares MonitorException.
     */
    public final static void getQueryList (IData pipeline)
        throws MonitorException {
        try {
            // The "display" flag is passed straight to QueryAttributes.getQueryList.
            boolean display = ValuesEmulator.getBoolean(pipeline, "display");
            Table t = QueryAttributes.getQueryList(Service.getUser().getName(),1,display);
            ValuesEmulator.put(pipeline,"queryList",t);
        } catch (Exception e) {
            Debug.logError(844,
                    119,e.toString());
            ValuesEmulator.put(pipeline, "message",PkgUtil.msg(844,e.toString()));
            MonitorUtil.rethrow(e,PATH,"getQueryList");
        }
    }

    /**
     * Used as the service-folder label in every rethrow. The same text is the folder name
     * getInstanceListByQueryName uses to invoke getInstanceList.
     */
    public static final String PATH="pub.monitor.process.instance";
    /**
     * Number of columns in one custom-data filter row: document name, field name, field type,
     * comparator and value, as filled in getInstanceListCustomData.
     */
    public static final int CUSTOM_TABLE_WIDTH = 5;

}
