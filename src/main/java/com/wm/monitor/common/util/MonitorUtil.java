/*
 * Shared monitor helpers. A static property store is filled by initMonitorProperties and read by
 * useCache. Stored passwords live in a properties file that updatePassword rewrites whole. The
 * pipeline and error helpers raise MonitorException. Converters turn dates, time ranges, status or
 * type names and name=value text into values.
 */
package com.wm.monitor.common.util;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.db.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class MonitorUtil
{
    // The monitor properties: those read from monitor.cnf and those that the services set
    private static Properties monitorProperties = new Properties();

    public static void initMonitorProperties(Properties props)
    {
        // Adds to the stored values: keys already present are overwritten and the others are kept.
        monitorProperties.putAll(props);
    }

    public static String getMonitorProperty(String name)
    {
        return monitorProperties.getProperty(name);
    }

    public static void setMonitorProperty(String name, String value)
    {
        monitorProperties.setProperty(name, value);
    }

    public static boolean useCache()
    {
        // Only the exact lower-case text true turns the cache on; an absent property means off.
        return "true".equals(getMonitorProperty("wm.monitor.useCache"));
    }

    // The stored passwords last across restarts, in a file of the package config folder
    private static File passwordFile()
    {
        return new File(Server.getResources().getPackageConfigDir("WmMonitor"), "passwords.cnf");
    }

    private static Properties readPasswords() throws IOException
    {
        Properties passwords = new Properties();
        File file = passwordFile();
        // A missing file gives an empty set, so getPassword then returns null.
        if (file.exists())
        {
            FileInputStream in = new FileInputStream(file);
            passwords.load(in);
            in.close();
        }
        return passwords;
    }

    public static String getPassword(String handle) throws IOException
    {
        return readPasswords().getProperty(handle);
    }

    public static void updatePassword(String handle, String password) throws IOException
    {
        // The whole file is read, one entry changed and all written back, so other handles keep
        // their values; the folder is created if missing.
        Properties passwords = readPasswords();
        passwords.setProperty(handle, password);
        passwordFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(passwordFile());
        passwords.store(out, null);
        out.close();
    }

    // Logs the failure of path:method, then throws it as a MonitorException
    public static void rethrow(Exception e, String path, String method) throws MonitorException
    {
        Debug.logError(0, 119, path + ":" + method, e.toString());
        // An existing MonitorException is rethrown as it is, so its message is not wrapped twice;
        // the log line is written either way.
        if (e instanceof MonitorException)
        {
            throw (MonitorException)e;
        }
        throw new MonitorException(e, path + ":" + method + " " + e.toString());
    }

    public static String getRequiredParam(IData pipeline, String name) throws MonitorException
    {
        String value = ValuesEmulator.getString(pipeline, name);
        // An empty string counts as missing, like null.
        if (value == null || value.length() == 0)
        {
            throw new MonitorException(null, PkgUtil.msg(2, name));
        }
        return value;
    }

    // The one date format of the inputs
    public static Long parseDate(String date) throws ParseException
    {
        // A new formatter on each call, using the default time zone; text that does not fit the
        // pattern throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
    }

    // The start of the time span that a range names: the last hour, day, week or month
    public static long since(String range)
    {
        // The index picks the span: lastWeek is index 2, so 604,800,000 ms (seven days) back from
        // now; lastMonth counts 30 days.
        int index = Arrays.asList("lastHour", "lastDay", "lastWeek", "lastMonth").indexOf(range);
        return System.currentTimeMillis() - new long[] {3600000L, 86400000L, 604800000L, 2592000000L}[index];
    }

    // The codes of the named statuses or types (an unknown name gives 0, which matches none);
    // null where no name is given
    public static int[] convertProcessStatus(String[] names)
    {
        return codes(names, Constants.PROCESS_STATUSES);
    }

    public static int[] convertDocumentType(String[] names)
    {
        return codes(names, Constants.DOCUMENT_TYPES);
    }

    private static int[] codes(String[] names, String[] known)
    {
        List<Integer> codes = new ArrayList<Integer>();
        for (int i = 0; i < names.length; i++)
        {
            // Null and empty names are skipped, so they add no code.
            if (names[i] != null && names[i].length() > 0)
            {
                // indexOf gives -1 for an unknown name, and the +1 makes that 0; a known name
                // gives its position plus one, e.g. the second entry gives 2. The name is
                // lower-cased first.
                codes.add(Arrays.asList(known).indexOf(names[i].toLowerCase()) + 1);
            }
        }
        if (codes.isEmpty())
        {
            return null;
        }
        int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = codes.get(i);
        }
        return result;
    }

    public static boolean charCheck(String value, String separator)
    {
        // A null value gives false instead of throwing.
        return value != null && value.contains(separator);
    }

    public static String[] createArray(String value, String separator)
    {
        // The separator is quoted, so characters such as | or . split literally; split drops
        // trailing empty pieces.
        return value.split(java.util.regex.Pattern.quote(separator));
    }

    // The fields of a text of name=value lines, as an IData
    public static IData toIData(String fields) throws IOException
    {
        Properties values = new Properties();
        // The properties format applies: = or : separators, # comments, backslash escapes; a
        // repeated name keeps its last value.
        values.load(new StringReader(fields));
        IData data = IDataFactory.create();
        for (String name : values.stringPropertyNames())
        {
            ValuesEmulator.put(data, name, values.getProperty(name));
        }
        return data;
    }

    public static void storeInPipeAndSession(String key, Object value, IData pipeline)
    {
        ValuesEmulator.put(pipeline, key, value);
        // The same key and value go into the current invoke session as well as the pipeline.
        InvokeState.getCurrentSession().put(key, value);
    }
}
