// Stand-in written for this project, replacing the persistence platform's RelationalAPI: JDBC
// connections to the H2 database named by system property sdp.jdbc.url (default an H2 file db/sdp
// under the server home), the schema created from classpath /schema.sql when the database has no tables,
// the SQL text of select queries, and SCHAR values encrypted at rest (key conf/security/schar.key) and
// compared decrypted through the SQL function SCHAR_DECRYPT.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.h2.jdbcx.JdbcConnectionPool;

/**
 * The pool is created lazily, under a lock, on the first getConnection. That first connection also
 * builds the schema when PUBLIC has no tables and registers SCHAR_DECRYPT, so the alias exists
 * before any query runs. executeQuery has the query render its SQL and parameters, then passes
 * each result cell through value. value decrypts SCHAR columns using the metadata collected in
 * outColumns, and reads Clob and Blob values into a String or byte array while the connection is
 * still open. crypt puts a fresh random 12-byte IV in front of each cipher text, so the same plain
 * text is stored differently each time.
 */
public class RelationalAPI {

    private static final Logger logger = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private JdbcConnectionPool pool;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKeySpec scharKey;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** Identifiers are unquoted (upper case) in schema.sql, so they are quoted upper-cased here. */
    public static String quote(String name) {
        return "\"" + name.toUpperCase(Locale.ROOT) + "\"";
    }

    public Connection getConnection() throws SQLException {
        return pool().getConnection();
    }

    private synchronized JdbcConnectionPool pool() throws SQLException {
        if (pool == null) {
            String home = SDDataManager.getInstance().getRootDir();
            String url = System.getProperty("sdp.jdbc.url", "jdbc:h2:file:" + new java.io.File(home, "db/sdp").getAbsolutePath());
            JdbcConnectionPool p = JdbcConnectionPool.create(url, "sa", "");
            p.setMaxConnections(64);
            try (Connection c = p.getConnection(); Statement s = c.createStatement()) {
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
                rs.next();
                if (rs.getInt(1) == 0) {
                    createSchema(s);
                }
                s.execute("CREATE ALIAS IF NOT EXISTS SCHAR_DECRYPT FOR 'com.adventnet.db.api.RelationalAPI.decrypt'");
            }
            pool = p;
        }
        return pool;
    }

    private static void createSchema(Statement s) throws SQLException {
        String script;
        try (InputStream in = RelationalAPI.class.getResourceAsStream("/schema.sql")) {
            if (in == null) {
                return;
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("Cannot read schema.sql", e);
        }
        StringBuilder statement = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                String sql = statement.toString().trim();
                statement.setLength(0);
                try {
                    s.execute(sql.substring(0, sql.length() - 1));
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "schema.sql statement failed: " + sql, e);
                }
            }
        }
    }

    public String getSelectSQL(SelectQuery query) throws DataAccessException {
        return ((SelectQueryImpl) query).toSQL(new ArrayList<>(), new ArrayList<>());
    }

    /** Runs the select; the selected columns ("*" expanded) are appended to outColumns. */
    public List<Object[]> executeQuery(SelectQuery query, List<Column> outColumns) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        int first = outColumns.size();
        String sql = ((SelectQueryImpl) query).toSQL(params, outColumns);
        List<Object[]> result = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = value(rs.getObject(i + 1), outColumns.get(first + i));
                }
                result.add(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + sql + " " + params, e);
        }
        return result;
    }

    public static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    /** Sets the parameters; JSONObject.NULL becomes null, values of other types their text. */
    public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            boolean plain = v == null || v instanceof Number || v instanceof String || v instanceof Boolean
                    || v instanceof java.util.Date || v instanceof byte[] || v instanceof java.time.temporal.Temporal;
            ps.setObject(i + 1, plain ? v : v.equals(null) ? null : String.valueOf(v));
        }
    }

    /** The value as stored: for SCHAR, base64 of IV and AES-GCM cipher text. */
    public static Object storedValue(String table, String column, Object v) {
        boolean plain = v == null || v.equals(null) || !"SCHAR".equals(Column.getColumn(table, column).getDataType());
        return plain ? v : crypt(true, String.valueOf(v));
    }

    /** SQL function SCHAR_DECRYPT: the plain text of a stored SCHAR value. */
    public static String decrypt(String v) {
        return v == null ? null : crypt(false, v);
    }

    /** AES-GCM: plain text to base64 of IV and cipher text, or back. */
    public static synchronized String crypt(boolean encrypt, String v) {
        try {
            if (scharKey == null) {
                scharKey = new SecretKeySpec(SecurityUtil.getSecretKey("schar.key"), "AES");
            }
            byte[] in = encrypt ? v.getBytes(StandardCharsets.UTF_8) : Base64.getDecoder().decode(v);
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, scharKey, new GCMParameterSpec(128, encrypt ? iv : in, 0, 12));
            if (!encrypt) {
                return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
            }
            byte[] out = cipher.doFinal(in);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + out.length).put(iv).put(out).array());
        } catch (Exception e) {
            throw new IllegalStateException("SCHAR value", e);
        }
    }

    private static Object value(Object v, Column column) throws SQLException {
        if (v instanceof String && "SCHAR".equals(column.getDataType())) {
            return crypt(false, (String) v);
        }
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        return v instanceof Blob ? ((Blob) v).getBytes(1, (int) ((Blob) v).length()) : v;
    }
}
