// Stand-in for the kd.bos platform: a grouping of a DataSet, groups in the order first seen.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row[source.indexOf(field)]);
            }
            Object[] group = groups.computeIfAbsent(key, k -> {
                Object[] values = new Object[groupFields.length + sumFields.size()];
                k.toArray(values);
                return values;
            });
            for (int i = 0; i < sumFields.size(); i++) {
                Object value = row[source.indexOf(sumFields.get(i))];
                if (value != null) {
                    BigDecimal total = (BigDecimal) group[groupFields.length + i];
                    BigDecimal add = new BigDecimal(value.toString());
                    group[groupFields.length + i] = total == null ? add : total.add(add);
                }
            }
        }
        List<String> fields = new ArrayList<>();
        for (String field : groupFields) {
            fields.add(field);
        }
        fields.addAll(sumFields);
        return new DataSet(fields.toArray(new String[0]), new ArrayList<>(groups.values()));
    }
}
