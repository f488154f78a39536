// Stand-in written for this project, replacing the persistence platform's DataObject interface:
// rows per table, plus the rows added, updated and deleted since it was read or written.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;
import java.util.List;

public interface DataObject {

    void addRow(Row row);

    void updateRow(Row row);

    void deleteRow(Row row);

    boolean containsTable(String tableName);

    boolean isEmpty();

    List<String> getTableNames();

    Iterator<Row> getRows(String tableName);

    /** Null when the table has no row. */
    Row getFirstRow(String tableName);

    Row getRow(String tableName);

    /** The first row of the table matching the criteria; columns of other tables are read from their rows linked by a foreign key. */
    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName);
}
