// Stand-in for the host server's pub.scheduler services (not the real ones): keeps each task
// with the inputs it was added with, and runs none.
package pub;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.LinkedHashMap;

public class scheduler
{
    public static LinkedHashMap<String, IData> tasks = new LinkedHashMap<String, IData>();

    public static void addRepeatingTask(IData pipeline)
    {
        String taskID = String.valueOf(tasks.size() + 1);
        tasks.put(taskID, pipeline);
        ValuesEmulator.put(pipeline, "taskID", taskID);
    }

    public static void getTaskIDs(IData pipeline)
    {
        ValuesEmulator.put(pipeline, "taskIDs", tasks.keySet().toArray(new String[0]));
    }

    public static void getTaskInfo(IData pipeline)
    {
        IData task = tasks.get(ValuesEmulator.getString(pipeline, "taskID"));
        ValuesEmulator.put(pipeline, "service", ValuesEmulator.get(task, "service"));
        ValuesEmulator.put(pipeline, "target", ValuesEmulator.get(task, "target"));
    }
}
