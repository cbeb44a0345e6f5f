// Stand-in for the portal server's security service (not the real one): it grants a user only
// the privileges and settings that the setting portal.grants.<user> lists (comma separated), and
// nothing by default.
package com.webmethods.bpo.common.dls;

import java.util.Arrays;

public class SecurityManagerProxy
{
    public static int invalidations = 0;

    public static SecurityManagerProxy getSecurityManagerProxy(String host, int port, String path,
                                                               String transport, boolean dlsEnabled,
                                                               String superUser)
    {
        return new SecurityManagerProxy();
    }

    public void invalidateCache()
    {
        invalidations++;
    }

    public boolean isGranted(String user, String name)
    {
        String grants = System.getProperty("portal.grants." + user, "");
        return Arrays.asList(grants.split(",")).contains(name);
    }
}
