/*
 * Writes change-history rows for budget balances. Each BudgetRecord becomes one new ocmem_bgrecord
 * object stamped with the given operation, the current user and the current time, and the whole
 * batch is saved in one call.
 */
package kd.occ.ocmem.business.budgetcosts;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocmem.common.enums.UpdateOperationEnum;
import kd.occ.ocmem.common.vo.BudgetRecord;

import org.apache.commons.collections.CollectionUtils;

/**
 * 预算余额变动明细操作类
 */
public class BudgetRecordHelper {

    public static void batchInsertRecordList(List<BudgetRecord> budgetRecordParamList, UpdateOperationEnum updateOperationEnum){
        // A null or empty list saves nothing.
        if (CollectionUtils.isEmpty(budgetRecordParamList)) {
            return;
        }
        // One record per input, in the input's order.
        List<DynamicObject> saveBudgetRecordList = new ArrayList<>(budgetRecordParamList.size());

        for (BudgetRecord param : budgetRecordParamList) {
            DynamicObject budgetRecord = buildBudgetRecord(param,updateOperationEnum);
            saveBudgetRecordList.add(budgetRecord);
        }
        // A single save call covers the whole batch.
        SaveServiceHelper.save(saveBudgetRecordList.toArray(new DynamicObject[saveBudgetRecordList.size()]));
    }

    private static DynamicObject buildBudgetRecord(BudgetRecord budgetRecord,UpdateOperationEnum updateOperationEnum){
        DynamicObject newDataEntities = BusinessDataServiceHelper.newDynamicObject("ocmem_bgrecord");
        newDataEntities.set("budgetbalance", budgetRecord.getBudgetBalanceId());
        newDataEntities.set("year",budgetRecord.getDateTime());
        newDataEntities.set("budgetyear", budgetRecord.getBudgetYearId());
        newDataEntities.set("org", budgetRecord.getOrgId());
        newDataEntities.set("feetype", budgetRecord.getFeeTypeId());
        newDataEntities.set("channel", budgetRecord.getChannelId());
        newDataEntities.set("currency", budgetRecord.getCurrencyId());
        newDataEntities.set("sourcebillno", budgetRecord.getSourceBillNo());
        newDataEntities.set("sourcebill", budgetRecord.getSourceBill());
        // Creator and time are taken when the record is built, not from the BudgetRecord.
        newDataEntities.set("creator", UserServiceHelper.getCurrentUserId());
        newDataEntities.set("createtime", TimeServiceHelper.now());
        // Every record in a batch gets the same operation value.
        newDataEntities.set("operation", updateOperationEnum.getValue());
        // 操作前金额
        newDataEntities.set("beforeamount", budgetRecord.getBeforeAmount());
        // 更新金额
        newDataEntities.set("updateamount", budgetRecord.getUpdateAmount());
        // 操作后金额
        newDataEntities.set("afteramount", budgetRecord.getAfterAmount());
        return newDataEntities;
    }
}
