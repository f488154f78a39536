// Stand-in written for this project, replacing the persistence platform's Column: a table column,
// "*" (all columns of the table, or of every table of the query when the table is null) or a function.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.List;

/**
 * toSQL renders a plain column as quoted upper-case names. For a function, it appends each
 * non-column argument to params and writes a ? placeholder, so params must be bound in the order
 * the SQL text is built. For LONG_TO_DATE, the milliseconds are added to the 1970 epoch. A
 * reserved third argument such as dd then picks one date part, in place of the format given in
 * argument 1.
 */
public class Column {

    private final String tableName;
    private final String columnName;
    private String alias;
    private int type = java.sql.Types.OTHER;
    private boolean distinct;
    private String function;
    private Object[] args;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public static Column getColumn(String tableName, String columnName, String alias) {
        Column column = new Column(tableName, columnName);
        column.alias = alias;
        return column;
    }

    /** Functions with working H2 forms: LONG_TO_DATE, LONG_TO_DATE_2, COALESCE2, and any SQL function by name. */
    public static Column createFunction(String name, Object... args) {
        Column column = new Column(null, null);
        column.function = name;
        column.args = args;
        return column;
    }

    public Column distinct() {
        distinct = true;
        return this;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return alias;
    }

    public void setColumnAlias(String alias) {
        this.alias = alias;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFunction() {
        return function;
    }

    /** The column's SQL type name as the database reports it, null when unknown. */
    public String getDataType() {
        try {
            TableDefinition def = tableName == null ? null : MetaDataUtil.getTableDefinitionByName(tableName);
            return def == null ? null : def.getDataType(columnName);
        } catch (Exception e) {
            return null;
        }
    }

    public String toSQL(List<Object> params) {
        if (function == null) {
            String col = "*".equals(columnName) ? "*" : RelationalAPI.quote(columnName);
            return tableName == null ? col : RelationalAPI.quote(tableName) + "." + col;
        }
        String fn = function.toUpperCase(java.util.Locale.ROOT);
        String sql;
        if (fn.equals("LONG_TO_DATE") || fn.equals("LONG_TO_DATE_2")) {
            String ts = "CAST(DATEADD(MILLISECOND, " + arg(0, params)
                    + ", TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00Z') AS TIMESTAMP)";
            String part = args.length > 2 && args[2] instanceof Function.ReservedParameter
                    ? ((Function.ReservedParameter) args[2]).getName().toLowerCase(java.util.Locale.ROOT) : "";
            switch (part) {
                case "dd": sql = "EXTRACT(DAY FROM " + ts + ")"; break;
                case "mm": sql = "EXTRACT(MONTH FROM " + ts + ")"; break;
                case "yyyy": sql = "EXTRACT(YEAR FROM " + ts + ")"; break;
                case "hh": sql = "FORMATDATETIME(" + ts + ", 'HH')"; break;
                case "isoww": sql = "LPAD(EXTRACT(ISO_WEEK FROM " + ts + "), 2, '0')"; break;
                case "dw": sql = "DAYNAME(" + ts + ")"; break;
                default: sql = "FORMATDATETIME(" + ts + ", " + arg(1, params) + ")";
            }
        } else if (fn.equals("COALESCE2")) {
            sql = "COALESCE(CAST(" + arg(0, params) + " AS VARCHAR), " + arg(1, params) + ")";
        } else {
            StringBuilder sb = new StringBuilder(fn).append('(');
            for (int i = 0; i < args.length; i++) {
                sb.append(i > 0 ? ", " : "").append(arg(i, params));
            }
            sql = sb.append(')').toString();
        }
        if (type == java.sql.Types.BIGINT) {
            return "CAST(" + sql + " AS BIGINT)";
        }
        return type == java.sql.Types.CHAR ? "CAST(" + sql + " AS VARCHAR)" : sql;
    }

    private String arg(int i, List<Object> params) {
        Object a = args[i];
        if (a instanceof Column) {
            return (((Column) a).distinct ? "DISTINCT " : "") + ((Column) a).toSQL(params);
        }
        if (a instanceof Function.ReservedParameter) {
            return ((Function.ReservedParameter) a).getName();
        }
        params.add(a);
        return "?";
    }
}
