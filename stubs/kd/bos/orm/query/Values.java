// Stand-in for the kd.bos platform: how the stand-in's filters, data sets and sorts compare values.
// Numbers compare by value whatever their Java type, a record by its id, dates by time.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.RecordStore;

public final class Values {
    /** Orders values with null first. */
    public static final Comparator<Object> ORDER = (a, b) -> {
        Integer result = compare(a, b);
        return result != null ? result : Boolean.compare(a != null, b != null);
    };

    private Values() {
    }

    /** The order of two values, null when either is null. */
    public static Integer compare(Object a, Object b) {
        a = RecordStore.idOf(a);
        b = RecordStore.idOf(b);
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Whether a op b holds for =, !=, <>, <, >, <= or >=; false when either is null. */
    public static boolean holds(String op, Object a, Object b) {
        Integer order = compare(a, b);
        if (order == null) {
            return false;
        }
        switch (op) {
            case "=":
                return order == 0;
            case "!=":
            case "<>":
                return order != 0;
            case "<":
                return order < 0;
            case ">":
                return order > 0;
            case "<=":
                return order <= 0;
            case ">=":
                return order >= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    public static boolean equal(Object a, Object b) {
        Integer result = compare(a, b);
        return result != null && result == 0;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }
}
