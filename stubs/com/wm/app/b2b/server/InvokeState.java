// Stand-in for the host server's InvokeState (not the real class): one session for the process.
package com.wm.app.b2b.server;

public class InvokeState
{
    private static Session session = new Session();

    public static Session getCurrentSession()
    {
        return session;
    }
}
