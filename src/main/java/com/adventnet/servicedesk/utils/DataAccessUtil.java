/*
 * Turns select queries into DataObjects, and DataObject changes into SQL run over a RelationalAPI
 * connection. Reads go through get(SelectQuery), which groups result columns by table and builds
 * one row per table for each result line; the table-list get builds that query and lets
 * SDPMetaDataUtil add the joins. Writes either run one statement (delete by criteria, or an
 * UpdateQuery) or, through add and update, replay a DataObject's deleted, added and updated rows
 * in foreign-key order inside one transaction. Every write path ends by dropping the cache entries
 * of the tables it touched, even when it fails.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataObjectImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes DataObjects through the persistence stubs. ResourcesUtil and the v3
 * DataAccessUtil delegate here. Every write drops the CacheUtil entries of the tables written.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new DataObjectImpl();
    }

    /** Runs the query; the selected columns of each table make that table's rows, one per primary key. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Column> columns = new ArrayList<>();
        // The code reads columns.get(i) as the column of each result value r[i].
        List<Object[]> result = RelationalAPI.getInstance().executeQuery(query, columns);
        Map<String, List<Integer>> byTable = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            Column col = columns.get(i);
            // Function columns and columns without a table never become row values. Table names
            // are upper-cased so that references in different letter cases group together.
            if (col.getFunction() == null && col.getTableName() != null) {
                byTable.computeIfAbsent(col.getTableName().toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(i);
            }
        }
        DataObjectImpl dobj = new DataObjectImpl();
        for (Object[] r : result) {
            for (List<Integer> indexes : byTable.values()) {
                Map<String, Object> values = new LinkedHashMap<>();
                boolean any = false;
                for (int i : indexes) {
                    values.put(columns.get(i).getColumnName(), r[i]);
                    any |= r[i] != null;
                }
                // A table whose values are all null in a line, as when a LEFT join finds no match,
                // adds no row for that line; the base row still loads.
                if (any) {
                    // The row takes its table name, with its original letter case, from the first
                    // column of its group.
                    dobj.loadRow(new Row(columns.get(indexes.get(0)).getTableName(), values));
                }
            }
        }
        return dobj;
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        return get(List.of(table), criteria);
    }

    /**
     * All columns of the tables; the first is the base, the others (and any other table the
     * criteria names) are LEFT joined through their foreign keys.
     */
    public DataObject get(List<String> tables, Criteria criteria) throws DataAccessException {
        // Tables named only in the criteria are joined so the condition can refer to them, but
        // their columns are not selected.
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(withCriteriaTables(tables, criteria));
        for (String table : tables) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return get(query);
    }

    private static List<String> withCriteriaTables(List<String> tables, Criteria criteria) {
        // Requested tables come first in their given order, then tables named only in the
        // criteria, compared ignoring case. Example: ["A"] with criteria on "a" and "B" gives
        // ["A", "B"].
        List<String> all = new ArrayList<>(tables);
        if (criteria != null) {
            for (String t : criteria.getTableNames()) {
                if (all.stream().noneMatch(t::equalsIgnoreCase)) {
                    all.add(t);
                }
            }
        }
        return all;
    }

    /** Inserts the rows added to the DataObject, parents before children. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        write((DataObjectImpl) dataObject, true);
        return dataObject;
    }

    /** Writes the rows deleted (children first), added (parents first) and updated in the DataObject. */
    public void update(DataObject dataObject) throws DataAccessException {
        write((DataObjectImpl) dataObject, false);
    }

    /** Deletes the rows of the criteria's (first) table that match it. */
    public void delete(Criteria criteria) throws DataAccessException {
        // Rows are deleted only from the first table the criteria names; other tables it names
        // only narrow the rows through where().
        String table = criteria.getTableNames().get(0);
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + RelationalAPI.quote(table) + " WHERE " + where(table, criteria, params);
        execute(sql, params, List.of(table));
    }

    public void update(UpdateQuery query) throws DataAccessException {
        UpdateQueryImpl uq = (UpdateQueryImpl) query;
        List<Object> params = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        // SET values are added to params before where() adds its own, because the placeholders are
        // bound by position.
        uq.getUpdateColumns().forEach((col, value) -> {
            sets.add(RelationalAPI.quote(col) + " = ?");
            params.add(RelationalAPI.storedValue(uq.getTableName(), col, value));
        });
        String sql = "UPDATE " + RelationalAPI.quote(uq.getTableName()) + " SET " + String.join(", ", sets);
        if (uq.getCriteria() != null) {
            sql += " WHERE " + where(uq.getTableName(), uq.getCriteria(), params);
        }
        execute(sql, params, List.of(uq.getTableName()));
    }

    /** The criteria as a WHERE condition on the table; other tables it names are reached through a key subquery. */
    private static String where(String table, Criteria criteria, List<Object> params) throws DataAccessException {
        List<String> tables = withCriteriaTables(List.of(table), criteria);
        // A criteria that names only this table becomes the WHERE clause as it is.
        if (tables.size() == 1) {
            return criteria.toSQL(params);
        }
        List<String> pk = MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList();
        // Only one column can be compared with the subquery, so a table with a composite key
        // cannot be filtered through other tables.
        if (pk.size() != 1) {
            throw new DataAccessException("Criteria on other tables needs a single-column key in " + table);
        }
        SelectQuery sub = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tables);
        sub.addSelectColumn(Column.getColumn(table, pk.get(0)));
        sub.setCriteria(criteria);
        // The subquery selects the keys of the rows that match across the joined tables, and the
        // outer condition compares this table's key with them.
        return new Criteria(Column.getColumn(table, pk.get(0)), new DerivedColumn(pk.get(0), sub), 8).toSQL(params);
    }

    private static void execute(String sql, List<Object> params, List<String> tables) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            run(c, sql, params, null);
        } catch (SQLException e) {
            throw new DataAccessException("Write failed: " + sql + " " + params, e);
        } finally {
            // The cache entries are dropped in finally, so they go whether or not the statement
            // succeeded.
            CacheUtil.removeFromCacheForTables(tables);
        }
    }

    private static void write(DataObjectImpl dobj, boolean onlyAdded) throws DataAccessException {
        Set<String> tables = new LinkedHashSet<>();
        // add passes onlyAdded, so deleted and updated rows are not written. Deletes run children
        // first, so a row that references a parent is removed before that parent; inserts run
        // parents first.
        List<Row> deletes = onlyAdded ? List.of() : ordered(dobj.getDeletedRows(), true);
        List<Row> inserts = ordered(dobj.getAddedRows(), false);
        List<Row> updates = onlyAdded ? List.of() : dobj.getUpdatedRows();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // All statements run in one transaction; autocommit is turned back on before the
            // connection is closed.
            c.setAutoCommit(false);
            try {
                for (Row row : deletes) {
                    List<Object> params = new ArrayList<>();
                    String sql = "DELETE FROM " + RelationalAPI.quote(row.getTableName()) + " WHERE " + keyCondition(row, params);
                    run(c, sql, params, null);
                    tables.add(row.getTableName());
                }
                for (Row row : inserts) {
                    insert(c, row);
                    tables.add(row.getTableName());
                }
                for (Row row : updates) {
                    // An updated row with no stored values has never been loaded, so it is
                    // inserted instead.
                    if (row.getStoredValues().isEmpty()) {
                        insert(c, row);
                    } else if (!row.getChangedColumns().isEmpty()) {
                        List<Object> params = new ArrayList<>();
                        List<String> sets = new ArrayList<>();
                        for (String col : row.getChangedColumns()) {
                            sets.add(RelationalAPI.quote(col) + " = ?");
                            params.add(RelationalAPI.storedValue(row.getTableName(), col, row.get(col)));
                        }
                        run(c, "UPDATE " + RelationalAPI.quote(row.getTableName()) + " SET " + String.join(", ", sets)
                                + " WHERE " + keyCondition(row, params), params, null);
                    }
                    tables.add(row.getTableName());
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                // An SQLException is wrapped by the outer catch, while a RuntimeException passes
                // out unwrapped; a failure inside rollback is wrapped as well.
                throw e;
            } finally {
                c.setAutoCommit(true);
                CacheUtil.removeFromCacheForTables(tables);
            }
        } catch (SQLException e) {
            throw new DataAccessException("Write of " + dobj + " failed", e);
        }
        // Reached only after a commit, so a failed DataObject keeps its pending changes.
        dobj.clearChanges(onlyAdded);
    }

    private static void insert(Connection c, Row row) throws SQLException {
        List<Object> params = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        row.getValues().forEach((col, value) -> {
            // Null values are left out so that column defaults apply; with none left, the row is
            // inserted with DEFAULT VALUES.
            if (value != null) {
                cols.add(RelationalAPI.quote(col));
                params.add(RelationalAPI.storedValue(row.getTableName(), col, value));
            }
        });
        String table = RelationalAPI.quote(row.getTableName());
        String sql = cols.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES"
                : "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)";
        List<String> pk = row.getDefinition().getPrimaryKey().getColumnList();
        // A generated key is requested only when the table has a single-column key and the row has
        // no value for it.
        String key = pk.size() == 1 && row.get(pk.get(0)) == null ? pk.get(0) : null;
        run(c, sql, params, key == null ? null : row);
    }

    /** Executes the statement; with a row given, its single key column is set from the generated key. */
    private static void run(Connection c, String sql, List<Object> params, Row keyRow) throws SQLException {
        String key = keyRow == null ? null : keyRow.getDefinition().getPrimaryKey().getColumnList().get(0);
        try (PreparedStatement ps = key == null ? c.prepareStatement(sql) : c.prepareStatement(sql, new String[]{key})) {
            RelationalAPI.bind(ps, params);
            ps.executeUpdate();
            if (key != null) {
                ResultSet rs = ps.getGeneratedKeys();
                if (rs.next()) {
                    // The generated value is written back into the row, so the caller's row
                    // carries its new key after add or update.
                    keyRow.set(key, rs.getObject(1));
                }
            }
        }
    }

    /** Primary key = stored value (all stored columns when the table has no key). */
    private static String keyCondition(Row row, List<Object> params) {
        List<String> pk = row.getDefinition().getPrimaryKey().getColumnList();
        // Stored values are used so that a row whose key column was changed still finds its old
        // record; a row never stored uses its current values.
        Map<String, Object> stored = row.getStoredValues().isEmpty() ? row.getValues() : row.getStoredValues();
        Collection<String> cols = pk.isEmpty() ? stored.keySet() : pk;
        List<String> conditions = new ArrayList<>();
        for (String col : cols) {
            // Values are looked up under the upper-cased column name. A null becomes IS NULL
            // because "= NULL" never matches. Example: key ID holding 7 gives "ID" = ? with 7
            // bound.
            Object v = stored.get(col.toUpperCase(Locale.ROOT));
            conditions.add(RelationalAPI.quote(col) + (v == null ? " IS NULL" : " = ?"));
            if (v != null) {
                params.add(v);
            }
        }
        return String.join(" AND ", conditions);
    }

    /** Rows sorted by table so that referenced (parent) tables come first, or last when childrenFirst. */
    private static List<Row> ordered(List<Row> rows, boolean childrenFirst) {
        Set<TableDefinition> pending = new LinkedHashSet<>();
        rows.forEach(r -> pending.add(r.getDefinition()));
        List<TableDefinition> order = new ArrayList<>();
        while (!pending.isEmpty()) {
            // Takes the first pending table whose foreign keys point only to itself or to tables
            // already ordered. When none qualifies, as in a cycle, it takes the first pending
            // table, so the loop always ends. Example: Child referencing Parent orders Parent,
            // then Child.
            TableDefinition next = pending.stream().filter(t -> t.getForeignKeyList().stream().allMatch(fk -> fk.getMasterTableName()
                    .equalsIgnoreCase(t.getTableName()) || pending.stream().noneMatch(p -> p.getTableName().equalsIgnoreCase(fk.getMasterTableName()))))
                    .findFirst().orElse(pending.iterator().next());
            order.add(next);
            pending.remove(next);
        }
        List<Row> sorted = new ArrayList<>(rows);
        Comparator<Row> byTable = Comparator.comparingInt(r -> order.indexOf(r.getDefinition()));
        // List.sort is stable, so rows of the same table keep their order in the DataObject.
        sorted.sort(childrenFirst ? byTable.reversed() : byTable);
        return sorted;
    }

}
