package com.wm.monitor.db;

import com.wm.monitor.common.util.MonitorUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The conditions of a query, each with the values that reach the SQL as its parameters
public class Criteria
{
    public List<String> conditions = new ArrayList<String>();
    /**
     * The order of the params must match the order of the ? marks across conditions in the order
     * they were added.
     */
    public List<Object> params = new ArrayList<Object>();

    public static boolean given(String value)
    {
        return value != null && value.length() > 0;
    }

    // Adds the condition where its first value is given (neither null nor empty)
    public void add(String condition, Object... values)
    {
        // Only the first value decides; the others are added even when empty. At least one value
        // must be passed.
        if (values[0] instanceof String ? given((String)values[0]) : values[0] != null)
        {
            conditions.add(condition);
            params.addAll(Arrays.asList(values));
        }
    }

    // The column matches the value whole, or in part
    public void match(String column, String value, boolean exact)
    {
        // An empty value adds nothing. Without the given check it would become "%%", which matches
        // every row.
        add(column + (exact ? " = ?" : " LIKE ?"), exact || !given(value) ? value : "%" + value + "%");
    }

    // The time in the column is within the span that range names, and from and to where they
    // are not 0
    public void within(String column, String range, long from, long to)
    {
        if (given(range))
        {
            // Range, from and to each add their own bound, so all given bounds must hold together
            // under AND.
            add(column + " >= ?", MonitorUtil.since(range));
        }
        // 0 or less means no bound.
        if (from > 0)
        {
            add(column + " >= ?", from);
        }
        if (to > 0)
        {
            add(column + " <= ?", to);
        }
    }

    // The column is one of the given entries of an array (null and empty entries left out)
    public void in(String column, Object values)
    {
        String marks = "";
        // Array works on primitive arrays as well and boxes each entry. A non-array throws
        // IllegalArgumentException.
        for (int i = 0; values != null && i < Array.getLength(values); i++)
        {
            Object value = Array.get(values, i);
            if (value instanceof String ? given((String)value) : value != null)
            {
                marks += (marks.length() == 0 ? "?" : ", ?");
                params.add(value);
            }
        }
        // When every entry is empty, no condition is added, rather than an invalid "IN ()".
        if (marks.length() > 0)
        {
            conditions.add(column + " IN (" + marks + ")");
        }
    }

    // The conditions joined by AND, else OR, in brackets; empty where there are none
    public String join(boolean isAnd)
    {
        // For example, two conditions with isAnd false give "(A = ? OR B LIKE ?)". The params are
        // the same either way.
        return conditions.isEmpty() ? "" : "(" + String.join(isAnd ? " AND " : " OR ", conditions) + ")";
    }
}
