// Stand-in for the host platform: its database, an in-memory H2 database with the app's schema.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDException;

public class DB {

    private static Connection connection;

    /** The one connection; a transaction handle turns its auto-commit off until it closes. */
    public static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getResourceAsStream("/am-schema.sql"); Statement statement = connection.createStatement()) {
                for (String sql : new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().split(";")) {
                    if (!sql.trim().isEmpty()) {
                        statement.execute(sql);
                    }
                }
            } catch (IOException e) {
                throw new SQLException("am-schema.sql can't be read", e);
            }
        }
        return connection;
    }

    /**
     * The route is ignored here too.
     */
    public static boolean execute(DBRoute route, String sql) {
        try (Statement statement = connection().createStatement()) {
            return statement.execute(sql);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    /**
     * The algoKey and route are ignored: every query runs on the one in-memory connection, not on
     * the database a route names, and all rows are read before it returns.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<Row> rows = new ArrayList<>();
        try (Statement statement = connection().createStatement(); ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                Row row = new Row();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.set(result.getMetaData().getColumnLabel(i).toLowerCase(), result.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
        return new DataSet(rows);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (Object[] param : params) {
                for (int i = 0; i < param.length; i++) {
                    statement.setObject(i + 1, param[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
