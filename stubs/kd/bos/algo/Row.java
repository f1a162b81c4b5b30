// Stand-in for the kd.bos platform: one row of a DataSet, read by column name.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final DataSet dataSet;
    private final Object[] values;

    Row(DataSet dataSet, Object[] values) {
        this.dataSet = dataSet;
        this.values = values;
    }

    public Object get(String field) {
        return values[dataSet.indexOf(field)];
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
