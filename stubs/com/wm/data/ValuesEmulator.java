// Stand-in for the host server's ValuesEmulator (not the real class): reads and writes an IData
// pipeline by key.
package com.wm.data;

public class ValuesEmulator
{
    public static Object get(IData pipeline, String key)
    {
        IDataCursor cursor = pipeline.getCursor();
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static String getString(IData pipeline, String key)
    {
        Object value = get(pipeline, key);
        return value == null ? null : value.toString();
    }

    public static String[] getStringArray(IData pipeline, String key)
    {
        Object value = get(pipeline, key);
        return value instanceof String ? new String[] {(String)value} : (String[])value;
    }

    public static int getInt(IData pipeline, String key, int defaultValue)
    {
        String value = getString(pipeline, key);
        return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
    }

    public static boolean getBoolean(IData pipeline, String key)
    {
        return "true".equalsIgnoreCase(getString(pipeline, key));
    }

    public static void put(IData pipeline, String key, Object value)
    {
        int index = pipeline.keys.indexOf(key);
        if (index >= 0)
        {
            pipeline.values.set(index, value);
        }
        else
        {
            pipeline.keys.add(key);
            pipeline.values.add(value);
        }
    }

    public static void remove(IData pipeline, String key)
    {
        int index = pipeline.keys.indexOf(key);
        if (index >= 0)
        {
            pipeline.keys.remove(index);
            pipeline.values.remove(index);
        }
    }
}
