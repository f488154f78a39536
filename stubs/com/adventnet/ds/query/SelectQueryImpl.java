// Stand-in written for this project, replacing the persistence platform's SelectQueryImpl; toSQL
// renders it as H2 SQL with the values as JDBC parameters.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(table);
        for (Join join : joins) {
            for (String name : new String[]{join.tableName, join.joinTableName}) {
                if (!tables.contains(Table.getTable(name))) {
                    tables.add(Table.getTable(name));
                }
            }
        }
        return tables;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumns(List<SortColumn> list) {
        if (list != null) {
            sortColumns.addAll(list);
        }
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    /**
     * The SELECT statement; appends its parameters to params and the selected columns, "*" expanded
     * to the table's columns, to outColumns. No select column means all columns of all tables.
     */
    public String toSQL(List<Object> params, List<Column> outColumns) throws DataAccessException {
        List<Column> wanted = selectColumns.isEmpty() ? List.of(Column.getColumn(null, "*")) : selectColumns;
        List<String> parts = new ArrayList<>();
        boolean distinct = false;
        for (Column col : wanted) {
            distinct |= col.isDistinct();
            if (col.getFunction() == null && "*".equals(col.getColumnName())) {
                List<Table> tables = col.getTableName() == null ? getTableList() : List.of(Table.getTable(col.getTableName()));
                for (Table t : tables) {
                    TableDefinition def = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                    if (def == null) {
                        throw new DataAccessException("Unknown table " + t.getTableName());
                    }
                    for (String name : def.getColumnNames()) {
                        Column c = Column.getColumn(t.getTableName(), name);
                        outColumns.add(c);
                        parts.add(c.toSQL(params));
                    }
                }
            } else {
                outColumns.add(col);
                parts.add(col.toSQL(params));
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "")
                .append(String.join(", ", parts)).append(" FROM ").append(RelationalAPI.quote(table.getTableName()));
        List<Table> present = new ArrayList<>(List.of(table));
        for (Join join : joins) {
            boolean reversed = !present.contains(Table.getTable(join.tableName));
            String newTable = reversed ? join.tableName : join.joinTableName;
            sql.append(join.type == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ").append(RelationalAPI.quote(newTable)).append(" ON ");
            for (int i = 0; i < join.columns.length; i++) {
                sql.append(i > 0 ? " AND " : "").append(Column.getColumn(join.tableName, join.columns[i]).toSQL(params))
                        .append(" = ").append(Column.getColumn(join.joinTableName, join.joinColumns[i]).toSQL(params));
            }
            present.add(Table.getTable(newTable));
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        if (!sortColumns.isEmpty()) {
            List<String> order = new ArrayList<>();
            for (SortColumn sc : sortColumns) {
                order.add(sc.getColumn().toSQL(params) + (sc.isAscending() ? " ASC" : " DESC"));
            }
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (range != null) {
            sql.append(" OFFSET ").append(Math.max(range.getStartIndex() - 1, 0)).append(" ROWS");
            if (range.getNumberOfObjects() > 0) {
                sql.append(" FETCH FIRST ").append(range.getNumberOfObjects()).append(" ROWS ONLY");
            }
        }
        return sql.toString();
    }
}
