// Stand-in for the kd.bos platform: raw SQL through JDBC on an H2 database, in memory, one per
// route, unless the system property kd.db.url names another URL. The tables are made on the first
// connection by the schema file ocmem-schema.sql that ships in src/main/resources.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        try (Statement statement = connection(route).createStatement();
             ResultSet rs = statement.executeQuery(sql.toString())) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = connection(route).prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static synchronized Connection connection(DBRoute route) throws SQLException {
        String url = System.getProperty("kd.db.url", "jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
        Connection connection = CONNECTIONS.get(url);
        if (connection == null) {
            connection = DriverManager.getConnection(url, "sa", "");
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/ocmem-schema.sql'");
            }
            CONNECTIONS.put(url, connection);
        }
        return connection;
    }
}
