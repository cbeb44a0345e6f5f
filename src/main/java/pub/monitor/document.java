/*
 * Exposes document queries as pipeline services. Each one reads inputs from the pipeline, calls
 * Document, Control or QueryAttributes, and puts the result back, in most cases after copying a
 * BasicList into a Table. When a result list has no rows, the output is null rather than an empty
 * table. getListByQueryName loads a saved query through the wm.monitor.customQuery service, then
 * either feeds the saved input fields back through getList or runs the saved select and where
 * clauses directly. Each failure is logged and rethrown through MonitorUtil.rethrow.
 */
package pub.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Control;
import com.wm.monitor.app.Document;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.permission.QueryAttributes;
import com.wm.util.Table;

import java.util.Date;

public final class document
    implements Constants
{
    /**
     * Single instance created eagerly when the class loads; the services themselves are static.
     */
    static final document _instance = new document();
    private static final String CLASS = "pub.monitor.document";

    static document _newInstance()
    {
        return new document();
    }

    static document _cast(Object from)
    {
        return (document)from;
    }

    public static final void getList(IData pipeline)
        throws ServiceException
    {
        try
        {
            String documentID = ValuesEmulator.getString(pipeline, "documentID");
            // A non-empty typeSet array takes precedence. Otherwise the single "type" value is
            // wrapped in a one-element array, which holds null if type is absent.
            String docTypeList[] = (String[])ValuesEmulator.get(pipeline, "typeSet");
            int docTypeSet[] = null;
            if(docTypeList == null || docTypeList.length == 0)
            {
                String strType = ValuesEmulator.getString(pipeline, "type");
                docTypeSet = MonitorUtil.convertDocumentType(new String[] {
                    strType
                });
            } else
            {
                docTypeSet = MonitorUtil.convertDocumentType(docTypeList);
            }
            String documentName = ValuesEmulator.getString(pipeline, "documentName");
            String documentNameExactValue = ValuesEmulator.getString(pipeline, "documentNameExact");
            // Each exact-match flag is true only for a case-insensitive "true"; any other value,
            // or none, means a partial match.
            boolean documentNameExact = documentNameExactValue != null && documentNameExactValue.equalsIgnoreCase("true");
            String clientID = ValuesEmulator.getString(pipeline, "clientID");
            String clientIDExactValue = ValuesEmulator.getString(pipeline, "clientIDExact");
            boolean clientIDExact = clientIDExactValue != null && clientIDExactValue.equalsIgnoreCase("true");
            String selectRange = ValuesEmulator.getString(pipeline, "range");
            Date fromDate = (Date)ValuesEmulator.get(pipeline, "fromDate");
            Date toDate = (Date)ValuesEmulator.get(pipeline, "toDate");
            int maxRows = ValuesEmulator.getInt(pipeline, "maxRows", 0);
            String isAndValue = ValuesEmulator.getString(pipeline, "isAnd");
            // This flag is read the opposite way to the exact-match flags. Any present value other
            // than "false" counts as true, so "yes" gives true and a missing value gives false.
            boolean isAnd = isAndValue != null && !isAndValue.equalsIgnoreCase("false");
            // Missing dates are passed as 0 milliseconds. maxRows defaults to 0 when absent.
            BasicList bl = Document.getList(documentID, docTypeSet, documentName, documentNameExact, clientID, clientIDExact, selectRange, fromDate != null ? new Long(fromDate.getTime()) : new Long(0L), toDate != null ? new Long(toDate.getTime()) : new Long(0L), maxRows, isAnd);
            Table t = null;
            // Sorting and table building happen only when rows exist; with zero rows, documents is
            // set to null.
            if(bl.getRowCount() > 0)
            {
                String sortCol = ValuesEmulator.getString(pipeline, "sortColumn");
                if(sortCol != null && sortCol.length() > 0)
                {
                    String sortAscendingValue = ValuesEmulator.getString(pipeline, "sortAscending");
                    // Sorting is ascending only for a case-insensitive "true"; otherwise the list
                    // is sorted with ascending set to false.
                    boolean sortAsc = sortAscendingValue != null && sortAscendingValue.equalsIgnoreCase("true");
                    bl.sort(sortCol, sortAsc);
                }
                t = new Table(bl.getFields());
                while(bl.next()) 
                    t.addRow(bl.getRow());
            }
            ValuesEmulator.put(pipeline, "documents", t);
        }
        catch(Exception e)
        {
            Debug.logError(251, 119, e.toString());
            // The error is logged and the original exception is rethrown with this service's name.
            MonitorUtil.rethrow(e, "pub.monitor.document", "getList");
        }
    }

    public static final void getListByQueryName(IData pipeline)
        throws ServiceException
    {
        try
        {
        	Table t = null;	
            // Query type 4 is set before loading; getQueryList lists queries of the same type.
            ValuesEmulator.put(pipeline, "queryType", new Integer(4));
            Service.doInvoke("wm.monitor.customQuery", "loadQueryByName", pipeline);
            // The loaded query's saved input fields are read from the pipeline after the invoke
            // returns.
            IData inputData = (IData)ValuesEmulator.get(pipeline, "inputFields");
            if(inputData != null)
            {
                String type = ValuesEmulator.getString(inputData, "type");
                // A type containing "_" is handed to createArray with "_" as the separator;
                // otherwise it is wrapped as a single entry.
                if(MonitorUtil.charCheck(type, "_"))
                {
                    String typeSet[] = MonitorUtil.createArray(type, "_");
                    ValuesEmulator.put(inputData, "typeSet", typeSet);
                } else
                {
                    ValuesEmulator.put(inputData, "typeSet", new String[] {
                        type
                    });
                }
                // getList runs on the saved inputs rather than on the pipeline, so its result
                // lands in inputData. It is removed afterwards so the saved inputs do not carry
                // the result.
                document.getList(inputData);
                t = (Table)ValuesEmulator.get(inputData, "documents");
                ValuesEmulator.remove(inputData, "documents");
            } 
            else 
            {
                String select = ValuesEmulator.getString(pipeline, "selectClause");
                String where = ValuesEmulator.getString(pipeline, "whereClause");
                if(select != null && where != null)
                {
                    // The two clauses are joined with nothing between them, so whereClause must
                    // supply its own leading separator. If either clause is missing, documents is
                    // null.
                    BasicList bl = com.wm.monitor.app.Service.getList(select + where);
                    t = null;
                    if(bl.getRowCount() > 0)
                    {
                        t = new Table(bl.getFields());
                        while(bl.next()) 
                            t.addRow(bl.getRow());
                    }
                }
            }
            ValuesEmulator.put(pipeline, "documents", t);
        }
        catch(Exception e)
        {
            Debug.logError(251, 119, e.toString());
            MonitorUtil.rethrow(e, "pub.monitor.document", "getListByQueryName");
        }
    }

    public static final void getDetails(IData pipeline)
        throws ServiceException
    {
        try
        {
            // documentID is read through getRequiredParam rather than a plain getString.
            String docID = MonitorUtil.getRequiredParam(pipeline, "documentID");
            Table t = null;
            BasicList bl = Document.getDetails(docID);
            // This result is null-checked here, unlike in getList and getActions.
            if(bl != null && bl.getRowCount() > 0)
            {
                t = new Table(bl.getFields());
                while(bl.next()) 
                    t.addRow(bl.getRow());
            }
            ValuesEmulator.put(pipeline, "details", t);
        }
        catch(Exception e)
        {
            Debug.logError(252, 119, e.toString());
            MonitorUtil.rethrow(e, "pub.monitor.document", "getDetails");
        }
    }

    public static final void getDocument(IData pipeline)
        throws ServiceException
    {
        try
        {
        	String docid = MonitorUtil.getRequiredParam(pipeline, "documentID");
            IData []documentList = Document.getDocumentList(docid);
            // The IData array from Document is put under "document" without conversion.
            ValuesEmulator.put(pipeline, "document", documentList);
        }
        catch(Exception e)
        {
            Debug.logError(252, 119, e.toString());
            MonitorUtil.rethrow(e, "pub.monitor.document", "getDocument");
        }
    }

	
    public static final void exists(IData pipeline)
        throws ServiceException
    {
        try
        {
            String docid = MonitorUtil.getRequiredParam(pipeline, "documentID");
            boolean exists = Document.exists(docid);
            // Stored as the string "true" or "false", not as a Boolean object.
            ValuesEmulator.put(pipeline, "exists", new Boolean (exists).toString());
        }
        catch(Exception e)
        {
            // This failure is logged at critical level, whereas the other services log errors.
            Debug.logCritical(252, 119, e.toString());
            MonitorUtil.rethrow(e, "pub.monitor.document", "exists");
        }
    }

    public static final void getActions(IData pipeline)
        throws ServiceException
    {
        try
        {
            String docid = MonitorUtil.getRequiredParam(pipeline, "documentID");
            // Actions are fetched through Control rather than Document, but are copied into a
            // Table the same way.
            BasicList bl = Control.getDocumentActions(docid);
            Table t = null;
            if(bl.getRowCount() > 0)
            {
                t = new Table(bl.getFields());
                while(bl.next()) 
                    t.addRow(bl.getRow());
            }
            ValuesEmulator.put(pipeline, "actions", t);
        }
        catch(Exception e)
        {
            Debug.logError(257, 119, e.toString());
            MonitorUtil.rethrow(e, "pub.monitor.document", "getActions");
        }
    }

	 public static final void getQueryList(IData pipeline)
        throws MonitorException
    {
	 	try
    	{
    		boolean display=ValuesEmulator.getBoolean(pipeline, "display");
    		// Lists query type 4 for the current user's name; display is read as a boolean from
    		// the pipeline.
    		Table t = QueryAttributes.getQueryList(Service.getUser().getName(), 4, display);
    		ValuesEmulator.put(pipeline, "queryList", t);
    	}
    	catch(Exception e)
    	{
    	    Debug.logError(844, 119, e.toString());
    	    // The message is put in the pipeline before the exception is rethrown.
    	    ValuesEmulator.put(pipeline, "message", PkgUtil.msg(844, e.toString()));
    	    MonitorUtil.rethrow(e, "pub.monitor.document", "getQueryList");
    	}
    }

}
