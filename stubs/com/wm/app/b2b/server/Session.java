// Stand-in for the host server's Session (not the real class): the locale and the values that
// services keep between calls.
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Locale;

public class Session
{
    private HashMap<String, Object> values = new HashMap<String, Object>();

    public Locale getLocale()
    {
        return Locale.getDefault();
    }

    public void put(String key, Object value)
    {
        values.put(key, value);
    }
}
