/*
 * Exposes archiving operations as pipeline services. Each one reads string inputs from the
 * pipeline, resolves a locale, checks access, delegates to the Archive application class, and
 * writes either "message" or "errorMessage" back. Success is recognised by comparing the returned
 * text with one or two localized labels per operation, so any other text becomes errorMessage.
 * serviceArchive, activationArchive, documentArchive and serverArchive skip the privilege check
 * when the monitor property wm.monitor.jdbcArchive is "true". setArchiveStatusToError reads the
 * current archive status row and updates it only when a run has been executing longer than a given
 * limit. Exceptions are logged and reported in errorMessage, and only processArchive also
 * rethrows.
 */
package pub.monitor;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Archive;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.util.Table;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import wm.monitor.util;

/**
 * Holds no instance state; every service is a static method that takes the pipeline as its only
 * argument.
 */
public class archive
{
    /**
     * Single instance created eagerly when the class loads.
     */
    static final archive _instance = new archive();
    /**
     * Passed to MonitorUtil.rethrow as the service path when processArchive fails.
     */
    public static final String PATH = "pub.monitor.archive";
    /**
     * Privilege alias checked by every archiving service that guards access, unless the pipeline
     * bypass applies.
     */
    public static final String PRIV_ALIAS = "webm.func.priv.data.management.archiving";

    static archive _newInstance()
    {
        return new archive();
    }

    static archive _cast(Object from)
    {
        return (archive)from;
    }

    public static final void processArchive(IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
		// Declared outside the try so the catch block can format its message, but it is still null
		// if reading inputs fails before it is set.
		Locale locale = null;
		try {
				/***** create inputs *****/
				String todate = ValuesEmulator.getString(pipeline, "todate");
				String days = ValuesEmulator.getString(pipeline, "days");
				String action = ValuesEmulator.getString(pipeline, "archiveAction");
				String status = ValuesEmulator.getString(pipeline, "status");
				String batchSize = ValuesEmulator.getString(pipeline, "batchSize");
				String[] modelId = ValuesEmulator.getStringArray(pipeline, "modelId");
				String loc = ValuesEmulator.getString(pipeline, "locale");
				// A non-empty locale input wins; otherwise the current session's locale is used.
				// For example, "de" becomes new Locale("de"), while "" or a missing value falls
				// back to the session.
				if ((loc != null) && (!loc.equals(""))) {
				locale =  new Locale(loc);
				} else {
				locale = InvokeState.getCurrentSession().getLocale();
				}
				// Access is allowed when util.bypassFuncPrivAndDLS reports a bypass for this
				// pipeline or the caller holds PRIV_ALIAS. Otherwise only errorMessage 323 is set
				// and nothing is archived.
				if (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted(PRIV_ALIAS)) {
					// modelId is passed only here; the other archive services take no model
					// filter.
					String message = com.wm.monitor.app.Archive.processArchive(todate, days, action, status, batchSize, modelId, locale);

					// Only an exact match with one of the two labels, resolved in the same locale,
					// counts as success. Any other returned text is treated as an error.
					if (message.equals(PkgUtil.lbl("119.306",locale)) || message.equals(PkgUtil.lbl("119.318",locale))) {
				    		ValuesEmulator.put(pipeline, "message", message);
				    } else {
				    		ValuesEmulator.put(pipeline, "errorMessage", message);
				    }
				} else {
					ValuesEmulator.put(pipeline, "errorMessage", PkgUtil.msg(323, locale));
				}
		} catch (Exception e) {
				// get exception information
				String errorMessage = PkgUtil.msg(301, e.toString(), locale);
				Debug.logError(20, 120, PkgUtil.lbl(e.getMessage()));
				ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
				// Besides setting errorMessage, the failure is rethrown with PATH and the method
				// name, so callers also see an exception.
				MonitorUtil.rethrow(new Exception(errorMessage), PATH, "processArchive");
		}
    }

    public static final void getArchiveInfo(IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
     try {
			// The table returned by Archive is put under archiveInfo without conversion.
			Table t = com.wm.monitor.app.Archive.getArchiveInfo();

			ValuesEmulator.put(pipeline, "archiveInfo", t);

     } catch (Exception e) {
	// get exception information
	String errorMessage = PkgUtil.msg(301, e.toString());
	Debug.logError(20, 120, PkgUtil.lbl(e.getMessage()));
	ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
     }
    }

    public static final void getArchiveStatus(IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
     try {
			Table t = null;
			// The list's rows are copied into a Table with the same columns, so an empty list
			// yields an empty table rather than null.
			BasicList bl = com.wm.monitor.app.Archive.getArchiveStatusInfo();
			t = new Table(bl.getFields());
			while (bl.next()) {
				t.addRow(bl.getRow());
			}
			ValuesEmulator.put(pipeline, "archiveStatus", t);
     } catch (Exception e) {
	// get exception information
	String errorMessage = PkgUtil.msg(301, e.toString());
	Debug.logError(20, 120, PkgUtil.lbl(e.getMessage()));
	ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
     }
    }

    public static final void serviceArchive(IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
		Locale locale = null;
		try {
				/***** create inputs *****/
				String todate = ValuesEmulator.getString(pipeline, "todate");
				String days = ValuesEmulator.getString(pipeline, "days");
				String action = ValuesEmulator.getString(pipeline, "archiveAction");
				String status = ValuesEmulator.getString(pipeline, "status");
				String batchSize = ValuesEmulator.getString(pipeline, "batchSize");
				String loc = ValuesEmulator.getString(pipeline, "locale");
				if ((loc != null) && (!loc.equals(""))) {
				locale =  new Locale(loc);
				} else {
				locale = InvokeState.getCurrentSession().getLocale();
				}
				// The property is read on every call, and a missing value counts as "false". Only
				// the exact, case-sensitive string "true" takes the unguarded branch.
				String jdbcArchive = MonitorUtil.getMonitorProperty("wm.monitor.jdbcArchive");
				if (jdbcArchive == null)
					jdbcArchive = "false";
				if (jdbcArchive.equals("true")) {
					// This branch runs without the privilege check; the next branch makes the same
					// call behind the check.
					String message = com.wm.monitor.app.Archive.serviceArchive(todate, days, action, status, batchSize, locale);
					// Labels 119.310 and 119.319 mark success for this operation; any other
					// returned text goes to errorMessage.
					if (message.equals(PkgUtil.lbl("119.310",locale)) || message.equals(PkgUtil.lbl("119.319",locale))) {
				    		ValuesEmulator.put(pipeline, "message", message);
				    } else {
				    		ValuesEmulator.put(pipeline, "errorMessage", message);
				    }
				} else if (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted(PRIV_ALIAS)) {
					String message = com.wm.monitor.app.Archive.serviceArchive(todate, days, action, status, batchSize, locale);
					if (message.equals(PkgUtil.lbl("119.310",locale)) || message.equals(PkgUtil.lbl("119.319",locale))) {
				    		ValuesEmulator.put(pipeline, "message", message);
				    } else {
				    		ValuesEmulator.put(pipeline, "errorMessage", message);
				    }
				} else {
					// Reached only when the property is not "true" and neither access check
					// passes.
					ValuesEmulator.put(pipeline, "errorMessage", PkgUtil.msg(323, locale));
				}
		} catch (Exception e) {
				// get exception information
				String errorMessage = PkgUtil.msg(301, e.toString(), locale);
				Debug.logError(20, 120, PkgUtil.lbl(e.getMessage()));
				ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
		}
    }

    public static final void activationArchive(IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
		Locale locale = null;
		try {
				/***** create inputs *****/
				String todate = ValuesEmulator.getString(pipeline, "todate");
				String days = ValuesEmulator.getString(pipeline, "days");
				String action = ValuesEmulator.getString(pipeline, "archiveAction");
				String status = ValuesEmulator.getString(pipeline, "status");
				String batchSize = ValuesEmulator.getString(pipeline, "batchSize");
				String loc = ValuesEmulator.getString(pipeline, "locale");
				if ((loc != null) && (!loc.equals(""))) {
				locale =  new Locale(loc);
				} else {
				locale = InvokeState.getCurrentSession().getLocale();
				}
				String jdbcArchive = MonitorUtil.getMonitorProperty("wm.monitor.jdbcArchive");
				if (jdbcArchive == null)
					jdbcArchive = "false";
				if (jdbcArchive.equals("true")) {
					// Follows the same pattern as serviceArchive, with this operation's own
					// success labels 119.311 and 119.320.
					String message = com.wm.monitor.app.Archive.activationArchive(todate, days, action, status, batchSize, locale);
					if (message.equals(PkgUtil.lbl("119.311",locale)) || message.equals(PkgUtil.lbl("119.320",locale))) {
				    		ValuesEmulator.put(pipeline, "message", message);
				    } else {
				    		ValuesEmulator.put(pipeline, "errorMessage", message);
				    }
				} else if (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted(PRIV_ALIAS)) {
					String message = com.wm.monitor.app.Archive.activationArchive(todate, days, action, status, batchSize, locale);
					if (message.equals(PkgUtil.lbl("119.311",locale)) || message.equals(PkgUtil.lbl("119.320",locale))) {
				    		ValuesEmulator.put(pipeline, "message", message);
				    } else {
				    		ValuesEmulator.put(pipeline, "errorMessage", message);
				    }
				} else {
					ValuesEmulator.put(pipeline, "errorMessage", PkgUtil.msg(323, locale));
				}
		} catch (Exception e) {
				// get exception information
				String errorMessage = PkgUtil.msg(301, e.toString(), locale);
				Debug.logError(20, 120, PkgUtil.lbl(e.getMessage()));
				ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
		}
    }

    public static final void documentArchive(IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
		Locale locale = null;
		try {
				/***** create inputs *****/
				String todate = ValuesEmulator.getString(pipeline, "todate");
				String days = ValuesEmulator.getString(pipeline, "days");
				String action = ValuesEmulator.getString(pipeline, "archiveAction");
				// Unlike processArchive and serviceArchive, no status input is read or passed on.
				String batchSize = ValuesEmulator.getString(pipeline, "batchSize");
				String loc = ValuesEmulator.getString(pipeline, "locale");
				if ((loc != null) && (!loc.equals(""))) {
				locale =  new Locale(loc);
				} else {
				locale = InvokeState.getCurrentSession().getLocale();
				}
				String jdbcArchive = MonitorUtil.getMonitorProperty("wm.monitor.jdbcArchive");
				if (jdbcArchive == null)
					jdbcArchive = "false";
				if (jdbcArchive.equals("true")) {
					// Labels 119.314 and 119.321 mark success for this operation.
					String message = com.wm.monitor.app.Archive.documentArchive(todate, days, action, batchSize, locale);
					if (message.equals(PkgUtil.lbl("119.314",locale)) || message.equals(PkgUtil.lbl("119.321",locale))) {
				    		ValuesEmulator.put(pipeline, "message", message);
				    } else {
				    		ValuesEmulator.put(pipeline, "errorMessage", message);
				    }
				} else if ( util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted(PRIV_ALIAS)) {
					String message = com.wm.monitor.app.Archive.documentArchive(todate, days, action, batchSize, locale);
					if (message.equals(PkgUtil.lbl("119.314",locale)) || message.equals(PkgUtil.lbl("119.321",locale))) {
				    		ValuesEmulator.put(pipeline, "message", message);
				    } else {
				    		ValuesEmulator.put(pipeline, "errorMessage", message);
				    }
				} else {
					ValuesEmulator.put(pipeline, "errorMessage", PkgUtil.msg(323, locale));
				}
		} catch (Exception e) {
				// get exception information
				String errorMessage = PkgUtil.msg(301, e.toString(), locale);
				Debug.logError(20, 120, PkgUtil.lbl(e.getMessage()));
				ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
		}
    }

    public static final void serverArchive(IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
		Locale locale = null;
		try {
				/***** create inputs *****/
				String todate = ValuesEmulator.getString(pipeline, "todate");
				String days = ValuesEmulator.getString(pipeline, "days");
				String action = ValuesEmulator.getString(pipeline, "archiveAction");
				String batchSize = ValuesEmulator.getString(pipeline, "batchSize");
				String loc = ValuesEmulator.getString(pipeline, "locale");
				if ((loc != null) && (!loc.equals(""))) {
				locale =  new Locale(loc);
				} else {
				locale = InvokeState.getCurrentSession().getLocale();
				}
				String jdbcArchive = MonitorUtil.getMonitorProperty("wm.monitor.jdbcArchive");
				if (jdbcArchive == null)
					jdbcArchive = "false";
				if (jdbcArchive.equals("true")) {
					// Labels 119.317 and 119.322 mark success; the call has the same shape as
					// documentArchive.
					String message = com.wm.monitor.app.Archive.serverArchive(todate, days, action, batchSize, locale);
					if (message.equals(PkgUtil.lbl("119.317",locale)) || message.equals(PkgUtil.lbl("119.322",locale))) {
				    		ValuesEmulator.put(pipeline, "message", message);
				    } else {
				    		ValuesEmulator.put(pipeline, "errorMessage", message);
				    }
				} else if ( util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted(PRIV_ALIAS)) {
					String message = com.wm.monitor.app.Archive.serverArchive(todate, days, action, batchSize, locale);
					if (message.equals(PkgUtil.lbl("119.317",locale)) || message.equals(PkgUtil.lbl("119.322",locale))) {
				    		ValuesEmulator.put(pipeline, "message", message);
				    } else {
				    		ValuesEmulator.put(pipeline, "errorMessage", message);
				    }
				} else {
					ValuesEmulator.put(pipeline, "errorMessage", PkgUtil.msg(323, locale));
				}
		} catch (Exception e) {
				// get exception information
				String errorMessage = PkgUtil.msg(301, e.toString(), locale);
				Debug.logError(20, 120, PkgUtil.lbl(e.getMessage()));
				ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
		}
    }

    public static final void setOperationParameters(IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
     try {
	// The whole pipeline is handed over, so Archive reads its own inputs from it.
	String message = com.wm.monitor.app.Archive.updateOperationMgmtParameters(pipeline);
	// A prefix match is enough here, and the label is resolved without a locale argument. Any
	// returned text that begins with it counts as success.
	if (message.startsWith(PkgUtil.lbl("119.326"))) {
    		ValuesEmulator.put(pipeline, "message", message);
    } else {
    		ValuesEmulator.put(pipeline, "errorMessage", message);
    }

     } catch (Exception e) {
	// get exception information
	String errorMessage = PkgUtil.msg(301, e.toString());
	// Unlike the other catch blocks, this logs the formatted message rather than the label for the
	// exception message.
	Debug.logError(20, 120, errorMessage);
	ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
     }
    }

	public static final void setArchiveStatusToError(IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
		try {
			// These inputs are parsed as longs. A missing or non-numeric value throws
			// NumberFormatException, which ends up in errorMessage.
			String maxHours = ValuesEmulator.getString(pipeline, "maxHours");
			String maxMinutes = ValuesEmulator.getString(pipeline, "maxMinutes");
			// Compared below with the procedure name recorded in the archive error log; a null
			// value throws and is caught.
			String procedureName = ValuesEmulator.getString(pipeline, "procedureName");
			// maximum allowed duration in minutes
			long maxDuration = (Long.parseLong(maxHours) * 60) + Long.parseLong(maxMinutes);

			BasicList bl = com.wm.monitor.app.Archive.getArchiveStatusInfo();

			// Defaults to an empty status, so a null or empty list skips to the final branch with
			// message 334. For example, maxHours "2" and maxMinutes "30" give a limit of 150
			// minutes.
			String status = "";
			long execDuration = 0;
			String executionStartDateTime = null;
			if (bl != null)
			{
				// Only the first row is read, taking column 0 as the status and column 1 as the
				// start time text. Text that does not fit the pattern makes parse throw.
				if (bl.next()) {
					status = (String)bl.getRow()[0];
					executionStartDateTime = (String)bl.getRow()[1];
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The minute count is truncated by integer division. For example, a start of
					// 10:00:00 and a current time of 12:31:59 give 151 minutes.
					long executionStartDateTimeLong = sdf.parse(executionStartDateTime).getTime();
					// elapsed time in minutes, to match maxDuration
					execDuration = (new Date().getTime() - executionStartDateTimeLong) / 60000L;
					// Clears the reference so the variable can be reused for the error log.
					bl = null;
				}
			}
			if (status.equals("EXECUTING"))
			{
				// The comparison is strict, so a run exactly at the limit is not updated and
				// message 332 reports both values instead.
				if (execDuration > maxDuration) {
					String procName;
					// Before updating, column 1 of the error log's first row is compared with
					// procedureName. On a mismatch, message 330 is reported and the method returns
					// with the status unchanged.
					bl = com.wm.monitor.app.Archive.getArchiveErrorLog();
					if (bl != null)
					{
						if (bl.next()) {
							procName = (String)bl.getRow()[1];
							if (!procedureName.equals(procName)) {
								String errorMessage = PkgUtil.msg(329, PkgUtil.msg(330,
																		new Object[] {procedureName, procName}));
								ValuesEmulator.put(pipeline, "message", errorMessage);
								return ;
							}
						}
					}

					// The update receives the whole pipeline; a result starting with label 119.331
					// counts as success.
					String message = com.wm.monitor.app.Archive.updateArchiveStatus(pipeline);
					if (message.startsWith(PkgUtil.lbl("119.331"))) {
						ValuesEmulator.put(pipeline, "message", message);
					} else {
						ValuesEmulator.put(pipeline, "errorMessage", message);
					}
				} else {
					String errorMessage = PkgUtil.msg(329, PkgUtil.msg(332,
										new Object[]{new Long(execDuration), new Long(maxDuration)}));
					ValuesEmulator.put(pipeline, "message", errorMessage);
				}
			} else if (status.equals("ERROR")) {
				ValuesEmulator.put(pipeline, "message", PkgUtil.msg(329, PkgUtil.msg(333)));
			} else {
				ValuesEmulator.put(pipeline, "message", PkgUtil.msg(329, PkgUtil.msg(334)));
			}
		} catch (Exception e) {
			// get exception information
			String errorMessage = PkgUtil.msg(301, e.toString());
			Debug.logError(20, 120, PkgUtil.lbl(e.getMessage()));
			ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
		}
    }
}
