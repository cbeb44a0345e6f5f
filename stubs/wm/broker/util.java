// Stand-in for the host server's message broker client (not the real one): connected only where
// the setting broker.connected is true.
package wm.broker;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class util
{
    public static void isConnected(IData pipeline)
    {
        ValuesEmulator.put(pipeline, "isConnected", String.valueOf(Boolean.getBoolean("broker.connected")));
    }
}
