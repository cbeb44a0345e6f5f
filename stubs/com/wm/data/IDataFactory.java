// Stand-in for the host server's IDataFactory (not the real class).
package com.wm.data;

public class IDataFactory
{
    public static IData create()
    {
        return new IData();
    }

    public static IData create(Object[][] entries)
    {
        IData data = new IData();
        IDataCursor cursor = data.getCursor();
        for (int i = 0; i < entries.length; i++)
        {
            cursor.insertAfter((String)entries[i][0], entries[i][1]);
        }
        return data;
    }
}
