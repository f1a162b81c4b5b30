// Stand-in for the kd.bos platform: a data set of flat rows held in memory. Every operation gives a
// new data set at once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.orm.query.Values;

public class DataSet implements Iterable<Row> {
    final String[] fields;
    final List<Object[]> rows;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    int indexOf(String field) {
        int index = Arrays.asList(fields).indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(fields));
        }
        return index;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> iterator = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Row next() {
                return new Row(DataSet.this, iterator.next());
            }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean hasNext() {
        return !rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows));
    }

    public DataSet where(String expression) {
        Predicate<Row> predicate = Expr.parse(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            if (predicate.test(new Row(this, row))) {
                kept.add(row);
            }
        }
        return new DataSet(fields, kept);
    }

    public DataSet filter(String expression) {
        return where(expression);
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(fields, all);
    }

    /** A stable sort on fields written {@code "name"} or {@code "name desc"}; null sorts lowest. */
    public DataSet orderBy(String[] orderFields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String orderField : orderFields) {
            String[] parts = orderField.trim().split("\\s+");
            int index = indexOf(parts[0]);
            Comparator<Object[]> next = (a, b) -> Values.ORDER.compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(fields, sorted);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other);
    }

    public void close() {
        rows.clear();
    }
}
