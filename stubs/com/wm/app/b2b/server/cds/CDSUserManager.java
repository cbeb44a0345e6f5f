// Stand-in for the host server's central user directory (not the real one): it runs only where
// the setting host.cdsRunning is true.
package com.wm.app.b2b.server.cds;

public class CDSUserManager
{
    public static boolean isRunning()
    {
        return Boolean.getBoolean("host.cdsRunning");
    }
}
