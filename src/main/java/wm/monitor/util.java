package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.monitor.common.app.Permissions;

public final class util
{
    // True where DLS is off or the current user is the DLS super user: no privilege is asked then
    public static final boolean bypassFuncPrivAndDLS(IData pipeline)
    {
        // The super user name must match exactly, case included. The flags are read on each call.
        return !Permissions.dlsEnabled || Service.getUser().getName().equals(Permissions.dlsSuperUser);
    }
}
