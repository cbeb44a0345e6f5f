/*
 * Exercises the pub.monitor.archive services through TestSupport against the ProcessAudit and
 * Archive databases. Each of five operations is checked to copy old rows of a chosen status to
 * Archive, to delete old rows by age, and to refuse bad inputs and users without the privilege.
 * Further tests check that an overdue EXECUTING log entry becomes ERROR only past its limit, and
 * that operation parameters are stored. The tests share static connections and the rows the
 * databases hold between them.
 */
package pub.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;

import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wm.monitor.TestSupport;

public class ArchiveTest
{
    static ProcessAccess pa = new ProcessAccess();
    /**
     * Archive is where archived rows are copied.
     */
    static ProcessAccess archive = new ProcessAccess("Archive");
    // Each operation with the table and key of its data
    static String[][] operations = {{"processArchive", "WMPROCESS", "INSTANCEID"}, {"serviceArchive", "WMSERVICE", "ID"},
                                    {"activationArchive", "WMACTIVATION", "ID"}, {"documentArchive", "WMDOCUMENT", "DOCUMENTID"},
                                    {"serverArchive", "WMSERVERLOG", "ID"}};

    @BeforeAll
    static void setUp() throws Exception
    {
        // DLS is off and Administrator is the super user, so the calls need no privilege until a
        // test turns DLS on.
        TestSupport.home("wm.monitor.dlsEnabled=false\nwm.monitor.dlsSuperUser=Administrator\n");
        TestSupport.databases();
    }

    static IData call(String service, Object... inputs) throws Exception
    {
        return TestSupport.call("pub.monitor.archive:" + service, inputs);
    }

    // Old rows a and b, an old row f of another status, and a new row n
    static void insert(String[] op, String prefix) throws Exception
    {
        // Only the first three tables get a STATUS column here. The others get just key and
        // timestamp.
        boolean status = op[1].equals("WMPROCESS") || op[1].equals("WMSERVICE") || op[1].equals("WMACTIVATION");
        String sql = "INSERT INTO " + op[1] + " (" + op[2] + ", AUDITTIMESTAMP" + (status ? ", STATUS) VALUES (?, ?, ?)" : ") VALUES (?, ?)");
        String[] ids = status ? new String[] {"a", "b", "f", "n"} : new String[] {"a", "b", "n"};
        for (int i = 0; i < ids.length; i++)
        {
            // Rows a, b and f are stamped 1000 ms, older than any cutoff used here. Row n carries
            // the current time, so date and days filters keep it.
            long time = ids[i].equals("n") ? System.currentTimeMillis() : 1000;
            // Status 2 is completed and 3 is failed, by their places in PROCESS_STATUSES.
            Object[] values = status ? new Object[] {prefix + ids[i], time, ids[i].equals("f") ? 3 : 2} : new Object[] {prefix + ids[i], time};
            pa.execUpdate(sql, values);
        }
    }

    static String keys(ProcessAccess db, String[] op) throws Exception
    {
        // Keys are concatenated in sorted order, so rows a, b and n under prefix x read xaxbxn.
        // DISTINCT collapses repeated keys.
        BasicList bl = db.getList("SELECT DISTINCT " + op[2] + " FROM " + op[1] + " ORDER BY " + op[2]);
        String keys = "";
        while (bl.next())
        {
            keys += bl.getRow()[0];
        }
        return keys;
    }

    @Test
    void eachOperationArchivesThenDeletes() throws Exception
    {
        // A step and a document body tied to key xa, so the checks at the end can see that the
        // archive runs carry these dependent rows along.
        pa.execUpdate("INSERT INTO WMSTEP (INSTANCEID, STEPID, AUDITTIMESTAMP) VALUES ('xa', 'S1', 1000)");
        pa.execUpdate("INSERT INTO WMDOCUMENTCONTENT VALUES ('xa', 'id=1')");
        for (int i = 0; i < operations.length; i++)
        {
            String[] op = operations[i];
            insert(op, "x");
            // Archives completed rows up to the todate cutoff. The modelId array holds only empty
            // entries, which act as no model filter. batchSize 1 does not stop both old rows from
            // moving.
            IData out = call(op[0], "todate", "2000-01-01 00:00:00", "archiveAction", "archive", "status", "completed",
                             "batchSize", "1", "modelId", new String[] {"", null});
            assertTrue(ValuesEmulator.getString(out, "message").endsWith("archived."), op[0]);
            // The failed row xf stays in the three status tables, because only completed rows were
            // archived. xn stays because it is newer than the cutoff.
            assertEquals((i < 3 ? "xf" : "") + "xn", keys(pa, op), op[0]);
            assertEquals("xaxb", keys(archive, op), op[0]);
            insert(op, "y");
            // Deleting by age with no status removes every old row, including xf left from the
            // archive run, and copies nothing to Archive.
            out = call(op[0], "days", "1", "archiveAction", "delete", "batchSize", "10", "locale", "en");
            assertTrue(ValuesEmulator.getString(out, "message").endsWith("deleted."), op[0]);
            assertEquals("xnyn", keys(pa, op), op[0]);
            assertEquals("xaxb", keys(archive, op), op[0]);
        }
        assertEquals("xa", keys(archive, new String[] {"", "WMSTEP", "INSTANCEID"}));
        assertEquals("xa", keys(archive, new String[] {"", "WMDOCUMENTCONTENT", "DOCUMENTID"}));
        assertEquals("", keys(pa, new String[] {"", "WMSTEP", "INSTANCEID"}));
        // Two completed old processes of models M1 and M2. Deleting with modelId M2 leaves za of
        // M1 in place.
        pa.execUpdate("INSERT INTO WMPROCESS (INSTANCEID, PROCESSKEY, STATUS, AUDITTIMESTAMP) VALUES ('za', 'M1', 2, 1000), ('zb', 'M2', 2, 1000)");
        call("processArchive", "days", "1", "archiveAction", "delete", "batchSize", "5", "modelId", new String[] {"M2"});
        assertEquals("xnynza", keys(pa, operations[0]));
    }

    @Test
    void badInputsAndMissingPrivilegeChangeNothing() throws Exception
    {
        // In turn: days missing, days not a number, batchSize not a number, and an unknown action.
        String[][] inputs = {{"archiveAction", "delete", "batchSize", "5"}, {"days", "x", "archiveAction", "delete", "batchSize", "5"},
                             {"days", "1", "archiveAction", "delete", "batchSize", "many"}, {"days", "1", "archiveAction", "move", "batchSize", "5"}};
        for (int i = 0; i < operations.length; i++)
        {
            insert(operations[i], "w");
            for (int j = 0; j < inputs.length; j++)
            {
                String error = ValuesEmulator.getString(call(operations[i][0], (Object[])inputs[j]), "errorMessage");
                assertTrue(error.startsWith("The operation failed"), operations[i][0] + j);
            }
            // After the failed runs, getArchiveStatus reports ERROR.
            assertEquals("ERROR", TestSupport.col(call("getArchiveStatus"), "archiveStatus", "STATUS"));
            // With DLS on and host.user set to bob, who is not the super user, the call needs the
            // privilege. Message 323 is expected and row wa must survive.
            Permissions.dlsEnabled = true;
            System.setProperty("host.user", "bob");
            IData out = call(operations[i][0], "days", "1", "archiveAction", "delete", "batchSize", "5");
            assertEquals(PkgUtil.msg(323), ValuesEmulator.get(out, "errorMessage"), operations[i][0]);
            assertNull(ValuesEmulator.get(out, "message"));
            assertTrue(keys(pa, operations[i]).contains("wa"));
            // Granting bob PRIV_ALIAS through portal.grants lets the same call delete.
            System.setProperty("portal.grants.bob", pub.monitor.archive.PRIV_ALIAS);
            assertTrue(ValuesEmulator.getString(call(operations[i][0], "days", "1", "archiveAction", "delete", "batchSize", "5"), "message").endsWith("deleted."));
            // The properties and the DLS flag are reset so the next operation and later tests run
            // without privilege checks.
            System.clearProperty("portal.grants.bob");
            System.clearProperty("host.user");
            Permissions.dlsEnabled = false;
        }
    }

    @Test
    void statusSetToErrorOnlyPastTheLimit() throws Exception
    {
        // Empties the log so the first call finds no entry for any procedure.
        pa.execUpdate("DELETE FROM WMARCHIVELOG");
        // Message 329 wrapping 334 is what the service answers when the log holds nothing.
        String none = PkgUtil.msg(329, PkgUtil.msg(334));
        assertEquals(none, ValuesEmulator.get(call("setArchiveStatusToError", "maxHours", "1", "maxMinutes", "0", "procedureName", "processArchive"), "message"));
        // An EXECUTING entry for processArchive that started 7200000 ms, two hours, ago.
        pa.execUpdate("INSERT INTO WMARCHIVELOG (STARTTIME, PROCEDURENAME, STATUS) VALUES (?, 'processArchive', 'EXECUTING')",
                      new Timestamp(System.currentTimeMillis() - 7200000L));
        IData out = call("setArchiveStatusToError", "maxHours", "1", "maxMinutes", "0", "procedureName", "serviceArchive");
        // Asking about serviceArchive while processArchive runs answers message 330 naming both,
        // and changes nothing.
        assertEquals(PkgUtil.msg(329, PkgUtil.msg(330, new Object[] {"serviceArchive", "processArchive"})), ValuesEmulator.get(out, "message"));
        out = call("setArchiveStatusToError", "maxHours", "2", "maxMinutes", "30", "procedureName", "processArchive");
        // A limit of 2 h 30 min is 150 minutes against 120 elapsed, so the entry stays EXECUTING
        // and message 332 cites both numbers.
        assertEquals(PkgUtil.msg(329, PkgUtil.msg(332, new Object[] {120L, 150L})), ValuesEmulator.get(out, "message"));
        assertEquals("EXECUTING", TestSupport.col(call("getArchiveStatus"), "archiveStatus", "STATUS"));
        out = call("setArchiveStatusToError", "maxHours", "1", "maxMinutes", "59", "procedureName", "processArchive");
        // At 1 h 59 min, 119 minutes, the 120 elapsed exceed the limit, so the entry turns ERROR
        // and the message opens with the text of key 119.331.
        assertTrue(ValuesEmulator.getString(out, "message").startsWith(PkgUtil.lbl("119.331")));
        assertEquals("ERROR", TestSupport.col(call("getArchiveStatus"), "archiveStatus", "STATUS"));
        // With the entry now ERROR, a further call answers message 333 rather than 334.
        assertEquals(PkgUtil.msg(329, PkgUtil.msg(333)), ValuesEmulator.get(call("setArchiveStatusToError", "maxHours", "1",
                     "maxMinutes", "0", "procedureName", "processArchive"), "message"));
    }

    @Test
    void operationParametersAreStored() throws Exception
    {
        // Stores 30 days, the archive action and both model ids. Success answers message 326
        // without arguments.
        IData out = call("setOperationParameters", "days", "30", "archiveAction", "archive", "modelId", new String[] {"M1", "M2"});
        assertEquals(PkgUtil.lbl("119.326"), ValuesEmulator.get(out, "message"));
        out = call("getArchiveInfo");
        // NAME and VALUE are read joined by commas, in the order getArchiveInfo returns its rows.
        assertEquals("archiveAction,days,modelId", TestSupport.col(out, "archiveInfo", "NAME"));
        assertEquals("archive,30,M1,M2", TestSupport.col(out, "archiveInfo", "VALUE"));
    }
}
