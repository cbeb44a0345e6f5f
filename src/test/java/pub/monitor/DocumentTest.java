/*
 * Checks the pub.monitor.document services against a ProcessAudit database seeded once with three
 * documents: D1 and D2 old, D3 current. listCriteria runs getList filters alone and combined by
 * AND or OR. savedQueriesOfEitherForm reruns stored queries of both forms. oneDocument reads the
 * details, bodies, existence and actions of D1, and checks that each of those services fails
 * without documentID.
 */
package pub.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.db.ProcessAccess;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wm.monitor.TestSupport;

public class DocumentTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        TestSupport.home("wm.monitor.dlsEnabled=false\n");
        TestSupport.databases();
        ProcessAccess pa = new ProcessAccess();
        // Type codes 1 inbound and 2 outbound follow DOCUMENT_TYPES. D3 is stamped now, so only it
        // falls within lastHour.
        pa.execUpdate("INSERT INTO WMDOCUMENT VALUES ('D1', 1, 'Order', 'client-a', 1000), ('D2', 2, 'OrderReply', 'client-b', 2000), "
                      + "('D3', 1, 'Invoice', 'client-a', ?)", System.currentTimeMillis());
        // Two bodies for D1 made of key=value entries. The \n in the first separates its two
        // entries, since getDocument later finds item=pen in it.
        pa.execUpdate("INSERT INTO WMDOCUMENTCONTENT VALUES ('D1', 'id=7\\nitem=pen'), ('D1', 'id=8')");
        pa.execUpdate("INSERT INTO WMDOCUMENTCONTROL VALUES ('D1', 'resubmit', 'Administrator', 3000)");
        // orders keeps form inputs and bySql keeps raw clauses, both of type 4. instances is of
        // type 1, so it is not a document query. Of the document queries, only orders is marked
        // for display.
        pa.execUpdate("INSERT INTO WMSAVEDQUERY VALUES ('Administrator', 'orders', 4, 1, 'type=inbound_outbound\\ndocumentName=Order\\ndocumentNameExact=true\\nisAnd=true', NULL, NULL), "
                      + "('Administrator', 'bySql', 4, 0, NULL, 'SELECT DOCUMENTID FROM WMDOCUMENT', ' WHERE CLIENTID = ''client-b'''), "
                      + "('Administrator', 'instances', 1, 1, NULL, 'SELECT 1', '')");
    }

    static IData call(String service, Object... inputs) throws Exception
    {
        return TestSupport.call("pub.monitor.document:" + service, inputs);
    }

    static String ids(Object... inputs) throws Exception
    {
        // The DOCUMENTID column of the documents result, joined by commas.
        return TestSupport.col(call("getList", inputs), "documents", "DOCUMENTID");
    }

    @Test
    void listCriteria() throws Exception
    {
        // With no criteria every document comes back, newest first.
        assertEquals("D3,D2,D1", ids());
        assertEquals("D3,D1", ids("type", "inbound"));
        // The empty entry of typeSet is dropped, leaving both types.
        assertEquals("D3,D2,D1", ids("typeSet", new String[] {"outbound", "", "inbound"}));
        assertEquals("", ids("type", "nosuchtype"));
        assertEquals("D2,D1", ids("documentName", "Order"));
        assertEquals("D1", ids("documentName", "Order", "documentNameExact", "true"));
        assertEquals("D3,D1", ids("clientID", "client-a", "clientIDExact", "true"));
        // Without the exact flag the client ID matches in part, so -a finds client-a.
        assertEquals("D3,D1", ids("clientID", "-a"));
        assertEquals("D3", ids("range", "lastHour"));
        // Only D2 is stamped between 1500 and 2500.
        assertEquals("D2", ids("fromDate", new Date(1500), "toDate", new Date(2500), "isAnd", "true"));
        assertEquals("D1", ids("documentName", "Order", "type", "inbound", "clientID", "a", "isAnd", "true"));
        // Under OR any one condition is enough: D3 is inbound, D2 matches Order in part, and D1
        // matches both.
        assertEquals("D3,D2,D1", ids("documentName", "Order", "type", "inbound", "isAnd", "false"));
        // D2 is outbound, so AND with type inbound leaves nothing.
        assertEquals("", ids("documentID", "D2", "type", "inbound", "isAnd", "true"));
        // maxRows keeps the two newest, D3 and D2. Sorting by name descending then puts OrderReply
        // before Invoice.
        assertEquals("D2,D3", ids("maxRows", "2", "sortColumn", "DOCUMENTNAME", "sortAscending", "false"));
    }

    @Test
    void savedQueriesOfEitherForm() throws Exception
    {
        // orders rebuilds its form inputs, exact name Order over both types with AND, so only D1
        // matches.
        assertEquals("D1", TestSupport.col(call("getListByQueryName", "queryName", "orders"), "documents", "DOCUMENTID"));
        // bySql runs its stored select and where clauses, which pick client-b.
        assertEquals("D2", TestSupport.col(call("getListByQueryName", "queryName", "bySql"), "documents", "DOCUMENTID"));
        assertEquals("orders", TestSupport.col(call("getQueryList", "display", "true"), "queryList", "QUERYNAME"));
    }

    @Test
    void oneDocument() throws Exception
    {
        assertEquals("client-a", TestSupport.col(call("getDetails", "documentID", "D1"), "details", "CLIENTID"));
        IData[] bodies = (IData[])ValuesEmulator.get(call("getDocument", "documentID", "D1"), "document");
        // bodies[0] is the two-entry body, and bodies[1] holds id=8.
        assertEquals("pen,8", ValuesEmulator.get(bodies[0], "item") + "," + ValuesEmulator.get(bodies[1], "id"));
        assertEquals("true", ValuesEmulator.get(call("exists", "documentID", "D1"), "exists"));
        assertEquals("false", ValuesEmulator.get(call("exists", "documentID", "D9"), "exists"));
        assertEquals("resubmit", TestSupport.col(call("getActions", "documentID", "D1"), "actions", "ACTION"));
        String[] services = {"getDetails", "getDocument", "exists", "getActions"};
        for (int i = 0; i < services.length; i++)
        {
            try
            {
                call(services[i]);
                fail(services[i]);
            }
            catch (ServiceException e)
            {
                // Each service must name the missing documentID input in its error.
                assertTrue(e.getMessage().contains("documentID"), Arrays.toString(services));
            }
        }
    }
}
