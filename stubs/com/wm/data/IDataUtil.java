// Stand-in for the host server's IDataUtil (not the real class): reads the value at a cursor.
package com.wm.data;

public class IDataUtil
{
    public static String getString(IDataCursor cursor)
    {
        Object value = cursor.getValue();
        return value == null ? null : value.toString();
    }

    public static String[] getStringArray(IDataCursor cursor)
    {
        return (String[])cursor.getValue();
    }
}
