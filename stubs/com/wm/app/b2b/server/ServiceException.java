// Stand-in for the host server's ServiceException (not the real class).
package com.wm.app.b2b.server;

public class ServiceException extends Exception
{
    public ServiceException(Throwable cause)
    {
        super(cause);
    }

    public ServiceException(Throwable cause, String message)
    {
        super(message, cause);
    }
}
