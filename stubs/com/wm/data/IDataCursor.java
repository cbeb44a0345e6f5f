// Stand-in for the host server's IDataCursor (not the real class): a position in an IData.
package com.wm.data;

public class IDataCursor
{
    IData data;
    int position = -1;

    IDataCursor(IData data)
    {
        this.data = data;
    }

    public void insertAfter(String key, Object value)
    {
        position++;
        data.keys.add(position, key);
        data.values.add(position, value);
    }

    public boolean first(String key)
    {
        position = data.keys.indexOf(key);
        return position >= 0;
    }

    /**
     * Does nothing here, unlike the real call, which releases the cursor.
     */
    public void destroy()
    {
    }

    Object getValue()
    {
        return position >= 0 && position < data.values.size() ? data.values.get(position) : null;
    }
}
