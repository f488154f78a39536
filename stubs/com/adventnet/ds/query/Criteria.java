// Stand-in written for this project, replacing the persistence platform's Criteria: a condition on a
// column, or two criteria joined with AND / OR. Comparators: 0 =, 1 <>, 2 like ('*' or '%' wildcard),
// 4 >=, 5 >, 6 <=, 7 <, 8 in, 9 not in, 10 starts with, 11 ends with, 12 contains, 14 between.
// The value may be a plain value, an array, a Collection, null, a Column or a DerivedColumn (subquery).
package com.adventnet.ds.query;

import com.adventnet.persistence.DataAccessException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private boolean isAnd;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value != null && value.equals(null) ? null : value; // JSONObject.NULL means null
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, false);
    }

    /** Null for a compound criteria. */
    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** Table names of all columns the criteria names, left to right. */
    public List<String> getTableNames() {
        List<String> tables = new ArrayList<>();
        if (left != null) {
            tables.addAll(left.getTableNames());
            tables.addAll(right.getTableNames());
        } else {
            if (column.getTableName() != null) {
                tables.add(column.getTableName());
            }
            if (value instanceof Column && ((Column) value).getTableName() != null) {
                tables.add(((Column) value).getTableName());
            }
        }
        return tables;
    }

    /** Array, Collection or single value as a list. */
    public static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Iterable && !(value instanceof java.nio.file.Path)) {
            ((Iterable<?>) value).forEach(list::add);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean isMulti(Object value) {
        return value instanceof Iterable || (value != null && value.getClass().isArray());
    }

    public String toSQL(List<Object> params) throws DataAccessException {
        if (left != null) {
            return "(" + left.toSQL(params) + (isAnd ? " AND " : " OR ") + right.toSQL(params) + ")";
        }
        int cmp = comparator;
        String col = column.toSQL(params);
        // SCHAR values are stored encrypted, so the comparison is on the decrypted value.
        if ("SCHAR".equals(column.getDataType())) {
            col = "SCHAR_DECRYPT(" + col + ")";
        }
        if (value instanceof DerivedColumn) {
            String sub = "(" + ((SelectQueryImpl) ((DerivedColumn) value).getSubQuery()).toSQL(params, new ArrayList<>()) + ")";
            return col + (cmp == 1 || cmp == 9 ? " NOT IN " : " IN ") + sub;
        }
        // Ignoring case applies to character columns; LIKE on a BOOLEAN column compares its text ("true" matches TRUE).
        String type = column.getDataType();
        boolean ci = !caseSensitive && (type == null || type.contains("CHAR")) || "BOOLEAN".equals(type) && cmp != 0 && cmp != 1;
        if (ci) {
            col = "UPPER(CAST(" + col + " AS VARCHAR))";
        }
        if (value instanceof Column) {
            String other = ((Column) value).toSQL(params);
            return col + op(cmp) + (ci ? "UPPER(CAST(" + other + " AS VARCHAR))" : other);
        }
        if (isMulti(value) && (cmp == 0 || cmp == 1)) {
            cmp = cmp == 0 ? 8 : 9;
        }
        if (cmp == 8 || cmp == 9) {
            List<String> marks = new ArrayList<>();
            boolean hasNull = false;
            for (Object v : toList(value)) {
                if (v == null) {
                    hasNull = true;
                } else {
                    marks.add(param(v, ci, params));
                }
            }
            String in = marks.isEmpty() ? (cmp == 8 ? "1=0" : "1=1")
                    : col + (cmp == 8 ? " IN (" : " NOT IN (") + String.join(", ", marks) + ")";
            if (!hasNull) {
                return in;
            }
            return cmp == 8 ? "(" + in + " OR " + col + " IS NULL)" : "(" + in + " AND " + col + " IS NOT NULL)";
        }
        if (value == null && (cmp == 0 || cmp == 1)) {
            return col + (cmp == 0 ? " IS NULL" : " IS NOT NULL");
        }
        if (cmp == 14) {
            List<Object> range = toList(value instanceof String ? ((String) value).split(",") : value);
            return col + " BETWEEN " + param(range.get(0), ci, params) + " AND " + param(range.get(1), ci, params);
        }
        if (cmp == 2 || cmp == 10 || cmp == 11 || cmp == 12) {
            String s = String.valueOf(value);
            if (cmp == 2) {
                s = s.replace('*', '%');
            } else {
                s = s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                s = (cmp == 10 ? "" : "%") + s + (cmp == 11 ? "" : "%");
            }
            return col + " LIKE " + param(s, ci, params) + " ESCAPE '\\'";
        }
        return col + op(cmp) + param(value, ci, params);
    }

    private static String param(Object v, boolean ci, List<Object> params) {
        params.add(v);
        return ci ? "UPPER(CAST(? AS VARCHAR))" : "?";
    }

    private static String op(int cmp) {
        switch (cmp) {
            case 0: return " = ";
            case 1: return " <> ";
            case 2: case 10: case 11: case 12: return " LIKE ";
            case 4: return " >= ";
            case 5: return " > ";
            case 6: return " <= ";
            case 7: return " < ";
            default: throw new IllegalArgumentException("Unsupported comparator " + cmp);
        }
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        try {
            return toSQL(params) + " " + params;
        } catch (DataAccessException e) {
            return e.toString();
        }
    }
}
