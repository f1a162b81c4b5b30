// Stand-in for the kd.bos platform: the record store of the stand-in, in memory in one JVM. Records
// are kept as copies with their references held as ids; ids are unique across all entities.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RecordStore {
    private static Map<Long, DynamicObject> records = new LinkedHashMap<>();
    private static final Set<Long> usedIds = new HashSet<>();
    private static long nextId = 1_000_000L;

    private RecordStore() {
    }

    /** The id of a referenced record, or the value itself when it already is an id. */
    public static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A copy of the stored record with that id, null when there is none. */
    public static synchronized DynamicObject find(long id) {
        DynamicObject record = records.get(id);
        return record == null ? null : copy(record);
    }

    /** The stored records of an entity, in the order they were first stored; read them, don't change them. */
    public static synchronized List<DynamicObject> list(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject record : records.values()) {
            if (record.getDataEntityType().getName().equals(entity)) {
                list.add(record);
            }
        }
        return list;
    }

    /** Gives ids to the record and its entry rows where they have none, then stores a copy. */
    public static synchronized void save(DynamicObject record) {
        assignIds(record);
        records.put(((Number) record.getPkValue()).longValue(), copy(record));
    }

    public static synchronized long newId() {
        while (usedIds.contains(nextId)) {
            nextId++;
        }
        usedIds.add(nextId);
        return nextId++;
    }

    private static void assignIds(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || ((Number) id).longValue() == 0) {
            record.set("id", newId());
        } else {
            usedIds.add(((Number) id).longValue());
        }
        for (Object value : record.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy in which every reference is held as its id. */
    public static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = new DynamicObject(record.getDataEntityType());
        for (Map.Entry<String, Object> entry : record.values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getRowType());
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row));
                }
                value = rowsCopy;
            }
            copy.values.put(entry.getKey(), idOf(value));
        }
        return copy;
    }

    /** Puts a copy of the stored record in place of each id value that names one. */
    public static synchronized void fillReferences(DynamicObject record) {
        for (Map.Entry<String, Object> entry : record.values.entrySet()) {
            if (!"id".equals(entry.getKey()) && entry.getValue() instanceof Long && records.containsKey(entry.getValue())) {
                entry.setValue(copy(records.get(entry.getValue())));
            }
        }
    }

    public static synchronized Object snapshot() {
        Map<Long, DynamicObject> snapshot = new LinkedHashMap<>();
        for (Map.Entry<Long, DynamicObject> entry : records.entrySet()) {
            snapshot.put(entry.getKey(), copy(entry.getValue()));
        }
        return snapshot;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        records = (Map<Long, DynamicObject>) snapshot;
    }

    /** The value of a path such as {@code feetype.control}, following references; a record gives its id. */
    public static synchronized Object resolve(DynamicObject record, String path) {
        Object value = record;
        for (String name : path.split("\\.")) {
            DynamicObject current = value instanceof DynamicObject ? (DynamicObject) value
                    : value instanceof Number ? records.get(((Number) value).longValue()) : null;
            if (current == null) {
                return null;
            }
            value = current.get(name);
        }
        return idOf(value);
    }
}
