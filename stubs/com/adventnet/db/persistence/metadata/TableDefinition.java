// Stand-in written for this project, replacing the persistence platform's TableDefinition: columns,
// primary key and outgoing foreign keys of a table, read from the database by MetaDataUtil.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TableDefinition {

    private final String tableName;
    private final Map<String, String> columnTypes;
    private final PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeys;
    private final String generatedKey;
    private long lastKey;

    /** columnTypes: upper-case column name to SQL type name, in column order. */
    public TableDefinition(String tableName, Map<String, String> columnTypes, PrimaryKeyDefinition primaryKey,
            List<ForeignKeyDefinition> foreignKeys, String generatedKey) {
        this.tableName = tableName;
        this.columnTypes = columnTypes;
        this.primaryKey = primaryKey;
        this.foreignKeys = foreignKeys;
        this.generatedKey = generatedKey;
    }

    public String getTableName() {
        return MetaDataUtil.displayName(tableName);
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<String> getColumnNames() {
        return List.copyOf(columnTypes.keySet());
    }

    public String getDataType(String column) {
        return column == null ? null : columnTypes.get(column.toUpperCase(Locale.ROOT));
    }

    /** Foreign keys whose slave is this table. */
    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    /** The single BIGINT identity primary-key column, or null. */
    public String getGeneratedKey() {
        return generatedKey;
    }

    /**
     * Reserves the next value of the generated key: above every stored key and every key handed out
     * before, and moves the identity past it so that inserts without a key never collide.
     */
    public synchronized long reserveKey() throws DataAccessException {
        String table = RelationalAPI.quote(tableName);
        String key = RelationalAPI.quote(generatedKey);
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT MAX(" + key + ") FROM " + table);
            rs.next();
            lastKey = Math.max(lastKey, rs.getLong(1)) + 1;
            s.execute("ALTER TABLE " + table + " ALTER COLUMN " + key + " RESTART WITH " + (lastKey + 1));
            return lastKey;
        } catch (SQLException e) {
            throw new DataAccessException("Cannot reserve a key of " + tableName, e);
        }
    }
}
