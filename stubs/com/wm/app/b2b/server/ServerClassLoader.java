// Stand-in for the host server's ServerClassLoader (not the real class).
package com.wm.app.b2b.server;

public class ServerClassLoader
{
    public static ClassLoader getCurrent()
    {
        return ServerClassLoader.class.getClassLoader();
    }
}
