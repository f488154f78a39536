// Stand-in written for this project, replacing the persistence platform's Row: the values of one
// row of a table, column names case-insensitive. A new row of a table whose primary key is a single
// generated BIGINT gets its key value at once.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class Row {

    private final String tableName;
    private final TableDefinition definition;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changed = new HashSet<>();
    private Map<String, Object> stored = Collections.emptyMap();

    public Row(String tableName) throws DataAccessException {
        this(tableName, null);
        // The generated key gets a plain reserved value as soon as the row is built, whereas the
        // platform's Row holds a UniqueValueHolder placeholder there until the row is written.
        if (definition.getGeneratedKey() != null) {
            values.put(definition.getGeneratedKey(), definition.reserveKey());
        }
    }

    /** A row as read from the database (values keyed by column name). */
    public Row(String tableName, Map<String, Object> loaded) throws DataAccessException {
        this.tableName = MetaDataUtil.displayName(tableName);
        this.definition = MetaDataUtil.getTableDefinitionByName(tableName);
        if (definition == null) {
            throw new DataAccessException("Unknown table " + tableName);
        }
        if (loaded != null) {
            loaded.forEach((k, v) -> values.put(k.toUpperCase(Locale.ROOT), v));
            markStored();
        }
    }

    public String getTableName() {
        return tableName;
    }

    public TableDefinition getDefinition() {
        return definition;
    }

    public Object get(String column) {
        return values.get(column.toUpperCase(Locale.ROOT));
    }

    public void set(String column, Object value) {
        String key = column.toUpperCase(Locale.ROOT);
        if (definition.getDataType(key) == null) {
            throw new IllegalArgumentException("No column " + column + " in " + tableName);
        }
        values.put(key, value);
        changed.add(key);
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v).trim());
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : String.valueOf(v);
    }

    public Boolean getBoolean(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(String.valueOf(v));
    }

    /** All column names of the table (upper case); contains() ignores case. */
    public List<String> getColumns() {
        return new ArrayList<>(definition.getColumnNames()) {
            @Override
            public boolean contains(Object o) {
                return o instanceof String && definition.getDataType((String) o) != null;
            }
        };
    }

    /** The values held, keyed by lower-case column name (null values as JSONObject.NULL). */
    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        values.forEach((k, v) -> json.put(k.toLowerCase(Locale.ROOT), v == null ? JSONObject.NULL : v));
        return json;
    }

    /** Values held, keyed by upper-case column name. */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Set<String> getChangedColumns() {
        return Collections.unmodifiableSet(changed);
    }

    /** Values as last read from or written to the database (empty for a row never stored). */
    public Map<String, Object> getStoredValues() {
        return stored;
    }

    public void markStored() {
        stored = new HashMap<>(values);
        changed.clear();
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
