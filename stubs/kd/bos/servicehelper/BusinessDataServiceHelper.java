// Stand-in for the kd.bos platform: reads records from the stand-in's RecordStore. A loaded record
// is a copy; the store changes only when it is saved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.RecordStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.Values;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /** The matching records, ascending on the orderBy field, else in the order they were stored. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> matches = new ArrayList<>();
        for (DynamicObject record : RecordStore.list(entity)) {
            if (matches(filters, path -> RecordStore.resolve(record, path))) {
                matches.add(record);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            matches.sort((a, b) -> Values.ORDER.compare(RecordStore.resolve(a, orderBy.trim()),
                    RecordStore.resolve(b, orderBy.trim())));
        }
        DynamicObject[] copies = new DynamicObject[matches.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = RecordStore.copy(matches.get(i));
        }
        return copies;
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] records = load(entity, selectFields, filters);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = RecordStore.find(((Number) pk).longValue());
        return record != null && record.getDataEntityType().getName().equals(entity) ? record : null;
    }

    /** Puts the stored record in place of each id that names one, on records built in memory. */
    public static void loadRefence(Object[] records, DynamicObjectType type) {
        for (Object record : records) {
            RecordStore.fillReferences((DynamicObject) record);
        }
    }

    /** Whether every filter passes on the record or row whose paths the resolver reads. */
    static boolean matches(QFilter[] filters, Function<String, Object> resolver) {
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(resolver)) {
                return false;
            }
        }
        return true;
    }
}
