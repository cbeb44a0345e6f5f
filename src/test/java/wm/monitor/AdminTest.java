/*
 * Runs the wm.monitor.admin services startup, imageCleanup, brokerPush and completeMigration
 * against the stub host classes and the test databases, and checks what they leave behind: ACL
 * groups and files, audit loggers, scheduled tasks, portal settings, submitted events, deleted
 * files and migrated rows. setUp makes one home whose monitor.cnf disables document-level security
 * and names a super user. All tests share that home and the static stub state, so startup may
 * already have run before a test, and task counts must come out the same however many startups
 * preceded them.
 */
package wm.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.webmethods.bpo.common.dls.SecurityManagerProxy;
import com.webmethods.caf.wsclient.WSClient;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ProcessAccess;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class AdminTest
{
    static File home;

    @BeforeAll
    static void setUp() throws Exception
    {
        home = TestSupport.home("wm.monitor.dlsEnabled=false\nwm.monitor.dlsSuperUser=Administrator\n");
        TestSupport.databases();
    }

    static IData invoke(String service) throws Exception
    {
        return Service.doInvoke("wm.monitor.admin", service, IDataFactory.create());
    }

    static int tasks(String service)
    {
        int count = 0;
        // Counts the scheduled tasks, across every startup so far, whose service input names the
        // given service.
        for (IData task : pub.scheduler.tasks.values())
        {
            count += service.equals(ValuesEmulator.getString(task, "service")) ? 1 : 0;
        }
        return count;
    }

    @Test
    void startupSetsUpThePackageOnce() throws Exception
    {
        // With this property set, startup creates the monitor groups and ACLs and writes the ACL
        // mapping under config.
        System.setProperty("host.cdsRunning", "true");
        invoke("startup");
        assertTrue(wm.server.access.groups.contains("MonitorAdministrators"));
        assertTrue(wm.server.access.acls.get("MonitorUsers").contains("My webMethods Users"));
        assertTrue(wm.server.access.acls.get("MonitorAdministrators").contains("My webMethods Administrators"));
        Properties acls = new Properties();
        acls.load(Files.newInputStream(new File(home, "config/aclmap_sm.cnf").toPath()));
        assertEquals("MonitorAdministrators", acls.getProperty("wm.monitor.admin"));
        assertNotNull(AuditLoggerRegistrar.loggers.get(admin.RECTYPE_CONTROL));
        // Startup stores the portal password, so it reads back as "manage" here.
        assertEquals("manage", MonitorUtil.getPassword("MonitorMWSPassword"));
        // These come from setUp's monitor.cnf: DLS off and Administrator as super user.
        assertFalse(Permissions.dlsEnabled);
        assertEquals("Administrator", Permissions.dlsSuperUser);

        // the stored ACL setting keeps a second startup from creating the groups again
        wm.server.access.groups.clear();
        invoke("startup");
        assertTrue(wm.server.access.groups.isEmpty());
        // Even after two startups only one imageCleanup task is scheduled.
        assertEquals(1, tasks("wm.monitor.admin:imageCleanup"));
    }

    @Test
    void cacheLoaderAndPortalOnlyWhereSet() throws Exception
    {
        invoke("startup");
        // No cache loader is scheduled before wm.monitor.useCache is set, and no portal client is
        // configured yet.
        assertEquals(0, tasks("wm.monitor.cache:loadAllCacheFromDB"));
        assertNull(MonitorUtil.getMonitorProperty("wm.monitor.myWebmethodsPort"));
        assertNull(WSClient.config);

        File xml = new File(home, "install/portparams/portparams.xml");
        xml.getParentFile().mkdirs();
        Properties install = new Properties();
        install.setProperty("MwSHost", "portalhost");
        install.setProperty("MwSPort", "8686");
        // The install file supplies portal host portalhost and port 8686; the monitor settings
        // below leave the host empty and set the port to 9999.
        install.storeToXML(Files.newOutputStream(xml.toPath()), null);
        MonitorUtil.setMonitorProperty("wm.monitor.myWebmethodsHost", "");
        MonitorUtil.setMonitorProperty("wm.monitor.myWebmethodsPort", "9999");
        MonitorUtil.setMonitorProperty("wm.monitor.useCache", "true");
        System.setProperty("watt.server.cluster.aware", "true");
        int invalidations = SecurityManagerProxy.invalidations;
        // Two startups in a row check that the cache loader is scheduled only once and that each
        // startup invalidates the security cache.
        invoke("startup");
        invoke("startup");
        System.clearProperty("watt.server.cluster.aware");
        // The empty monitor host falls back to the install file's host, while the monitor port
        // 9999 wins over the file's 8686.
        assertEquals("portalhost", Permissions.portalHost);
        assertEquals(9999, Permissions.portalPort);
        assertEquals(invalidations + 2, SecurityManagerProxy.invalidations);
        assertNotNull(WSClient.config);
        assertEquals(1, tasks("wm.monitor.cache:loadAllCacheFromDB"));
        for (IData task : pub.scheduler.tasks.values())
        {
            if (ValuesEmulator.getString(task, "service").startsWith("wm.monitor.cache"))
            {
                // Cache tasks scheduled while watt.server.cluster.aware is true carry the target
                // "all".
                assertEquals("all", ValuesEmulator.getString(task, "target"));
            }
        }
    }

    @Test
    void imageCleanupDeletesOnlyTheImages() throws Exception
    {
        File dir = new File(admin.IMAGE_DIRECTORY);
        // Runs first with the directory possibly missing; the call must not fail in that case.
        invoke("imageCleanup");
        dir.mkdirs();
        String[] names = {"process_image1.jpg", "node_image2.jpg", "legend.jpg"};
        for (int i = 0; i < names.length; i++)
        {
            new File(dir, names[i]).createNewFile();
        }
        invoke("imageCleanup");
        // Only legend.jpg survives, so the other two names are removed as images.
        assertEquals("[legend.jpg]", java.util.Arrays.toString(dir.list()));
    }

    @Test
    void brokerPushSubmitsOnlyWhenConnected() throws Exception
    {
        wm.server.ed.submitted.clear();
        // Without broker.connected no event is submitted.
        invoke("brokerPush");
        assertTrue(wm.server.ed.submitted.isEmpty());
        System.setProperty("broker.connected", "true");
        invoke("brokerPush");
        assertEquals(admin.BROKER_PUSH_EVT[0], wm.server.ed.submitted.get(0));

        // With only an unrelated document type on the broker, the push submits nothing more and
        // writes an error naming the event to System.err, which is captured here and then
        // restored.
        System.setProperty("broker.documentTypes", "other:type");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        invoke("brokerPush");
        System.setErr(err);
        System.clearProperty("broker.documentTypes");
        System.clearProperty("broker.connected");
        assertEquals(1, wm.server.ed.submitted.size());
        assertTrue(log.toString().contains("[119.703] ERROR [{nsName=" + admin.BROKER_PUSH_EVT[0]));
    }

    @Test
    void completeMigrationRunsOnce() throws Exception
    {
        ProcessAccess pa = new ProcessAccess();
        // The doubled quote stores the key O'B, testing that migration handles a quote in a key.
        pa.execUpdate("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY) VALUES ('P1'), ('O''B')");
        pa.execUpdate("INSERT INTO DEPLOYMENTTIME_TMP VALUES ('P1', ?), ('O''B', ?)",
                      new java.sql.Timestamp(1000), new java.sql.Timestamp(1577836800000L));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        pa.execUpdate("INSERT INTO WMPROCESSIMAGE (PROCESSKEY, STEPID, TYPE, PROCESSIMAGE) VALUES "
                      + "('P1', NULL, 1, ?), ('P1', 'S1', 1, NULL), ('O''B', NULL, 1, NULL), ('P1', 'S2', 2, NULL)", png.toByteArray());
        // Migration copies each deployment time from the temporary table to its model as epoch
        // milliseconds. It sizes the stored PNG at 20 by 30, gives type-1 rows without image data
        // 500 and 800, leaves the type-2 row empty, sets the migration status to 1 and drops the
        // temporary table.
        invoke("completeMigration");
        assertEquals("[[P1, 1000], [O'B, 1577836800000]]", rows(pa, "SELECT PROCESSKEY, DEPLOYMENTTIME FROM WMPROCESSDEFINITION ORDER BY DEPLOYMENTTIME"));
        assertEquals("[[P1, null, 20, 30], [P1, S1, 500, 800], [O'B, null, 500, 800], [P1, S2, null, null]]",
                     rows(pa, "SELECT PROCESSKEY, STEPID, HEIGHT, WIDTH FROM WMPROCESSIMAGE"));
        assertEquals(1, pa.getMigrationStatus());
        assertEquals(0, pa.getList("SHOW TABLES LIKE 'DEPLOYMENTTIME_TMP'").getRowCount());

        // Once the status is 1 a second run changes nothing, so all four HEIGHT=1 rows remain.
        pa.execUpdate("UPDATE WMPROCESSIMAGE SET HEIGHT=1");
        invoke("completeMigration");
        assertEquals(4, pa.getList("SELECT * FROM WMPROCESSIMAGE WHERE HEIGHT=1").getRowCount());

        // without a ProcessAudit pool nothing runs
        String url = System.clearProperty("jdbc.ProcessAudit");
        invoke("completeMigration");
        System.setProperty("jdbc.ProcessAudit", url);
    }

    @Test
    void failedMigrationKeepsItsInput() throws Exception
    {
        ProcessAccess pa = new ProcessAccess();
        // The status is reset so the migration runs again; the temporary table is recreated if an
        // earlier test dropped it.
        pa.execUpdate("UPDATE WMVERSION SET MIGRATED=0");
        pa.execUpdate("CREATE TABLE IF NOT EXISTS DEPLOYMENTTIME_TMP (PROCESSKEY VARCHAR(255), DEPLOYTIME DATETIME(3))");
        pa.execUpdate("INSERT INTO DEPLOYMENTTIME_TMP VALUES ('P9', NULL)");
        try
        {
            // The row with a NULL time makes the migration fail with a ServiceException.
            invoke("completeMigration");
            fail();
        }
        catch (ServiceException e)
        {
        }
        // After a failure the status stays 0 and the temporary row is kept; it is deleted here so
        // later runs start clean.
        assertEquals(0, pa.getMigrationStatus());
        assertEquals(1, pa.getList("SELECT * FROM DEPLOYMENTTIME_TMP").getRowCount());
        pa.execUpdate("DELETE FROM DEPLOYMENTTIME_TMP");
    }

    /**
     * Formats every row of a query as Arrays.toString, joined by ", " inside one pair of brackets,
     * to match the expected strings above.
     */
    static String rows(ProcessAccess pa, String sql) throws Exception
    {
        BasicList bl = pa.getList(sql);
        StringBuilder sb = new StringBuilder();
        while (bl.next())
        {
            sb.append(sb.length() == 0 ? "" : ", ").append(java.util.Arrays.toString(bl.getRow()));
        }
        return "[" + sb + "]";
    }
}
