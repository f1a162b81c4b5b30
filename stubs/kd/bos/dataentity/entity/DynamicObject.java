// Stand-in for the kd.bos platform: one record of an entity, holding named values with no declared
// schema. A reference holds a record or its id; getDynamicObject reads the referenced record from
// the RecordStore by its id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final DynamicObjectType type;
    final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The value under name; {@code x_id} gives the id of reference x. */
    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id")) {
            return RecordStore.idOf(values.get(name.substring(0, name.length() - 3)));
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = RecordStore.idOf(get(name));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = getLong(name);
        return id == 0 ? null : RecordStore.find(id);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
