/*
 * Builds a SELECT statement as text from Column objects. Each selected or filtered column adds its
 * table to the FROM list once, in order of first use. toString writes the columns, the tables
 * separated by commas, and the criteria joined by AND.
 */
package com.wm.monitor.db.querygeneration;

import java.util.ArrayList;
import java.util.List;

// A SELECT of columns from their tables, with the criteria joined by AND
public class Query
{
    private List<Column> columns = new ArrayList<Column>();
    private List<String> tables = new ArrayList<String>();
    private List<String> criteria = new ArrayList<String>();

    public void addSelectColumn(Column column)
    {
        columns.add(column);
        addTable(column.table);
    }

    // A number is written as it is, any other value as a quoted SQL string
    public void addWhereCriterion(Column column, String operator, Object value)
    {
        // For example O'Neil becomes 'O''Neil' and 42 stays 42. A null value becomes the quoted
        // text 'null'.
        String literal = value instanceof Number ? value.toString() : "'" + String.valueOf(value).replace("'", "''") + "'";
        criteria.add(column.table.name + "." + column.name + " " + operator + " " + literal);
        addTable(column.table);
    }

    private void addTable(Table table)
    {
        // Tables are compared by name, so two Table objects of the same name count as one table.
        if (!tables.contains(table.name))
        {
            tables.add(table.name);
        }
    }

    public String toString()
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++)
        {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).table.name).append('.').append(columns.get(i).name);
        }
        sql.append(" FROM ").append(String.join(", ", tables));
        for (int i = 0; i < criteria.size(); i++)
        {
            // The first criterion opens WHERE, and each later one is joined with AND.
            sql.append(i == 0 ? " WHERE " : " AND ").append(criteria.get(i));
        }
        return sql.toString();
    }
}
