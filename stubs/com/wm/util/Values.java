// Stand-in for the host server's Values (not the real class): one row of a Table by column name.
package com.wm.util;

import java.util.HashMap;

public class Values
{
    HashMap<String, Object> values = new HashMap<String, Object>();

    public String getString(String key)
    {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    Object get(String key)
    {
        return values.get(key);
    }

    public void put(String key, Object value)
    {
        values.put(key, value);
    }
}
