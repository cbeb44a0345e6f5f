// Stand-in for the host server's IData pipeline record (not the real class): an ordered list of
// keys and values, read and written through IDataCursor and ValuesEmulator.
package com.wm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IData
{
    List<String> keys = new ArrayList<String>();
    List<Object> values = new ArrayList<Object>();

    public IDataCursor getCursor()
    {
        return new IDataCursor(this);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++)
        {
            Object value = values.get(i);
            sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=');
            sb.append(value instanceof Object[] ? Arrays.deepToString((Object[])value) : value);
        }
        return sb.append('}').toString();
    }
}
