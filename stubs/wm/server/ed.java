// Stand-in for the host server's wm.server.ed services (not the real ones): submitMany keeps the
// events it is given. Where the setting broker.documentTypes lists the types that the broker
// knows, each other event is answered with an error.
package wm.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ed
{
    public static List<String> submitted = new ArrayList<String>();

    public static void submitMany(IData pipeline)
    {
        String known = System.getProperty("broker.documentTypes");
        List<IData> errors = new ArrayList<IData>();
        String[] names = ValuesEmulator.getStringArray(pipeline, "nsNames");
        for (int i = 0; i < names.length; i++)
        {
            if (known == null || Arrays.asList(known.split(",")).contains(names[i]))
            {
                submitted.add(names[i]);
            }
            else
            {
                errors.add(IDataFactory.create(new Object[][] {{"nsName", names[i]}, {"error", "unknown document type"}}));
            }
        }
        ValuesEmulator.put(pipeline, "errors", errors.isEmpty() ? null : errors.toArray(new IData[0]));
    }
}
