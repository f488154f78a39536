// Stand-in written for this project, replacing the persistence platform's Table: a table named in a query.
package com.adventnet.ds.query;

import java.util.Locale;

public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && tableName.equalsIgnoreCase(((Table) o).tableName);
    }

    @Override
    public int hashCode() {
        return tableName.toUpperCase(Locale.ROOT).hashCode();
    }
}
