// Stand-in for the kd.bos platform: the column names of a DataSet.
package kd.bos.algo;

public class RowMeta {
    private final String[] fieldNames;

    RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
