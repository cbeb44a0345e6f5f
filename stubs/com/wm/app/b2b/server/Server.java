// Stand-in for the host server's Server (not the real class): its home is the working directory.
package com.wm.app.b2b.server;

import java.io.File;

public class Server
{
    public static Resources getResources()
    {
        return new Resources();
    }

    public static File getConfDir()
    {
        return new File(Resources.home(), "config");
    }
}
