package wm.monitor;

import static org.junit.jupiter.api.Assertions.fail;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IDataFactory;

import org.junit.jupiter.api.Test;

public class StartupWithoutDlsSettingTest
{
    @Test
    void startupFailsWithoutTheDlsSetting() throws Exception
    {
        TestSupport.home("wm.monitor.useCache=false\n");
        try
        {
            Service.doInvoke("wm.monitor.admin", "startup", IDataFactory.create());
            fail();
        }
        catch (ServiceException e)
        {
        }
    }
}
