/*
 * Seeds the test databases with models, instances, steps, custom data, a model image and saved
 * queries, then calls services of the pub.monitor.process.instance folder through TestSupport and
 * checks the tables and values they put in the pipeline. setUp runs once and every test reads the
 * same seeded rows, so the last test, which switches document-level security on, has to switch it
 * off again. Results are compared as comma-joined column values, so each expected string also
 * fixes the row order the service returns.
 */
package pub.monitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.db.ProcessAccess;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wm.monitor.TestSupport;
import wm.monitor.admin;

public class InstanceTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        // The monitor.cnf keeps document-level security off, so the services return unfiltered
        // rows until dlsSettingsLimitWhatIsShown turns it on.
        TestSupport.home("wm.monitor.dlsEnabled=false\n");
        TestSupport.databases();
        ProcessAccess pa = new ProcessAccess();
        pa.execUpdate("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, PROCESSNAME, PROCESSVERSION) VALUES ('M1', 'Orders', 1), ('M2', 'Invoices', 2)");
        pa.execUpdate("INSERT INTO WMPROCESSSTEP VALUES ('M1', 'S1', 'Receive'), ('M1', 'S2', 'Ship')");
        // Each instance but I4 gets two rows: a first with status 1 and a later one with status 3
        // for I1, 2 for I2 and 4 for I3, which the recent-list assertions pair with failed,
        // completed and suspended. I4's only row carries the current time while all others carry
        // times a few seconds after 1970, which is what lets dateCreated=lastDay pick I4 alone. I2
        // is the only row set with a parent, I1.
        pa.execUpdate("INSERT INTO WMPROCESS VALUES ('I1', NULL, 1, 'C-100', 'M1', 1, 'conv1', 'ctx1', 1, 1000), "
                      + "('I1', NULL, 1, 'C-100', 'M1', 1, 'conv1', 'ctx1', 3, 5000), ('I2', 'I1', 1, 'C-200', 'M2', 2, NULL, NULL, 1, 2000), "
                      + "('I2', 'I1', 1, 'C-200', 'M2', 2, NULL, NULL, 2, 6000), ('I3', NULL, 1, 'X-300', 'M1', 1, NULL, NULL, 1, 3000), "
                      + "('I3', NULL, 1, 'X-300', 'M1', 1, NULL, NULL, 4, 7000), ('I4', NULL, 1, 'C-400', 'M2', 2, NULL, NULL, 1, ?)",
                      System.currentTimeMillis());
        // alice as clerk on S1 belongs to I1 and bob as boss on S2 to I2; the user, role and step
        // criteria below rely on these two rows.
        pa.execUpdate("INSERT INTO WMSTEP VALUES ('I1', 'S1', 1, 2, 'alice', 'clerk', 1100), ('I2', 'S2', 1, 2, 'bob', 'boss', 2100)");
        // I1 has two values for total, 42 and then 50, so "recent" reads must yield 50; the note
        // keeps an HTML entity and I3 has the single total 7.
        pa.execUpdate("INSERT INTO WMCUSTOMDATA VALUES ('I1', 'Order', 'total', '42', 1200), ('I1', 'Order', 'total', '50', 1300), "
                      + "('I1', 'Order', 'note', 'a &amp; b', 1400), ('I3', 'Order', 'total', '7', 3100)");
        pa.execUpdate("INSERT INTO WMTRANSITION VALUES ('I1', 'S1', 'S2', 1150)");
        pa.execUpdate("INSERT INTO WMACTIVITYLOG VALUES ('I1', 'S1', 'received', 1120)");
        pa.execUpdate("INSERT INTO WMERROR VALUES ('I1', 'S2', 'boom', 4900)");
        pa.execUpdate("INSERT INTO WMPROCESSCONTROL VALUES ('I1', 'S2', 'resubmit', 'Administrator', 5100)");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 30 by 20 PNG is stored as the image of model M1 only, so I1 and I3 have an image and
        // the M2 instance I2 does not.
        pa.execUpdate("INSERT INTO WMPROCESSIMAGE (PROCESSKEY, STEPID, TYPE, PROCESSIMAGE) VALUES ('M1', NULL, 1, ?)", png.toByteArray());
        // The first saved query is held as criteria text, the second as SQL plus a WHERE part, and
        // the third, whose third value is 4 rather than 1, appears in neither query list below.
        pa.execUpdate("INSERT INTO WMSAVEDQUERY VALUES ('Administrator', 'failed', 1, 1, 'status=failed_completed\\nmodelID=M1-M2', NULL, NULL), "
                      + "('Administrator', 'bySql', 1, 0, NULL, 'SELECT DISTINCT INSTANCEID FROM WMPROCESS', ' WHERE STATUS = 4'), "
                      + "('Administrator', 'documents', 4, 1, NULL, 'SELECT 1', '')");
    }

    static IData call(String service, Object... inputs) throws Exception
    {
        return TestSupport.call("pub.monitor.process.instance:" + service, inputs);
    }

    static String col(IData pipeline, String key, String column)
    {
        return TestSupport.col(pipeline, key, column);
    }

    /**
     * Runs getInstanceList with the given name, value pairs and returns its INSTANCEID column
     * joined by commas.
     */
    static String ids(Object... inputs) throws Exception
    {
        return col(call("getInstanceList", inputs), "instances", "INSTANCEID");
    }

    @Test
    void recentListsAndProcessList() throws Exception
    {
        // I1 ends with status 3, the only instance that does.
        assertEquals("I1", col(call("getRecentlyFailed"), "recentlyFailed", "INSTANCEID"));
        assertEquals("Orders", col(call("getRecentlyFailed"), "recentlyFailed", "MODELNAME"));
        assertEquals("I2", col(call("getRecentlyCompleted"), "recentlyCompleted", "INSTANCEID"));
        assertEquals("I3", col(call("getRecentlySuspended"), "recentlySuspended", "INSTANCEID"));
        // Newest first by creation time: I4 (now), then I3 at 3000, I2 at 2000 and I1 at 1000.
        assertEquals("I4,I3,I2,I1", col(call("getRecentlyCreated"), "recentlyCreated", "INSTANCEID"));
        // Each model name appears once, in alphabetical order.
        assertEquals("Invoices,Orders", col(call("getProcessList"), "processNames", "PROCESSNAME"));
    }

    @Test
    void instanceListCriteria() throws Exception
    {
        // The empty entry in the set adds no instance; failed matches I1 and completed matches I2.
        assertEquals("I2,I1", ids("statusSet", new String[] {"failed", "", "completed"}));
        // An empty modelIDSet does not override modelID, so both M2 instances come back.
        assertEquals("I4,I2", ids("modelID", "M2", "modelIDSet", new String[0]));
        assertEquals("I4,I2", ids("modelNameInput", "Invoices"));
        assertEquals("I2", ids("modelIDSet", new String[] {"M2"}, "status", "completed"));
        // With isAnd false the criteria are joined by OR: the M2 instances I4 and I2 plus the
        // suspended M1 instance I3.
        assertEquals("I4,I3,I2", ids("modelIDSet", new String[] {"M2"}, "status", "suspended", "isAnd", "false"));
        // An unknown status gives an empty list rather than an error.
        assertEquals("", ids("status", "nosuchstatus"));
        // 2000 ms after the epoch is 00:00:02, so a range from and to that second matches only
        // I2's creation time.
        assertEquals("I2", ids("fromdate", "1970-01-01 00:00:02", "todate", "1970-01-01 00:00:02"));
        assertEquals("I4", ids("dateCreated", "lastDay"));
        assertEquals("I1", ids("stepID", "S1", "user", "alice", "role", "clerk"));
        // OR of user bob (I2, step row 2) and role clerk (I1, step row 1).
        assertEquals("I2,I1", ids("user", "bob", "role", "clerk", "isAnd", "false"));
        // maxRows is applied before the sort: the default newest-first order gives I4,I3, and
        // sorting those two by INSTANCEID ascending gives I3,I4.
        assertEquals("I3,I4", ids("maxRows", "2", "sortColumn", "INSTANCEID", "sortAscending", "true"));
        // An empty parentInstanceID does not narrow the list; I1's parent is NULL and it still
        // matches.
        assertEquals("I1", ids("parentInstanceID", "", "instanceID", "I1", "customID", "C-100"));
    }

    @Test
    void pagedListMatchesTheKeyword() throws Exception
    {
        IData out = call("getPagedInstanceList", "keyword", "C-1");
        // The regex drops the leading bracketed group of the value's string form, up to its first
        // closing bracket, leaving the rows. The one row for keyword C-1 holds I1's first status
        // and time (1, 1000) and its latest (3, 5000) together with the model name Orders.
        assertEquals("[[I1, null, 1, C-100, M1, Orders, 1, 1, 1000, 3, 5000]]", String.valueOf(ValuesEmulator.get(out, "instances")).replaceAll("^\\[.*?\\]", ""));
        // A partial keyword matches the custom IDs starting with C-, leaving out I3's X-300.
        assertEquals("I4,I2,I1", col(call("getPagedInstanceList", "keyword", "C-"), "instances", "instanceId"));
        assertEquals("", col(call("getPagedInstanceList", "keyword", "C-", "isExactMatch", "true"), "instances", "instanceId"));
        // With isExactMatch the keyword must equal a whole value: C- matches nothing, while Orders
        // matches the model name of I3 and I1.
        assertEquals("I3,I1", col(call("getPagedInstanceList", "keyword", "Orders", "isExactMatch", "true"), "instances", "instanceId"));
    }

    @Test
    void listWithFilters() throws Exception
    {
        String t = "instances";
        // The two filters are SQL conditions on the instance and the model rows; together they
        // keep the C-prefixed custom IDs of version-2 models, I4 and I2.
        assertEquals("I4,I2", col(call("getInstanceListWithFilter", "criteriaFilter", "CUSTOMID LIKE 'C%'",
                                       "modelCriteriaFilter", "PROCESSVERSION = 2"), t, "INSTANCEID"));
        // customID matches by prefix unless isCustomIDExact is true, in which case C- equals no
        // custom ID.
        assertEquals("I4,I2,I1", col(call("getInstanceListWithFilter", "customID", "C-"), t, "INSTANCEID"));
        assertEquals("", col(call("getInstanceListWithFilter", "customID", "C-", "isCustomIDExact", "true"), t, "INSTANCEID"));
    }

    @Test
    void customDataCriteria() throws Exception
    {
        String t = "instances";
        // Worked cases against the latest totals (I1 50, I3 7) and I1's earlier 42: as numbers,
        // 50>45 gives I1, 7 and 42 are below 45, and 7.0 equals 7. As strings, only "42" sorts
        // below "45" ("7" sorts after it), only "7" is >= "7", and I1's 50 differs from 42. The
        // last case searches the note for the literal entity text.
        String[][] comparisons = {{"number", ">", "45", "I1"}, {"number", "<", "45", "I3,I1"}, {"number", "=", "7.0", "I3"},
                                  {"string", "<", "45", "I1"}, {"string", ">=", "7", "I3"}, {"string", "!=", "42", "I3,I1"},
                                  {"string", "contains", "&amp;", "I1"}};
        for (int i = 0; i < comparisons.length; i++)
        {
            // The first six cases compare the total field and the seventh compares the note.
            IData out = call("getInstanceListCustomData", "documentName", "Order", "fieldName", i < 6 ? "total" : "note",
                             "fieldType", comparisons[i][0], "comparator", comparisons[i][1], "value", comparisons[i][2]);
            assertEquals(comparisons[i][3], col(out, t, "INSTANCEID"), comparisons[i][1] + comparisons[i][2]);
        }
        String[][] both = {{"Order", "total", "number", ">", "45"}, {"Order", "note", "string", "=", "a &amp; b"}};
        // Two custom-data conditions joined by AND by default: I1 has both a total above 45 and
        // the note.
        assertEquals("I1", col(call("getInstanceListCustomDataSet", "customTable", both), t, "INSTANCEID"));
        both[1][4] = "x";
        assertEquals("", col(call("getInstanceListCustomDataSet", "customTable", both), t, "INSTANCEID"));
        // With isAnd false one condition is enough, so I1 matches on its total alone.
        assertEquals("I1", col(call("getInstanceListCustomDataSet", "customTable", both, "isAnd", "false"), t, "INSTANCEID"));
        try
        {
            // A comparator outside the supported ones must end in a ServiceException instead of a
            // result.
            call("getInstanceListCustomData", "documentName", "Order", "fieldName", "total", "fieldType", "string",
                 "comparator", "; DROP TABLE WMPROCESS", "value", "1");
            fail();
        }
        catch (ServiceException e)
        {
        }
    }

    @Test
    void savedQueriesOfEitherForm() throws Exception
    {
        // The criteria text asks for failed or completed instances of M1 or M2, giving I2 and I1.
        assertEquals("I2,I1", col(call("getInstanceListByQueryName", "queryName", "failed"), "instances", "INSTANCEID"));
        assertEquals("I3", col(call("getInstanceListByQueryName", "queryName", "bySql"), "instances", "INSTANCEID"));
        // display=true lists only the query whose fourth value is 1; without it both type-1
        // queries appear, sorted by name.
        assertEquals("failed", col(call("getQueryList", "display", "true"), "queryList", "QUERYNAME"));
        assertEquals("bySql,failed", col(call("getQueryList"), "queryList", "QUERYNAME"));
    }

    @Test
    void oneInstance() throws Exception
    {
        assertEquals("ctx1", ValuesEmulator.get(call("getInstance", "instanceID", "I1"), "contextID"));
        assertEquals("Orders", ValuesEmulator.get((IData)ValuesEmulator.get(call("getInstanceModelInfo", "instanceID", "I1"), "data"), "modelName"));
        assertEquals("conv1", ValuesEmulator.get(call("getInstanceConversationID", "instanceID", "I1"), "conversationID"));
        IData steps = call("getInstanceSteps", "instanceID", "I1");
        assertEquals("alice", col(steps, "instanceSteps", "USERNAME"));
        // stepNames maps each step ID of I1's model M1 to its name from WMPROCESSSTEP.
        assertEquals("{S1=Receive, S2=Ship}", ValuesEmulator.get(steps, "stepNames").toString());
        assertEquals("S2", col(call("getInstanceTransitions", "instanceID", "I1"), "transitions", "TOSTEPID"));
        assertEquals("Receive", col(call("getInstanceActivityLogs", "instanceID", "I1"), "activityLog", "STEPNAME"));
        assertEquals("boom", col(call("getInstanceErrors", "instanceID", "I1"), "instanceErrors", "ERRORMESSAGE"));
        // The control row records step S2, which is shown by its name Ship from the model's steps.
        assertEquals("Ship:resubmit", col(call("getInstanceControl", "instanceID", "I1"), "instanceControl", "STEPNAME") + ":"
                     + col(call("getInstanceControl", "instanceID", "I1"), "instanceControl", "ACTION"));
        assertEquals("note,total", col(call("getFieldNames", "instanceID", "I1"), "fieldNames", "FIELDNAME"));
        assertEquals("Order", col(call("getDocumentNames", "instanceID", "I1"), "documentNames", "DOCUMENTNAME"));
        // recent=true keeps the latest value of each field, so total is 50 rather than 42, and the
        // note's entity is decoded to "a & b"; FIELDNAME desc puts total before note.
        IData data = call("getInstanceCustomData", "instanceID", "I1", "recent", "true", "sortBy", "FIELDNAME", "sortOrder", "desc");
        assertEquals("50,a & b", col(data, "customData", "STRINGVALUE"));
        // Without recent both totals come back; sorted descending by string value, 50 is first.
        assertEquals("50", col(call("getInstanceCustomData", "instanceID", "I1", "fieldName", "total", "sortBy", "STRINGVALUE",
                                    "sortOrder", "desc"), "customData", "STRINGVALUE").split(",")[0]);
    }

    @Test
    void instanceImage() throws Exception
    {
        // I1's model M1 has the stored 30 by 20 PNG, so an image file is written under
        // admin.IMAGE_DIRECTORY.
        IData image = (IData)ValuesEmulator.get(call("generateInstanceImage", "instanceID", "I1"), "imageData");
        String name = (String)ValuesEmulator.get(image, "fileName");
        assertTrue(name.startsWith(admin.JPEG_FILE_BASE) && new File(admin.IMAGE_DIRECTORY, name).exists());
        // The stored PNG is 20 high and 30 wide, so the reported size must match it.
        assertEquals("20x30", ValuesEmulator.get(image, "height") + "x" + ValuesEmulator.get(image, "width"));
        IData pipeline = IDataFactory.create();
        ValuesEmulator.put(pipeline, "instanceID", "I2");
        try
        {
            // Called directly so the same pipeline can be read after the exception; I2's model M2
            // has no stored image.
            Service.doInvoke("pub.monitor.process.instance", "generateInstanceImage", pipeline);
            fail();
        }
        catch (ServiceException e)
        {
            // The error text is put in the pipeline before the ServiceException is thrown.
            assertEquals("The process image could not be created.", ValuesEmulator.get(pipeline, "imageError"));
        }
    }

    @Test
    void missingInstanceIDFails() throws Exception
    {
        String[] services = {"getInstance", "getInstanceModelInfo", "generateInstanceImage", "getInstanceSteps",
                             "getInstanceTransitions", "getInstanceCustomData", "getInstanceConversationID",
                             "getInstanceErrors", "getInstanceControl", "getFieldNames", "getDocumentNames"};
        for (int i = 0; i < services.length; i++)
        {
            try
            {
                call(services[i]);
                fail(services[i]);
            }
            catch (ServiceException e)
            {
                // Each service must reject a call without instanceID with a message naming that
                // input.
                assertTrue(e.getMessage().contains("instanceID"), services[i]);
            }
        }
    }

    @Test
    void dlsSettingsLimitWhatIsShown() throws Exception
    {
        // From here document-level security applies to the user named by host.user; bob has no
        // portal grants yet, so he may see neither custom data nor steps.
        Permissions.dlsEnabled = true;
        System.setProperty("host.user", "bob");
        assertNull(ValuesEmulator.get(call("getInstanceCustomData", "instanceID", "I1"), "customData"));
        assertNull(ValuesEmulator.get(call("getInstanceSteps", "instanceID", "I1"), "instanceSteps"));
        // The stub security service grants bob viewCustomData, which shows custom data again while
        // steps stay hidden.
        System.setProperty("portal.grants.bob", "viewCustomData");
        // The replace makes the check independent of the order in which the two fields come back.
        assertEquals("note,total", col(call("getInstanceCustomData", "instanceID", "I1", "recent", "true"), "customData", "FIELDNAME").replace("total,note", "note,total"));
        // Switched back so tests that run later in this JVM see unfiltered data again.
        System.clearProperty("host.user");
        Permissions.dlsEnabled = false;
    }
}
