// Stand-in for the portal web service client (not the real one): keeps its settings and log
// listeners; it sends nothing.
package com.webmethods.caf.wsclient;

import com.webmethods.caf.wsclient.logging.ConsoleLogListener;

import java.util.ArrayList;
import java.util.List;

public class WSClient
{
    public static WSClientConfig config;
    public static List<ConsoleLogListener> listeners = new ArrayList<ConsoleLogListener>();

    public static void init(WSClientConfig clientConfig)
    {
        config = clientConfig;
    }

    public static void addLogListener(ConsoleLogListener listener)
    {
        listeners.add(listener);
    }
}
