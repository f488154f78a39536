// Stand-in written for this project, replacing the persistence platform's MetaDataUtil: table
// definitions read from the database's own metadata, cached per table; a SCHAR domain column has type SCHAR.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccessException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table names from the CREATE TABLE statements in schema.sql are read once when the class loads,
 * and getTableDefinitionByName also records the spelling of any other name it is asked for; the
 * first spelling wins. A definition is loaded on its first request from INFORMATION_SCHEMA and
 * JDBC metadata, then cached with putIfAbsent, so two threads loading the same table both get the
 * one stored first. A missing table is not cached and is queried again each time. A generated key
 * is reported only when the primary key is a single BIGINT identity column.
 */
public class MetaDataUtil {

    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();
    /** Upper-case table name to the spelling the code uses (the database stores upper case). */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    static {
        try (java.io.InputStream in = MetaDataUtil.class.getResourceAsStream("/schema.sql")) {
            if (in != null) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)")
                        .matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                while (m.find()) {
                    NAMES.putIfAbsent(m.group(1).toUpperCase(Locale.ROOT), m.group(1));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The spelling the code uses for a table name given in any case. */
    public static String displayName(String tableName) {
        return tableName == null ? null : NAMES.getOrDefault(tableName.toUpperCase(Locale.ROOT), tableName);
    }

    /** Null when the table does not exist. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws DataAccessException {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toUpperCase(Locale.ROOT);
        NAMES.putIfAbsent(key, tableName);
        TableDefinition def = DEFINITIONS.get(key);
        if (def == null) {
            def = load(key);
            if (def != null) {
                TableDefinition first = DEFINITIONS.putIfAbsent(key, def);
                def = first == null ? def : first;
            }
        }
        return def;
    }

    /** Foreign keys between the two tables, in either direction. */
    public static List<ForeignKeyDefinition> getForeignKeys(String table1, String table2) throws DataAccessException {
        List<ForeignKeyDefinition> list = new ArrayList<>();
        for (String[] pair : new String[][]{{table1, table2}, {table2, table1}}) {
            TableDefinition def = getTableDefinitionByName(pair[0]);
            if (def != null) {
                for (ForeignKeyDefinition fk : def.getForeignKeyList()) {
                    if (fk.getMasterTableName().equalsIgnoreCase(pair[1]) && !list.contains(fk)) {
                        list.add(fk);
                    }
                }
            }
        }
        return list;
    }

    private static TableDefinition load(String table) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            Map<String, String> types = new LinkedHashMap<>();
            String identity = null;
            try (PreparedStatement ps = RelationalAPI.prepare(c, "SELECT COLUMN_NAME, COALESCE(DOMAIN_NAME, DATA_TYPE) TYPE_NAME, IS_IDENTITY IS_AUTOINCREMENT"
                    + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", List.of(table));
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String col = rs.getString("COLUMN_NAME");
                    types.put(col, rs.getString("TYPE_NAME"));
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT")) && "BIGINT".equals(rs.getString("TYPE_NAME"))) {
                        identity = col;
                    }
                }
            }
            if (types.isEmpty()) {
                return null;
            }
            Map<Integer, String> pk = new TreeMap<>();
            try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", table)) {
                while (rs.next()) {
                    pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            List<String> pkList = List.copyOf(pk.values());
            Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
            try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", table)) {
                while (rs.next()) {
                    ForeignKeyDefinition fk = fks.get(rs.getString("FK_NAME"));
                    if (fk == null) {
                        fk = new ForeignKeyDefinition(table, rs.getString("PKTABLE_NAME"), new ArrayList<>(), new ArrayList<>());
                        fks.put(rs.getString("FK_NAME"), fk);
                    }
                    fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
                    fk.getFkRefColumns().add(rs.getString("PKCOLUMN_NAME"));
                }
            }
            List<ForeignKeyDefinition> fkList = List.copyOf(fks.values());
            String generated = pkList.size() == 1 && pkList.get(0).equals(identity) ? identity : null;
            return new TableDefinition(table, types, new PrimaryKeyDefinition(pkList), fkList, generated);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the definition of " + table, e);
        }
    }
}
