// Stand-in for the host server's pub.utils services (not the real ones).
package pub;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class utils
{
    // The server properties are this process's system properties
    public static void getServerProperty(IData pipeline)
    {
        String name = ValuesEmulator.getString(pipeline, "propertyName");
        ValuesEmulator.put(pipeline, "propertyValue", System.getProperty(name));
    }
}
