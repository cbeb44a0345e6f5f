/*
 * Lists the control actions recorded for one document, oldest first, with the user who took each;
 * each call opens a new ProcessAccess.
 */
package com.wm.monitor.app;

import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;

import java.sql.SQLException;

// The control actions taken on logged documents
public class Control
{
    public static BasicList getDocumentActions(String id) throws SQLException
    {
        return new ProcessAccess().getList("SELECT ACTION, USERNAME, AUDITTIMESTAMP FROM WMDOCUMENTCONTROL WHERE DOCUMENTID = ? "
                                           + "ORDER BY AUDITTIMESTAMP", id);
    }
}
