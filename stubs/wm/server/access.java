// Stand-in for the host server's wm.server.access services (not the real ones): keeps the groups
// and the ACLs with their allow lists.
package wm.server;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class access
{
    public static HashSet<String> groups = new HashSet<String>();
    public static HashMap<String, List<String>> acls = new HashMap<String, List<String>>();

    public static void groupAdd(IData pipeline)
    {
        groups.add(ValuesEmulator.getString(pipeline, "groupname"));
    }

    public static void aclAdd(IData pipeline)
    {
        String[] allowList = ValuesEmulator.getStringArray(pipeline, "allowList");
        acls.put(ValuesEmulator.getString(pipeline, "aclname"), new ArrayList<String>(Arrays.asList(allowList)));
    }
}
