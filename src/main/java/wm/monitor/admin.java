/*
 * Runs the start-up and maintenance services of a process-monitoring package on an Integration
 * Server. startup loads the monitor configuration, fills in portal host and port from the install
 * file, sets up groups and ACLs, registers the audit logger, and schedules the image-cleanup and
 * cache-loader tasks. It then copies portal and DLS settings into the static fields of Permissions
 * and initialises WSClient. Monitor properties held by MonitorUtil are shared by every step.
 * getInstallProperties only fills host and port that are still empty, so it must follow
 * getConfigProperties. The migration services share the static ProcessAccess _pa, which is created
 * lazily by initialize().
 */
package wm.monitor;

import com.webmethods.bpo.common.dls.SecurityManagerProxy;
import com.webmethods.caf.wsclient.AuthCredentials;
import com.webmethods.caf.wsclient.WSClient;
import com.webmethods.caf.wsclient.WSClientConfig;
import com.webmethods.caf.wsclient.logging.ConsoleLogListener;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ReportingUtil;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.util.ImageUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class admin implements Constants, TableConstants

{
	// ---( internal utility methods )---

	final static admin _instance = new admin();

	/**
	 * Record type key under which auditInit registers the audit logger configuration.
	 */
	public static final String RECTYPE_CONTROL = "com.wm.monitor.util.schema.ControlRecordType";

	static admin _newInstance() { return new admin(); }

	static admin _cast(Object o) { return (admin)o; }

	// ---( server methods )---




	public static final void startup (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(startup)>> ---
		try
			{		
			// Monitor Configuration
			getConfigProperties(pipeline);
			// Runs after getConfigProperties, so host and port values from monitor.cnf win and the
			// install file only supplies values that are missing or empty.
			getInstallProperties(pipeline);
			
			// ACL Initialization
			aclInit(pipeline);
			
			// Auditing Initialization
			auditInit(pipeline);
			
			// Image Directory Cleanup
			scheduleImageCleanup(pipeline);
			
			// Cache Loader Scheduling
			if (MonitorUtil.useCache()) 
				{
				// The cache-loader task is scheduled only when MonitorUtil.useCache() is true;
				// otherwise no repeating load task is added.
				scheduleCacheLoader(pipeline);
				}
			
			
			// Clear Caches
			ReportingUtil.clearCaches();

			// Disable dls caching
			System.setProperty("dlsCacheEnabled", "false");
			
			// DLS Initialization
			Permissions.portalHost = MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsHost");
			// Port is optional; an absent or empty value leaves Permissions.portalPort as it was.
			String port = MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsPort");
			if (port != null && port.length() > 0)
				{
				try
					{
					// Surrounding spaces are trimmed first, so " 8585 " parses to 8585; a
					// non-numeric value is swallowed by the empty catch and the previous port
					// stays.
					Permissions.portalPort = Integer.parseInt(port.trim());
					}
				catch (NumberFormatException nfe)
					{
					}
				}
			Permissions.portalPath = MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsPath");
			Permissions.portalTransport = MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsTransport");
			String dls = MonitorUtil.getMonitorProperty("wm.monitor.dlsEnabled");
			// An absent wm.monitor.dlsEnabled leaves DLS off, and startup goes on.
			Permissions.dlsEnabled = "true".equalsIgnoreCase(dls);
			Permissions.dlsSuperUser = MonitorUtil.getMonitorProperty("wm.monitor.dlsSuperUser");
			Permissions.portalUsername = MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsUserName");
			// Stores a default value under this alias when none exists yet, so the read below
			// finds an entry on a first start.
			if (MonitorUtil.getPassword("MonitorMWSPassword") == null)
				{
				MonitorUtil.updatePassword("MonitorMWSPassword", "manage");
				}
			Permissions.portalDecryptPassword = MonitorUtil.getPassword("MonitorMWSPassword");
			// WSClient set-up and the permission cache reset happen only when a host is known;
			// when the install file exists, getInstallProperties has already defaulted the host to
			// localhost.
			if (Permissions.portalHost != null)
				{
				AuthCredentials systemCred = new AuthCredentials(Permissions.portalUsername, Permissions.portalDecryptPassword);
				WSClientConfig clientConfig = new WSClientConfig(systemCred);
				WSClient.init(clientConfig);
				WSClient.addLogListener(new ConsoleLogListener());				
				// Clear the permission records cached by the security manager
				SecurityManagerProxy
				.getSecurityManagerProxy(Permissions.portalHost, Permissions.portalPort, Permissions.portalPath,
				                         Permissions.portalTransport, Permissions.dlsEnabled,
				                         Permissions.dlsSuperUser).invalidateCache();
				}
			}
		catch (Exception e)
			{
			// Any failure here, including the ServiceException thrown by aclInit or auditInit,
			// stops the remaining start-up steps and is passed back to the server wrapped.
			e.printStackTrace();
			throw new ServiceException(e);
			}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Adds a repeating scheduler task for the cache-loader service unless isScheduled finds a task
	 * for that exact service name already. The task input is built with a cursor and carries the
	 * service, an interval of 180, no overlap, the Administrator run-as user, a non-persistent
	 * job, and a target that is this node's name or "all" on a cluster-aware server. Scheduler
	 * errors are printed and not rethrown, so startup continues without the task.
	 */
	public static final void scheduleCacheLoader (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(scheduleCacheLoader)>> ---
		String svcNm = "wm.monitor.cache:loadAllCacheFromDB";		
		// If the similar task is already scheduled, no need to do it
		if (!isScheduled(svcNm))
			{
			IData inputIData = IDataFactory.create();
			IDataCursor inCursor = inputIData.getCursor();
			inCursor.insertAfter("service", svcNm);
			// Fixed interval string passed unchanged to pub.scheduler:addRepeatingTask.
			String loaderInterval = "180";
			IData pipe = IDataFactory.create();
			ValuesEmulator.put(pipe, "propertyName", "watt.server.cluster.aware");
		    try
		    	{
		    	// If this call fails, pipe still holds only the request with propertyName, so no
		    	// propertyValue is found and the server is treated as not cluster aware.
		    	pipe = Service.doInvoke("pub.utils", "getServerProperty", pipe);
		    	}
		    catch(Exception e)
		    	{
		    	e.printStackTrace(System.out);
		    	}
		    String isClusterAware = ValuesEmulator.getString(pipe, "propertyValue");
			String target = "";
			try
				{
				// On failure the target stays the empty string set above.
				target = ScheduleManager.getNodeName();
				Debug.logDebugPlus(4, 0, 119, "Node name: " + target);
				}
			catch(Exception e)
				{
				e.printStackTrace(System.out);
				}
		    // Case-insensitive check: "TRUE" also turns the target into "all", replacing the node
		    // name.
		    if (isClusterAware != null && isClusterAware.equalsIgnoreCase("true"))
				{
				target = "all";
				Debug.logDebugPlus(4, 0, 119, "Cluster aware setting to all: " + target);
				}
			inCursor.insertAfter("interval", loaderInterval);
			inCursor.insertAfter("doNotOverlap", "true");
			inCursor.insertAfter("runAsUser", "Administrator");
			inCursor.insertAfter("persistJob", "false");
			inCursor.insertAfter("target", target);
			// The cursor is released only after all six keys are inserted; inputIData keeps them
			// in insertion order.
			inCursor.destroy();
			Debug.logDebugPlus(4, 0, 119, "pipe is: " + inputIData);
			try
				{
				// The returned pipeline is ignored and failures are only printed.
				Service.doInvoke("pub.scheduler", "addRepeatingTask", inputIData);
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Reads WmMonitor's monitor.cnf as a standard properties file and hands the result to
	 * MonitorUtil.initMonitorProperties. A missing file or a read error still passes a Properties
	 * object, possibly empty, so later getMonitorProperty calls always have a backing set.
	 */
	public static final void getConfigProperties (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getConfigProperties)>> ---
		// Find the monitor configuration file
		File cnf = new File(Server.getResources().getPackageConfigDir("WmMonitor"),
							"monitor.cnf");
		
		// Create a properties to read the file into
		Properties props = new Properties();
		
		// Read the file into the properties, if it exists
		if (cnf.exists())
			{
			try (FileInputStream fi = new FileInputStream(cnf))
				{
				// A read error partway through leaves any entries already loaded in props, and
				// those are still installed below.
				props.load(fi);
				}
			catch (Exception e)
				{
				e.printStackTrace(System.out);
				}
			}
		
		// Set the configuration properties for the monitor to reference later
		MonitorUtil.initMonitorProperties(props);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Loads portparams.xml from the install root in XML properties format and uses it to fill the
	 * portal host and port. Each value is set only when the monitor property is null or empty,
	 * with defaults: if monitor.cnf has an empty host and the file lacks MwSHost, the host becomes
	 * "localhost"; a missing MwSPort gives "8585". When the file does not exist, nothing is
	 * changed.
	 */
	public static final void getInstallProperties (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getInstallProperties)>> ---
		// Find the install configuration file
		File cnf = new File(Server.getResources().getInstallRootDir() + "/install/portparams/",
							"portparams.xml");
		
		// Create a properties to read the file into
		Properties installProps = new Properties();
		
		// Read the file into the properties, if it exists
		if (cnf.exists())
			{
			try (FileInputStream fi = new FileInputStream(cnf))
				{
				// A parse failure is printed and leaves installProps empty or partial, so the
				// defaults in the getProperty calls below apply.
				installProps.loadFromXML(fi);
				}
			catch (Exception e)
				{
				e.printStackTrace(System.out);
				}
			// Get the Port configuration from the Install file if not set in the monitor configuration
			if (MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsHost") == null ||
				MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsHost").equals(""))
				MonitorUtil.setMonitorProperty("wm.monitor.myWebmethodsHost", installProps.getProperty("MwSHost", "localhost"));			
			// Port is handled the same way as the host: only a null or empty value is replaced.
			if (MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsPort") == null ||
				MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsPort").equals(""))
				MonitorUtil.setMonitorProperty("wm.monitor.myWebmethodsPort", installProps.getProperty("MwSPort", "8585"));			
			}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Schedules the image-cleanup service the same way scheduleCacheLoader schedules the cache
	 * loader. The differences are the interval, which defaults to 300 unless the JVM property
	 * watt.bi.cleanupinterval is set, and the service name.
	 */
	public static final void scheduleImageCleanup (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(scheduleImageCleanup)>> ---
		String svcNm = "wm.monitor.admin:imageCleanup";		
		// If the similar task is already scheduled, no need to do it
		if (!isScheduled(svcNm))
			{
			IData cleanupIn = IDataFactory.create();
			IDataCursor cleanupCursor = cleanupIn.getCursor();
			cleanupCursor.insertAfter("service", svcNm);
			String cleanupInterval = "300";
			// The system property string is passed as the interval without any parsing or
			// validation.
			String userCleanupInterval = System.getProperty("watt.bi.cleanupinterval");
			if(userCleanupInterval != null)
				cleanupInterval = userCleanupInterval;
			IData pipe = IDataFactory.create();
			ValuesEmulator.put(pipe, "propertyName", "watt.server.cluster.aware");
		    try
		    	{
		    	pipe = Service.doInvoke("pub.utils", "getServerProperty", pipe);
		    	}
		    catch(Exception e)
		    	{
		    	e.printStackTrace(System.out);
		    	}
		    String isClusterAware = ValuesEmulator.getString(pipe, "propertyValue");
			String target = "";
			try
				{
				target = ScheduleManager.getNodeName();
				Debug.logDebugPlus(4, 0, 119, "Node name: " + target);
				}
			catch(Exception e)
				{
				e.printStackTrace(System.out);
				}
		    if (isClusterAware != null && isClusterAware.equalsIgnoreCase("true"))
				{
				target = "all";
				Debug.logDebugPlus(4, 0, 119, "Cluster aware setting to all: " + target);
				}
			cleanupCursor.insertAfter("interval", cleanupInterval);
			cleanupCursor.insertAfter("doNotOverlap", "true");
			cleanupCursor.insertAfter("runAsUser", "Administrator");
			cleanupCursor.insertAfter("persistJob", "false");
			cleanupCursor.insertAfter("target", target);
			cleanupCursor.destroy();
			Debug.logDebugPlus(4, 0, 119, "pipe is: " + cleanupIn);
			try
				{
				Service.doInvoke("pub.scheduler", "addRepeatingTask", cleanupIn);
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Deletes every file in IMAGE_DIRECTORY whose name starts with one of the two image prefixes
	 * accepted by ProcessImageFilter. Errors are printed and not rethrown.
	 */
	public static final void imageCleanup (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(imageCleanup)>> ---
		try
			{ 	
			File dir = new File(IMAGE_DIRECTORY);
			// File.list returns null when the directory does not exist or is not a directory; that
			// case and an empty listing both end the service early.
			String[] fileList = dir.list(new ProcessImageFilter());
			if (fileList == null || fileList.length == 0)
				return;
			for (int i=0; i<fileList.length; i++)
				{
				File file = new File(IMAGE_DIRECTORY + "/" + fileList[i]);
				// The boolean result of delete is ignored, so a file that cannot be removed is
				// skipped silently.
				file.delete();
				}	
			}
		catch(Exception e)
			{
			e.printStackTrace(System.out);
			}

		// --- <<IS-END>> ---

                
	}



	/**
	 * Builds an audit logger configuration that is asynchronous, database-bound, not guaranteed,
	 * with 3 retries and a 5000 ms backoff, and registers it under RECTYPE_CONTROL. A registration
	 * failure is logged and the service simply returns. An exception thrown while building the
	 * configuration is instead wrapped in a ServiceException.
	 */
	public static final void auditInit (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(auditInit)>> ---
		try
			{
			
			AuditLoggerDefaultConfig cfg =
				new AuditLoggerDefaultConfig(PkgUtil.lbl("pm.integrationLogger"));
			// Queue settings (JMS audit)
			cfg.setQueueName("ProcessAuditQueue");
			// Database settings
			cfg.setDestinationDatabase(true);
			// Generic settings
			cfg.setAsynchronous(true);
			cfg.setGuaranteed(false);
			cfg.setRetries(3);
			cfg.setBackoff(5000L);
			cfg.setEnabled(true);		
			// Database settings
			cfg.setDBDestinationName("ProcessAuditDBDest");
			cfg.setDBDestinationUri("java:webmethods/jdbc/ProcessAudit");
			
			// The caller's context class loader is saved so it can be put back after registration
			// runs under the server class loader.
			ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent()) ;
			// Register the audit logger
			try
				{
				AuditLoggerRegistrar.registerLogger(RECTYPE_CONTROL, cfg);
				}
			catch (Exception e)
				{
				// This is not a fatal failure
				Debug.logDebug(710, 119);
				// The early return still runs the finally block, so the saved loader is restored
				// on this path too.
				return;
				}
			finally
				{
				// When the saved loader was null, no restore happens and the server class loader
				// stays set on the thread.
				if (currentLoader != null) 
					{ 
					Thread.currentThread().setContextClassLoader(currentLoader); 
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace(System.out);
			throw new ServiceException(e);
			}

		// --- <<IS-END>> ---

                
	}



	/**
	 * Creates the monitor groups and ACLs, binds them to the monitor namespaces and services, and
	 * saves the ACL files, but only when the stored wm.monitor.aclSetting differs from "7". After
	 * saving, it records "7" so later starts skip this block. Whether or not that block ran, it
	 * then adds portal user groups to the monitor ACLs when CDS is running and the add-user
	 * property allows it.
	 */
	public static final void aclInit (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(aclInit)>> ---
		String thisACLSetting = "7";
		String ACL_PROPNM = "wm.monitor.aclSetting";
		String grpAdminNm = "MonitorAdministrators";
		String grpUsersNm = "MonitorUsers";
		String aclAdminNm = "MonitorAdministrators";
		String aclUsersNm = "MonitorUsers";
		try
			{
			// If the access control list(s) are not defined create them
			String propACLSetting = MonitorUtil.getMonitorProperty(ACL_PROPNM);
			// Example: a missing property gives null, which never equals "7", so the full set-up
			// runs; a stored "7" skips straight to the portal group step.
			if (!thisACLSetting.equals(propACLSetting))
				{
				Debug.logDebugPlus(2, 700, 119, thisACLSetting);
				
				//// Define groups
				// Monitor administrators group
				Object[][] grpAdmin = {{"groupname",grpAdminNm}};
				// Both groups are created before the ACLs below that list them as allowed members.
				Service.doInvoke("wm.server.access","groupAdd", IDataFactory.create(grpAdmin));
				// Monitor users group
				Object[][] grpUsers = {{"groupname",grpUsersNm}};
				Service.doInvoke("wm.server.access","groupAdd", IDataFactory.create(grpUsers));
				
				//// Define acl's
				// Administrators Portal ACL
				String[] aclAdminAllows = {"Administrators", grpAdminNm};
				// The admin ACL allows the built-in Administrators group plus the monitor admin
				// group; the users ACL below also allows the monitor users group.
				Object[][] aclAdmin = {{"aclname", aclAdminNm},{"allowList", aclAdminAllows}};
				Service.doInvoke("wm.server.access","aclAdd", IDataFactory.create(aclAdmin));
				// User Portal ACL
				String[] aclUsersAllows = {"Administrators", grpAdminNm, grpUsersNm};
				Object[][] aclUsers = {{"aclname", aclUsersNm},{"allowList", aclUsersAllows}};
				Service.doInvoke("wm.server.access","aclAdd", IDataFactory.create(aclUsers));
	
				//// Global Package Settings
				ACLManager.setBrowseAclGroup("pub.monitor", aclUsersNm);
				ACLManager.setReadAclGroup("pub.monitor", "WmPrivate");
				ACLManager.setWriteAclGroup("pub.monitor", "WmPrivate");
				ACLManager.setAclGroup("pub.monitor", aclUsersNm);
				ACLManager.setBrowseAclGroup("wm.monitor", aclAdminNm);
				ACLManager.setReadAclGroup("wm.monitor", "WmPrivate");
				ACLManager.setWriteAclGroup("wm.monitor", "WmPrivate");
				ACLManager.setAclGroup("wm.monitor", aclUsersNm);
				ACLManager.setBrowseAclGroup("ws.monitor", aclAdminNm);
				ACLManager.setReadAclGroup("ws.monitor", "WmPrivate");
				ACLManager.setWriteAclGroup("ws.monitor", "WmPrivate");
				ACLManager.setAclGroup("ws.monitor", aclUsersNm);
				ACLManager.setBrowseAclGroup("rs.monitor", aclAdminNm);
				ACLManager.setReadAclGroup("rs.monitor", "WmPrivate");
				ACLManager.setWriteAclGroup("rs.monitor", "WmPrivate");
				ACLManager.setAclGroup("rs.monitor", aclUsersNm);
				
				//// Individual Service Overrides
				ACLManager.setAclGroup("wm.monitor.admin",aclAdminNm);
				ACLManager.setAclGroup("wm.monitor.config",aclAdminNm);
				ACLManager.setAclGroup("wm.monitor.admin:isAdmin",aclAdminNm);
				ACLManager.setAclGroup("wm.monitor.admin:isUser",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getFilterPageAll",aclUsersNm); 
				ACLManager.setAclGroup("wm.monitor.config:getFilterPageFilter",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getModelFilter",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getServiceFilter",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getDocumentFilter",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getDisplaySettings",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getUserFilterPreference",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:getUserPreferences",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:isMonitorAdmin",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:updateFilterPref",aclUsersNm); 
				ACLManager.setAclGroup("wm.monitor.config:updateUserPreferences",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:removeFilterPref",aclUsersNm);
				ACLManager.setAclGroup("wm.monitor.config:removeUserPreferences",aclUsersNm);
				// These services get the Default ACL.
				ACLManager.setAclGroup("pub.monitor.permission:isMonitorUser","Default");
				ACLManager.setAclGroup("wm.monitor.util:getCurrentUser","Default");
				ACLManager.setAclGroup("wm.monitor.util:disconnect","Default");
				ACLManager.setAclGroup("wm.monitor.util:configSettings",aclAdminNm); 

				//// Save ACL settings
				ACLManager.save();
				ACLManager.saveAclMap(new File(Server.getConfDir(),"aclmap_sm.cnf"));
				ACLManager.saveBrowseAcl(new File(Server.getConfDir(),"acllist.cnf")); 
				ACLManager.saveReadAcl(new File(Server.getConfDir(),"aclread.cnf")); 
				ACLManager.saveWriteAcl(new File(Server.getConfDir(),"aclwrite.cnf")); 

				// Recorded only after all saves succeed; an exception earlier skips this, so the
				// whole block runs again on the next start.
				MonitorUtil.setMonitorProperty(ACL_PROPNM,thisACLSetting);
				}
			String addMwUsertoMonitorACL = MonitorUtil.getMonitorProperty("wm.monitor.addMwUsertoMonitorACL");
			// An absent property counts as "true", so portal groups are added by default.
			if (addMwUsertoMonitorACL==null)
				addMwUsertoMonitorACL="true";
			Debug.logDebug(707,119,addMwUsertoMonitorACL);
			//// myWebmethods User and Group ACL settings	
			if (CDSUserManager.isRunning())
				{
				// CDS is running, try to retrieve mW Users and Groups
				Debug.logDebug(704,119);
				// Case-insensitive; any value other than "true" skips all three group additions.
				if (addMwUsertoMonitorACL.equalsIgnoreCase("true"))
					{
					Debug.logDebug(706,119);
					// A false return is logged with message 708 and a true return with 707;
					// neither case stops the following additions.
					if(!UserManager.addGroupToISAcl("MonitorUsers","My webMethods Users"))
						{
						Debug.logDebug(708,119,"MonitorUsers","My webMethods Users");
						}
					else
						{
						Debug.logDebug(707,119,"MonitorUsers","My webMethods Users");
						}
					if(!UserManager.addGroupToISAcl("MonitorUsers","My webMethods Administrators"))
						{
						Debug.logDebug(708,119,"MonitorUsers","My webMethods Administrators");
						}
					else
						{
						Debug.logDebug(707,119,"MonitorUsers","My webMethods Administrators");
						}
					if(!UserManager.addGroupToISAcl("MonitorAdministrators","My webMethods Administrators")) 
						{
						Debug.logDebug(708,119,"MonitorAdministrators","My webMethods Administrators");
						}
					else
						{
						Debug.logDebug(707,119,"MonitorAdministrators","My webMethods Administrators");
						}
					}
				}
			else
				{
				Debug.logDebug(705,119);
				}		
			}
		catch (Exception e)
			{
			e.printStackTrace(System.out);
			throw new ServiceException(e);
			}

		// --- <<IS-END>> ---

                
	}



	/**
	 * Checks the broker connection and, only when connected, submits the event names in
	 * BROKER_PUSH_EVT through wm.server.ed:submitMany. It then logs each entry of the returned
	 * errors array. Any exception is wrapped in a ServiceException.
	 */
	public static final void brokerPush (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(brokerPush)>> ---
		try
			{
			IData pipe = IDataFactory.create();
			// The returned IData is ignored; the result is read from the same pipe that was passed
			// in.
			Service.doInvoke("wm.broker.util", "isConnected", pipe);
			// Boolean.valueOf gives false for null or any text other than "true" in any case, so a
			// missing value counts as not connected.
			Boolean conn = Boolean.valueOf(ValuesEmulator.getString(pipe, "isConnected"));
			if (!conn)
				{
				Debug.logDebug(701,119);
				return;
				}
			Debug.logDebug(702,119);
			// The same pipe is reused, so the isConnected value remains in the input sent to
			// submitMany.
			ValuesEmulator.put(pipe, "nsNames", BROKER_PUSH_EVT);
			Service.doInvoke("wm.server.ed", "submitMany", pipe);
			IData[] errs = (IData[])ValuesEmulator.get(pipe, "errors");
			if (errs != null)
				{
				for (int i=0; i<errs.length; i++)
					{
					Debug.logError(703,119,errs[i]);
					}					
				}
			}
		catch(Exception ex)
			{
			throw new ServiceException(ex);
			}

			
		// --- <<IS-END>> ---

                
	}



	/**
	 * Runs the data migrations only when a ProcessAudit connection pool exists and
	 * checkMigrationState returns 0. The deployment-time and image-dimension migrations run in
	 * that order, and then the 6.1 version row is marked MIGRATED=1. Any other status skips all of
	 * this.
	 */
	public static final void completeMigration (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(completeMigration)>> ---
		try
			{
			//don't run anything if there is no ProcessAudit database
			IJDBCConnPool pool = JDBCConnectionManager.getConnPool("ProcessAudit");
			if (pool != null)
				{
				int migrated = checkMigrationState(pipeline);
				if (migrated == 0)
					{
					//need to run the migration scripts
					// first deployment time migration
					deploymentTimeMigration(pipeline);

					// next JPG dimension migration
					jpgDimensionMigration(pipeline);
					
					//mark complete
					String update = "UPDATE WMVERSION SET MIGRATED=1 WHERE DBVERSION='6.1'";
					// Reached only when both migrations returned without throwing, so the version
					// row is marked only after both have finished.
					_pa.execUpdate(update);
					}
				}
			}
		catch (Exception e)
			{
			Debug.logError(917,119, e.toString(), Debug.stackTraceToString(e));
			// Failures are logged with message 917 and handed to MonitorUtil.rethrow with this
			// service's name.
			MonitorUtil.rethrow(e, "wm.monitor.admin", "completeMigration");
			}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Makes sure _pa exists, then returns the migration status read through it. migrated starts at
	 * -1 and is replaced by the value from getMigrationStatus; completeMigration acts only on 0.
	 */
	public static final int checkMigrationState (IData pipeline)
        throws MonitorException
	{
		// --- <<IS-START(checkMigrationState)>> ---
		int migrated = -1;
		
		try
			{
			// A failure to create the shared ProcessAccess is logged as critical and wrapped in a
			// MonitorException.
			initialize();
			}
		catch (Exception e)
			{
			Debug.logCritical(1, 119);
			throw new MonitorException(e, e.toString());
			}
				
		try
			{
			migrated = _pa.getMigrationStatus();
			}
		catch (Exception e)
			{
			Debug.logError(917,119, e.toString(), Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e, "wm.monitor.admin", "checkMigrationState");
			}
		
			
		return migrated;
		// --- <<IS-END>> ---

                
	}



	/**
	 * Copies deployment times from the temporary DEPLOYMENTTIME_TMP table into
	 * WMPROCESSDEFINITION.DEPLOYMENTTIME, one UPDATE per process key, and then drops the temporary
	 * table. Any exception is logged with message 917 and wrapped in a MonitorException.
	 */
	public static final void deploymentTimeMigration (IData pipeline)
        throws MonitorException
	{
		// --- <<IS-START(deploymentTimeMigration)>> ---
		Table TBL_DEPLOYTMP = new Table("DEPLOYMENTTIME_TMP");
		
		// columns needed
		Column DEPL_COL_PROCKEY = new Column(TBL_DEPLOYTMP, "PROCESSKEY");
		// These column objects are used only to build the SELECT of PROCESSKEY and DEPLOYTIME
		// below.
		Column DEPL_COL_DEPLTIME = new Column(TBL_DEPLOYTMP, "DEPLOYTIME");
		
		try
			{
			initialize();
			}
		catch (Exception e)
			{
			Debug.logCritical(1, 119);
			throw new MonitorException(e, e.toString());
			}

		// The query has no WHERE clause, so every row of the temporary table is migrated.
		Query q = new Query();
		q.addSelectColumn(DEPL_COL_PROCKEY);
		q.addSelectColumn(DEPL_COL_DEPLTIME);
			
		try
			{
			// get the records from the temporary deployment table
			BasicList bl = _pa.getList(q.toString());
			
			// migrate deployment times to WMPROCESSDEFINITION from the deployment tmp table
			while(bl.next())
				{
				Object[] row = bl.getRow();
				String key = (String)row[bl.getIndex("PROCESSKEY")];
				// Stored as epoch milliseconds; a Timestamp one second after the epoch is written
				// as 1000.
				long timestamp = ((Timestamp)row[bl.getIndex("DEPLOYTIME")]).getTime();
				String update = "UPDATE WMPROCESSDEFINITION SET DEPLOYMENTTIME=" + timestamp + " WHERE " +
								"PROCESSKEY" + "='" + escapeSql(key) + "'";
				_pa.execUpdate(update);
				}
			
			// drop the temporary deployment time table
			String dropTable = "DROP TABLE DEPLOYMENTTIME_TMP";
			// Runs only after every row has been updated; an exception on any row skips the drop.
			_pa.execUpdate(dropTable);
			}
		catch (Exception e)
			{
			Debug.logError(917,119, e.toString(), Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(917,new String[]{e.toString(), Debug.stackTraceToString(e)}));
			}
		// --- <<IS-END>> ---

                
	}



	/**
	 * For each process image row with type 1, this reads the stored image bytes, computes height
	 * and width with ImageUtil, and writes them to WMPROCESSIMAGE. The row is matched by process
	 * key and step id. Rows with no image bytes get 500 for height and 800 for width instead.
	 */
	public static final void jpgDimensionMigration (IData pipeline)
        throws MonitorException
	{
		// --- <<IS-START(jpgDimensionMigration)>> ---
		try
			{
			initialize();
			}
		catch (Exception e)
			{
			Debug.logCritical(1, 119);
			throw new MonitorException(e, e.toString());
			}
		
		Query q = new Query();
		q.addSelectColumn(PROCIMG_COL_IMG);
		q.addSelectColumn(PROCIMG_COL_PROCKEY);
		q.addSelectColumn(PROCIMG_COL_STEPID);
		// Only rows whose type column equals 1 are selected.
		q.addWhereCriterion(PROCIMG_COL_TYPE, "=", new Integer(1));
		
		try
			{
			// get the records from the process image table
			BasicList bl = _pa.getList(q.toString());
			
			// within this loop update each image with its original dimensions.  We must read in the image
			// and determine the original dimensions of the JPGs
			while(bl.next())
				{
				Object[] row = bl.getRow();
				byte[] bytes = (byte[])row[bl.getIndex("PROCESSIMAGE")];
				String key = (String)row[bl.getIndex("PROCESSKEY")];
				String stepID = (String)row[bl.getIndex("STEPID")];
				int height = 0;
				int width = 0;
				
				// we need to determine the dimensions IF and ONLY IF we have an actual
				// image; otherwise use the default server dimensions
				if (bytes != null)
					{
					// use the ImageUtil class.  Also need a ByteArrayInputStream
					// since the ImageUtil class needs an InputStream.
					ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
					int[] dimensions = ImageUtil.getDimensions(stream);
					// This code reads index 0 of the ImageUtil result as the height and index 1 as
					// the width.
					height = dimensions[0];
					width = dimensions[1];
					}
				else
					{
					// we have a broken scenario.  The image is missing.  Let's punt and assign
					// the default server dimensions
					height = 500;
					// Fallback pair used when the image column is null: height 500, width 800.
					width = 800;
					}
				
				// create the UPDATE query 
				String update = "UPDATE WMPROCESSIMAGE SET HEIGHT=" + height + ", " +
								"WIDTH" + "=" + width + " WHERE " + "PROCESSKEY" + "='" + escapeSql(key) + "'";
				// A null step id needs IS NULL because comparing with = NULL matches no row in
				// SQL.
				if (stepID == null)
					{
					update = update + " AND " + "STEPID" + " IS NULL";
					}
				else
					{
					update = update + " AND " + "STEPID" + "='" + escapeSql(stepID) + "'";
					}
							
				// run the UPDATE
				_pa.execUpdate(update);
				}								
			}
		catch(SQLException e)
			{
			// SQL errors are wrapped with just their text; other exceptions below get the
			// formatted 917 message with the stack trace.
			Debug.logError(917,119, e.toString(), Debug.stackTraceToString(e));
			throw new MonitorException(e, e.toString());
			}
		catch (Exception e)
			{
			Debug.logError(917,119, e.toString(), Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(917,new String[]{e.toString(), Debug.stackTraceToString(e)}));
			}	
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	
	// FilenameFilter for the Image Cleanup
	public static class ProcessImageFilter implements FilenameFilter
		{
	    /**
	     * Accepts a name by prefix alone; the directory argument is not consulted. For example,
	     * node_image_3.png matches and other.png does not.
	     */
	    public boolean accept(File dir, String name)
	    	{
	        return (name.startsWith(JPEG_FILE_BASE) || name.startsWith(NODE_FILE_BASE));
	    	}
		}
	
	/**
	 * Taken from user.dir when the class loads, so the image directory is relative to the server's
	 * working directory at that time.
	 */
	public final static String HOME_DIRECTORY = System.getProperty("user.dir");
	public final static String IMAGE_DIRECTORY = HOME_DIRECTORY + "/packages/WmMonitor/pub/images/processes";
		
	public final static String JPEG_FILE_BASE = "process_image";
	public final static String NODE_FILE_BASE = "node_image";
	
	
	// ProcessAccess
	public static ProcessAccess _pa = null;
	
	
	/**
	 * Creates the shared ProcessAccess on the first call and keeps it for every later caller; each
	 * migration method calls this before using _pa.
	 */
	public static final void initialize()
		{
		if (_pa == null)
			{
			_pa = new ProcessAccess();
			}
		}
	
	
	// Broker Push Record
	public final static String[] BROKER_PUSH_EVT =
		{"wm.monitor.process:DeleteModelMetadata"};
	
	
	// Doubles single quotes so a value can sit inside a SQL string literal
	private static String escapeSql(String value)
		{
		// Example: it's becomes it''s; null is returned as null.
		return value == null ? null : value.replace("'", "''");
		}
	
	
	/**
	 * Reports whether any scheduler task runs exactly the given service. It lists all task IDs,
	 * fetches each task's info, and stops at the first task whose service name matches. An
	 * exception while fetching one task leaves its service as "" so it does not match. A failure
	 * to list the tasks returns false, which lets the callers schedule the task.
	 */
	private static boolean isScheduled(String serviceName)
		{
		boolean scheduled = false;
		IData pipe = IDataFactory.create();
	    IDataCursor cPipe = pipe.getCursor();

		try
			{
			pipe = Service.doInvoke("pub.scheduler", "getTaskIDs", pipe);
			// The cursor is re-taken on the IData returned by getTaskIDs.
			cPipe = pipe.getCursor();
			
			if (cPipe.first("taskIDs"))
				{
				String[] taskIDs = IDataUtil.getStringArray( cPipe );
				// The loop ends early once a match sets scheduled to true.
				for(int i = 0; i < taskIDs.length && !scheduled; i++)
					{
					String service = "";
					String nodeName = "";
					IData task = IDataFactory.create();
					IDataCursor cTask = task.getCursor();
					cTask.insertAfter("taskID", taskIDs[i]);
					
				    try
				    	{
				    	// doInvoke may return a different IData than the one passed in, so the
				    	// cursor is re-taken from the returned task info to read "target" and
				    	// "service".
				    	task = Service.doInvoke("pub.scheduler", "getTaskInfo", task);
				    	cTask = task.getCursor();
				    	if (cTask.first("target"))
				    		{
				    		nodeName = IDataUtil.getString(cTask);
				    		}
				    	if (cTask.first("service"))
				    		{
				    		service = IDataUtil.getString(cTask);
				    		}
				    	}
				    catch (Exception e)
				    	{
				    	e.printStackTrace();
				    	}
				    finally
			    		{
			    		// Runs whether getTaskInfo succeeded or not, releasing the cursor of the
			    		// current task.
			    		cTask.destroy();
			    		}
				    
				    // Exact, case-sensitive comparison of the full service name.
				    if (service.equals(serviceName))
				    	{
				    	scheduled = true;
				    	}
					}
				}			
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			// Releases the cursor on the last pipe it was taken from, even when the scheduler call
			// threw.
			cPipe.destroy();
			}
	
		return scheduled;
		}
	
	
	// --- <<IS-END-SHARED>> ---
}
