/*
 * Reads logged documents through one shared ProcessAccess. getList turns the search inputs into a
 * Criteria and appends it as a WHERE clause. getDetails and exists read one document's row.
 * getDocumentList parses each stored content text into an IData through MonitorUtil.toIData.
 */
package com.wm.monitor.app;

import com.wm.data.IData;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Criteria;
import com.wm.monitor.db.ProcessAccess;

import java.io.IOException;
import java.sql.SQLException;

// The logged documents of the ProcessAudit database
public class Document
{
    private static final ProcessAccess pa = new ProcessAccess();

    // The documents that meet the criteria given (joined by AND, else OR), newest first; each
    // value reaches the SQL as a parameter
    public static BasicList getList(String documentID, int[] types, String documentName, boolean nameExact,
                                    String clientID, boolean clientIDExact, String range, Long from, Long to,
                                    int maxRows, boolean isAnd) throws SQLException
    {
        Criteria c = new Criteria();
        c.add("DOCUMENTID = ?", documentID);
        c.in("DOCUMENTTYPE", types);
        c.match("DOCUMENTNAME", documentName, nameExact);
        c.match("CLIENTID", clientID, clientIDExact);
        c.within("AUDITTIMESTAMP", range, from, to);
        String sql = "SELECT DOCUMENTID, DOCUMENTTYPE, DOCUMENTNAME, CLIENTID, AUDITTIMESTAMP FROM WMDOCUMENT"
                     + (c.conditions.isEmpty() ? "" : " WHERE " + c.join(isAnd)) + " ORDER BY AUDITTIMESTAMP DESC";
        // Zero or less means no limit; the limit is added last so it binds to the trailing ?.
        if (maxRows > 0)
        {
            sql += " LIMIT ?";
            c.params.add(maxRows);
        }
        return pa.getList(sql, c.params.toArray());
    }

    public static BasicList getDetails(String id) throws SQLException
    {
        return pa.getList("SELECT * FROM WMDOCUMENT WHERE DOCUMENTID = ?", id);
    }

    // One IData for each logged body of the document
    public static IData[] getDocumentList(String id) throws SQLException, IOException
    {
        BasicList bl = pa.getList("SELECT CONTENT FROM WMDOCUMENTCONTENT WHERE DOCUMENTID = ?", id);
        // The array is sized from the row count before reading, so the loop fills exactly that
        // many entries.
        IData[] bodies = new IData[bl.getRowCount()];
        for (int i = 0; bl.next(); i++)
        {
            // Each content is a text of name=value lines, parsed under the rules of
            // MonitorUtil.toIData.
            bodies[i] = MonitorUtil.toIData((String)bl.getRow()[0]);
        }
        return bodies;
    }

    public static boolean exists(String id) throws SQLException
    {
        // True when at least one row has this ID; the check reads the full detail row.
        return getDetails(id).getRowCount() > 0;
    }
}
