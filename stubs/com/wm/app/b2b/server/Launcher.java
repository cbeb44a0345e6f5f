// Stand-in for the host server's start (not the real server): runs the package's startup
// service, then invokes the service named on the command line (folder:service) with name=value
// inputs and prints the pipeline that comes back. A name given twice gives a String[].
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

public class Launcher
{
    public static void main(String[] args) throws Exception
    {
        Service.doInvoke("wm.monitor.admin", "startup", IDataFactory.create());
        IData pipeline = IDataFactory.create();
        for (int i = 1; i < args.length; i++)
        {
            String name = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(name.length() + 1);
            String[] values = ValuesEmulator.getStringArray(pipeline, name);
            if (values == null)
            {
                ValuesEmulator.put(pipeline, name, value);
            }
            else
            {
                String[] more = new String[values.length + 1];
                System.arraycopy(values, 0, more, 0, values.length);
                more[values.length] = value;
                ValuesEmulator.put(pipeline, name, more);
            }
        }
        String[] service = args[0].split(":");
        System.out.println(Service.doInvoke(service[0], service[1], pipeline));
    }
}
