/*
 * Holds the portal connection settings in static fields, which must be set before any check. Asks
 * the portal's security manager whether a user holds a privilege. getBooleanSetting grants
 * everything when dlsEnabled is false or the user is dlsSuperUser. isPrivilegeGranted always asks
 * the portal, for the user of the current service call.
 */
package com.wm.monitor.common.app;

import com.webmethods.bpo.common.dls.SecurityManagerProxy;
import com.wm.app.b2b.server.Service;

// The portal settings that startup sets, and the privileges that the portal grants
public class Permissions
{
    public static String portalHost;
    public static int portalPort;
    public static String portalPath;
    public static String portalTransport;
    public static boolean dlsEnabled;
    public static String dlsSuperUser;
    public static String portalUsername;
    public static String portalDecryptPassword;

    /**
     * A proxy is obtained on each call from the fields' current values.
     */
    private static SecurityManagerProxy portal()
    {
        return SecurityManagerProxy.getSecurityManagerProxy(portalHost, portalPort, portalPath, portalTransport,
                                                           dlsEnabled, dlsSuperUser);
    }

    public static boolean isPrivilegeGranted(String alias)
    {
        return portal().isGranted(Service.getUser().getName(), alias);
    }

    public static boolean getBooleanSetting(String user, String name)
    {
        if (!dlsEnabled || user.equals(dlsSuperUser))
        {
            return true;
        }
        return portal().isGranted(user, name);
    }
}
