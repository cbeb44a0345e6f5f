/*
 * Holds a table name, which Query and Column read directly within the package.
 */
package com.wm.monitor.db.querygeneration;

public class Table
{
    String name;

    public Table(String name)
    {
        this.name = name;
    }
}
