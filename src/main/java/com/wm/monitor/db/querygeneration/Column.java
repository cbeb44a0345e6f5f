/*
 * Pairs a column name with its table, which Query uses to write table.column and to fill its FROM
 * list.
 */
package com.wm.monitor.db.querygeneration;

public class Column
{
    Table table;
    String name;

    public Column(Table table, String name)
    {
        this.table = table;
        this.name = name;
    }
}
