/*
 * Backs a host service that loads one saved query of the signed-in user from WMSAVEDQUERY into the
 * pipeline. A saved query holds either its form inputs as text, which go through
 * MonitorUtil.toIData, or raw select and where clauses. Nothing is put when no row matches. Any
 * failure goes to MonitorUtil.rethrow with the service and method names.
 */
package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;

public final class customQuery
{
    // Loads the current user's saved query of the name and type given: its saved inputs as
    // inputFields, or its selectClause and whereClause
    public static final void loadQueryByName(IData pipeline)
        throws ServiceException
    {
        try
        {
            String name = ValuesEmulator.getString(pipeline, "queryName");
            int type = ValuesEmulator.getInt(pipeline, "queryType", 0);
            // Only the caller's own rows match, because the user name comes from the service
            // session and not from the pipeline.
            BasicList bl = new ProcessAccess().getList("SELECT INPUTFIELDS, SELECTCLAUSE, WHERECLAUSE FROM WMSAVEDQUERY "
                                                       + "WHERE USERNAME = ? AND QUERYNAME = ? AND QUERYTYPE = ?",
                                                       Service.getUser().getName(), name, type);
            if (bl.next())
            {
                Object[] row = bl.getRow();
                // Where INPUTFIELDS is set, the stored clauses are ignored even if present.
                if (row[0] != null)
                {
                    ValuesEmulator.put(pipeline, "inputFields", MonitorUtil.toIData((String)row[0]));
                }
                else
                {
                    ValuesEmulator.put(pipeline, "selectClause", row[1]);
                    ValuesEmulator.put(pipeline, "whereClause", row[2]);
                }
            }
        }
        catch (Exception e)
        {
            MonitorUtil.rethrow(e, "wm.monitor.customQuery", "loadQueryByName");
        }
    }
}
