// Stand-in for the kd.bos platform: stores records in the stand-in's RecordStore. saveOperate also
// does what the platform's save operation does for tree base data: number and longnumber.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.RecordStore;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class SaveServiceHelper {

    /** Gives an id to each record and entry row that has none, stores copies and returns the same array. */
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            RecordStore.save(record);
        }
        return records;
    }

    /** Stores the records that have ids. */
    public static void update(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (record.getLong("id") != 0) {
                RecordStore.save(record);
            }
        }
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] records, OperateOption option) {
        List<OperateErrorInfo> errors = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        for (DynamicObject record : records) {
            String number = record.getString("number");
            if (number == null || number.isEmpty()) {
                number = CodeRuleServiceHelper.getNumber(entity, record, null);
                record.set("number", number);
            }
            DynamicObject parent = record.getDynamicObject("parent");
            record.set("longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
            for (DynamicObject stored : RecordStore.list(entity)) {
                if (number.equals(stored.getString("number")) && stored.getLong("id") != record.getLong("id")) {
                    errors.add(new OperateErrorInfo(String.format("编码%s已存在。", number)));
                }
            }
            if (numbers.contains(number)) {
                errors.add(new OperateErrorInfo(String.format("编码%s重复。", number)));
            }
            numbers.add(number);
        }
        if (errors.isEmpty()) {
            save(records);
        }
        return new OperationResult(errors);
    }
}
