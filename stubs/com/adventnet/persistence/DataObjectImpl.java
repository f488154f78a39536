// Stand-in written for this project, the implementation of the persistence platform's DataObject
// interface: rows per table in read order, with the added, updated and deleted rows recorded for
// the next write; equality criteria are evaluated in memory.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObjectImpl implements DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private final List<Row> added = new ArrayList<>();
    private final List<Row> updated = new ArrayList<>();
    private final List<Row> deleted = new ArrayList<>();

    private List<Row> list(String table) {
        return rows.getOrDefault(table.toUpperCase(Locale.ROOT), new ArrayList<>());
    }

    private static boolean holds(List<Row> list, Row row) {
        return list.stream().anyMatch(r -> r == row);
    }

    /** Adds a row read from the database unless an equal one (same primary key, or same values) is held. */
    public void loadRow(Row row) {
        List<Row> list = rows.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), k -> new ArrayList<>());
        List<String> pk = row.getDefinition().getPrimaryKey().getColumnList();
        boolean byKey = !pk.isEmpty() && pk.stream().allMatch(c -> row.get(c) != null);
        for (Row r : list) {
            if (byKey ? pk.stream().allMatch(c -> equal(r.get(c), row.get(c), true)) : r.getValues().equals(row.getValues())) {
                return;
            }
        }
        list.add(row);
    }

    private void hold(Row row) {
        List<Row> list = rows.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), k -> new ArrayList<>());
        if (!holds(list, row)) {
            list.add(row);
        }
    }

    public void addRow(Row row) {
        hold(row);
        if (!holds(added, row)) {
            added.add(row);
        }
    }

    public void updateRow(Row row) {
        hold(row);
        if (!holds(added, row) && !holds(updated, row)) {
            updated.add(row);
        }
    }

    public void deleteRow(Row row) {
        list(row.getTableName()).removeIf(r -> r == row);
        updated.removeIf(r -> r == row);
        if (!added.removeIf(r -> r == row) && !holds(deleted, row)) {
            deleted.add(row);
        }
    }

    public List<Row> getAddedRows() {
        return added;
    }

    public List<Row> getUpdatedRows() {
        return updated;
    }

    public List<Row> getDeletedRows() {
        return deleted;
    }

    /** After a write: the rows written are now as stored (only the added ones when onlyAdded). */
    public void clearChanges(boolean onlyAdded) {
        added.forEach(Row::markStored);
        added.clear();
        if (!onlyAdded) {
            updated.forEach(Row::markStored);
            updated.clear();
            deleted.clear();
        }
    }

    public boolean containsTable(String tableName) {
        return !list(tableName).isEmpty();
    }

    public boolean isEmpty() {
        return rows.values().stream().allMatch(List::isEmpty);
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        rows.forEach((k, v) -> {
            if (!v.isEmpty()) {
                names.add(v.get(0).getTableName());
            }
        });
        return names;
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(list(tableName)).iterator();
    }

    public Row getFirstRow(String tableName) {
        List<Row> list = list(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        for (Row row : list(tableName)) {
            if (criteria == null || matches(row, criteria)) {
                return row;
            }
        }
        return null;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public String toString() {
        return rows.toString();
    }

    /** The row itself for its own table; for another table, its rows linked to this one by a foreign key. */
    private List<Row> linked(Row row, String table) throws DataAccessException {
        if (table == null || table.equalsIgnoreCase(row.getTableName())) {
            return List.of(row);
        }
        List<Row> result = new ArrayList<>();
        for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(row.getTableName(), table)) {
            boolean rowIsSlave = fk.getSlaveTableName().equalsIgnoreCase(row.getTableName());
            List<String> mine = rowIsSlave ? fk.getFkColumns() : fk.getFkRefColumns();
            List<String> theirs = rowIsSlave ? fk.getFkRefColumns() : fk.getFkColumns();
            for (Row other : list(table)) {
                boolean same = true;
                for (int i = 0; i < mine.size(); i++) {
                    same &= row.get(mine.get(i)) != null && equal(row.get(mine.get(i)), other.get(theirs.get(i)), true);
                }
                if (same && !holds(result, other)) {
                    result.add(other);
                }
            }
        }
        return result;
    }

    /** Equality criteria joined with AND, the only kind its callers hand in. */
    private boolean matches(Row row, Criteria c) throws DataAccessException {
        // Any criteria without its own column is taken as the AND of its two sides, and only
        // equality is tested, whatever join or comparator it carries; the platform's DataObject
        // also evaluates OR joins and other comparators, such as NOT_EQUAL or LIKE.
        if (c.getColumn() == null) {
            return matches(row, c.getLeftCriteria()) && matches(row, c.getRightCriteria());
        }
        for (Row source : linked(row, c.getColumn().getTableName())) {
            if (equal(source.get(c.getColumn().getColumnName()), c.getValue(), c.isCaseSensitive())) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object a, Object b, boolean cs) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b))) == 0;
        }
        return cs ? String.valueOf(a).equals(String.valueOf(b)) || a instanceof Boolean && String.valueOf(a).equalsIgnoreCase(String.valueOf(b))
                : String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
    }
}
