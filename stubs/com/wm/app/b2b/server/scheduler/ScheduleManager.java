// Stand-in for the host server's ScheduleManager (not the real class): this node's name.
package com.wm.app.b2b.server.scheduler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ScheduleManager
{
    public static String getNodeName() throws UnknownHostException
    {
        return InetAddress.getLocalHost().getHostName();
    }
}
