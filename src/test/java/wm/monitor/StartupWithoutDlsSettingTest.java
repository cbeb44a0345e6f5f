/*
 * Runs startup with a monitor.cnf that has no wm.monitor.dlsEnabled entry and checks that it
 * switches document-level security off while still reading the super user.
 */
package wm.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.wm.app.b2b.server.Service;
import com.wm.data.IDataFactory;
import com.wm.monitor.common.app.Permissions;

import org.junit.jupiter.api.Test;

public class StartupWithoutDlsSettingTest
{
    @Test
    void startupTurnsDlsOffWithoutTheDlsSetting() throws Exception
    {
        TestSupport.home("wm.monitor.useCache=false\nwm.monitor.dlsSuperUser=Administrator\n");
        // Set to true first, so the assertion shows that startup itself turns it off.
        Permissions.dlsEnabled = true;
        Service.doInvoke("wm.monitor.admin", "startup", IDataFactory.create());
        assertFalse(Permissions.dlsEnabled);
        assertEquals("Administrator", Permissions.dlsSuperUser);
    }
}
