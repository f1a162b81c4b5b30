// Stand-in for the kd.bos platform: the entry rows of a record, a mutable list.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("entry"));
    }

    DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    DynamicObjectType getRowType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
