// Stand-in for the kd.bos platform: a left join of two DataSets. A selected field may carry an
// alias, "field alias"; a left row with no match gets nulls on the right.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        int width = leftFields.length + rightFields.length;
        String[] names = new String[width];
        int[] sources = new int[width];
        for (int i = 0; i < width; i++) {
            boolean isLeft = i < leftFields.length;
            String[] parts = (isLeft ? leftFields[i] : rightFields[i - leftFields.length]).trim().split("\\s+");
            names[i] = parts[parts.length - 1];
            sources[i] = (isLeft ? left : right).indexOf(parts[0]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] leftRow : left.rows) {
            List<Object[]> matches = new ArrayList<>();
            for (Object[] rightRow : right.rows) {
                boolean match = true;
                for (String[] key : keys) {
                    match &= Values.equal(leftRow[left.indexOf(key[0])], rightRow[right.indexOf(key[1])]);
                }
                if (match) {
                    matches.add(rightRow);
                }
            }
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (Object[] rightRow : matches) {
                Object[] row = new Object[width];
                for (int i = 0; i < width; i++) {
                    row[i] = i < leftFields.length ? leftRow[sources[i]] : rightRow == null ? null : rightRow[sources[i]];
                }
                rows.add(row);
            }
        }
        return new DataSet(names, rows);
    }
}
