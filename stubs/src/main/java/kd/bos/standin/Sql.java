// Stand-in machinery: the one in-memory H2 database behind kd.bos.db.DB; a scenario's setup SQL runs here.
package kd.bos.standin;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;

public final class Sql {
    /**
     * Every query runs on one in-memory H2 database in SQL Server compatibility mode, so SQL
     * dialect behaviour can differ from a real SQL Server.
     */
    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";
    private static Connection connection;
    private static List<String> setUpRows = new ArrayList<>();

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a script of ;-separated statements (a scenario's setup). */
    public static void run(String script) {
        try {
            RunScript.execute(connection(), new StringReader(script));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table of the database. */
    public static void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Notes the rows that the scenario's SQL put there; changedRows leaves them out. */
    public static void markSetUp() {
        setUpRows = rows();
    }

    /** Each row, "TABLE: {COLUMN=value, ...}", that the run inserted or changed since markSetUp. */
    public static List<String> changedRows() {
        List<String> left = new ArrayList<>(setUpRows);
        List<String> changed = new ArrayList<>();
        for (String row : rows()) {
            if (!left.remove(row)) {
                changed.add(row);
            }
        }
        return changed;
    }

    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Row t : dataSet("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME", null)) {
            String table = t.getString("TABLE_NAME");
            for (Row r : dataSet("SELECT * FROM \"" + table + "\"", null)) {
                rows.add(table + ": " + r);
            }
        }
        return rows;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        String s = sql.trim();
        PreparedStatement ps = connection().prepareStatement(s.endsWith(";") ? s.substring(0, s.length() - 1) : s);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static DataSet dataSet(String sql, Object[] params) {
        return query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[names.size()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
            return new DataSet(names, rows);
        });
    }

    /**
     * Each parameter row runs as its own update rather than as one JDBC batch, and with JDBC's
     * default auto-commit the rows before a failing one stay applied.
     */
    public static int[] batch(String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            try (PreparedStatement ps = prepare(sql, params.get(i))) {
                counts[i] = ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(sql, e);
            }
        }
        return counts;
    }
}
