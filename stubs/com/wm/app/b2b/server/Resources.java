// Stand-in for the host server's Resources (not the real class): the folders under its home.
package com.wm.app.b2b.server;

import java.io.File;

public class Resources
{
    static String home()
    {
        return System.getProperty("user.dir");
    }

    public File getPackageConfigDir(String name)
    {
        return new File(home(), "packages/" + name + "/config");
    }

    public File getInstallRootDir()
    {
        return new File(home());
    }
}
