package com.wm.monitor.common.util;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class MonitorUtil
{
    // The monitor properties: those read from monitor.cnf and those that the services set
    private static Properties monitorProperties = new Properties();

    public static void initMonitorProperties(Properties props)
    {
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
        if (e instanceof MonitorException)
        {
            throw (MonitorException)e;
        }
        throw new MonitorException(e, path + ":" + method + " " + e.toString());
    }
}
