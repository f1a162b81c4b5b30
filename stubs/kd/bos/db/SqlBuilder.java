// Stand-in for the kd.bos platform: builds a SQL text.
package kd.bos.db;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
