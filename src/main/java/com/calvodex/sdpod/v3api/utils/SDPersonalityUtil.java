/*
 * Adds a child row to a DataObject that spans several tables. Before adding, it fills the child's
 * unset columns from the primary-key values of the first row of every other table already present,
 * so the child carries its parent's id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * DataObject helpers for entities spread over several tables.
 */
public class SDPersonalityUtil {

    /**
     * Adds a child row to the DataObject, filling its columns named like a primary-key column of
     * a row already in the DataObject (the parent's id) when they are unset.
     */
    public static void addChildRowIntoDO(DataObject dobj, Row child) throws Exception {
        for (String table : dobj.getTableNames()) {
            Row parent = dobj.getFirstRow(table);
            // The child's own table is skipped, so an existing row of that table never feeds its
            // keys to the child.
            if (parent == null || table.equalsIgnoreCase(child.getTableName())) {
                continue;
            }
            for (String column : child.getColumns()) {
                // A column is copied only if it is unset on the child, present and set on the
                // parent, and part of the parent's primary key. For example, a parent key ID=5
                // fills an empty ID column on the child.
                if (child.get(column) == null && parent.getColumns().contains(column) && parent.get(column) != null && isKey(parent, column)) {
                    child.set(column, parent.get(column));
                }
            }
        }
        dobj.addRow(child);
    }

    private static boolean isKey(Row row, String column) {
        // Primary-key column names compare ignoring case.
        return row.getDefinition().getPrimaryKey().getColumnList().stream().anyMatch(column::equalsIgnoreCase);
    }
}
