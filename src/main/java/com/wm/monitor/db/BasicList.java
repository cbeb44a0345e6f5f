/*
 * Holds a query result in memory as column labels and rows of objects, with a cursor that starts
 * before the first row. The ResultSet constructor copies every row at once, so the caller may
 * close the connection afterwards. next moves the cursor and getRow reads the row under it.
 * toTable and sort both move the cursor: toTable uses up the remaining rows, and sort reorders the
 * rows and rewinds.
 */
package com.wm.monitor.db;

import com.wm.util.Table;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// The rows of a query result, read one after another with next and getRow
public class BasicList
{
    private String[] fields;
    private List<Object[]> rows = new ArrayList<Object[]>();
    /**
     * Index of the row that getRow returns: -1 before the first next, then past the last row once
     * next has returned false, since each call keeps counting up.
     */
    private int current = -1;

    public BasicList(ResultSet rs) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        fields = new String[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++)
        {
            // Labels, so AS aliases win over column names. JDBC counts columns from 1.
            fields[i] = md.getColumnLabel(i + 1);
        }
        while (rs.next())
        {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++)
            {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
    }

    public BasicList(String[] fields, List<Object[]> rows)
    {
        this.fields = fields;
        // The given list is kept as the rows, so sort reorders the caller's list.
        this.rows = rows;
    }

    // The rows not yet read, as a Table
    public Table toTable()
    {
        Table t = new Table(fields);
        // Starts wherever the cursor stands, so rows already read are left out, and it leaves the
        // cursor past the end.
        while (next())
        {
            t.addRow(getRow());
        }
        return t;
    }

    public String[] getFields()
    {
        return fields;
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public boolean next()
    {
        current++;
        return current < rows.size();
    }

    public Object[] getRow()
    {
        // Only valid after next has returned true. At index -1, List.get throws.
        return rows.get(current);
    }

    public int getIndex(String column)
    {
        for (int i = 0; i < fields.length; i++)
        {
            // Case-insensitive, and the first match wins.
            if (fields[i].equalsIgnoreCase(column))
            {
                return i;
            }
        }
        return -1;
    }

    // Sorts the rows by the values of one column, empty values first, and reads them again from
    // the start
    public void sort(String column, boolean ascending)
    {
        final int index = getIndex(column);
        Comparator<Object[]> byColumn = new Comparator<Object[]>()
        {
            public int compare(Object[] a, Object[] b)
            {
                if (a[index] == null || b[index] == null)
                {
                    // A null against a value gives -1, so nulls come first in ascending order.
                    // reverseOrder flips this, so in descending order they come last.
                    return a[index] == null ? (b[index] == null ? 0 : -1) : 1;
                }
                // Both values must be of one mutually comparable type, such as two Strings.
                return ((Comparable)a[index]).compareTo(b[index]);
            }
        };
        Collections.sort(rows, ascending ? byColumn : Collections.reverseOrder(byColumn));
        // Rewinds so that the next call to next yields the first sorted row.
        current = -1;
    }
}
