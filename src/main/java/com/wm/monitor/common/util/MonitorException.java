/*
 * A ServiceException with a cause and a message; MonitorUtil.rethrow and getRequiredParam raise
 * it.
 */
package com.wm.monitor.common.util;

import com.wm.app.b2b.server.ServiceException;

public class MonitorException extends ServiceException
{
    public MonitorException(Throwable cause, String message)
    {
        super(cause, message);
    }
}
