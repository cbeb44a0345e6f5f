// Stand-in for the host server's UserManager (not the real class): adds a group to an ACL that
// wm.server.access:aclAdd made.
package com.wm.app.b2b.server;

import java.util.List;

public class UserManager
{
    public static boolean addGroupToISAcl(String acl, String group)
    {
        List<String> allowList = wm.server.access.acls.get(acl);
        if (allowList == null)
        {
            return false;
        }
        if (!allowList.contains(group))
        {
            allowList.add(group);
        }
        return true;
    }
}
