// Stand-in for the host server's Table (not the real class): named columns and rows of values.
package com.wm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Table
{
    String[] columns;
    List<Object[]> rows = new ArrayList<Object[]>();

    public Table(String[] columns)
    {
        this.columns = columns;
    }

    public void addRow(Object[] row)
    {
        rows.add(row);
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public Values getRow(int index)
    {
        Values row = new Values();
        for (int i = 0; i < columns.length; i++)
        {
            row.put(columns[i], rows.get(index)[i]);
        }
        return row;
    }

    public void updateRow(int index, Values row)
    {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            values[i] = row.get(columns[i]);
        }
        rows.set(index, values);
    }

    public String toString()
    {
        return Arrays.toString(columns) + Arrays.deepToString(rows.toArray());
    }
}
