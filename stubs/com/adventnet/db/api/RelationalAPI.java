// Stand-in written for this project, replacing the persistence platform's RelationalAPI: JDBC
// connections to the H2 database named by system property sdp.jdbc.url (default an H2 file db/sdp
// under the server home), the schema created from classpath /schema.sql when the database has no tables,
// and the SQL text of select queries.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

public class RelationalAPI {

    private static final Logger logger = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private JdbcConnectionPool pool;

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
        String sql = ((SelectQueryImpl) query).toSQL(params, outColumns);
        List<Object[]> result = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = value(rs.getObject(i + 1));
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

    private static Object value(Object v) throws SQLException {
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        return v instanceof Blob ? ((Blob) v).getBytes(1, (int) ((Blob) v).length()) : v;
    }
}
