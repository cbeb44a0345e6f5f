// Stand-in for the host server's Service (not the real class): invokes a service folder:name as
// the static method name(IData) of the class named folder, on the pipeline it is given.
package com.wm.app.b2b.server;

import com.wm.data.IData;

import java.lang.reflect.InvocationTargetException;

public class Service
{
    public static IData doInvoke(String folder, String service, IData pipeline)
        throws Exception
    {
        try
        {
            Class.forName(folder).getMethod(service, IData.class).invoke(null, pipeline);
        }
        catch (InvocationTargetException e)
        {
            throw (Exception)e.getCause();
        }
        return pipeline;
    }

    // The current user is the one that the setting host.user names
    public static User getUser()
    {
        return new User(System.getProperty("host.user", "Administrator"));
    }
}
