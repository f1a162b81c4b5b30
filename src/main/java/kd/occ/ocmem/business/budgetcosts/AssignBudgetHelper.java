/*
 * Builds downstream budget data from assignment bills, each a header with entry rows. One method
 * turns every entry row into a draft expense-budget record, gives the batch its numbers and saves
 * it. Another turns the rows into budget-cost rows and splits them into an insert batch and a
 * supplement batch, which BudgetCostsUpdateHelper runs. A third keeps a running available amount
 * on each linked expense budget across repeated operations. The two query methods load
 * budget-balance records filtered by org, fee type and channel; no state is shared between calls.
 */
package kd.occ.ocmem.business.budgetcosts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.BudgetCosts;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class AssignBudgetHelper {

    /**
     * 根据分配预算分录生成费用预算
     * @param assignBudgetDynObjList
     */
    public static void createExpenseBudgetBill(List<DynamicObject> assignBudgetDynObjList){
        // When CommonUtils.isNull rejects the list, nothing is built or saved.
        if(CommonUtils.isNull(assignBudgetDynObjList)){
            return;
        }
        List<DynamicObject> saveDynObjList = new ArrayList<>(10);
        for (DynamicObject billDynObj : assignBudgetDynObjList) {
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            // Each entry row yields one expense-budget record, so a bill with 3 entries gives 3
            // records. The bill-level year, budget year and currency are copied onto each one.
            for (DynamicObject entryDynObj : entryColl) {
                DynamicObject expenseBudgetDynObj = BusinessDataServiceHelper.newDynamicObject("ocmem_expensebudget");
                expenseBudgetDynObj.set("year",billDynObj.getDate("year"));
                expenseBudgetDynObj.set("budgetyear", DynamicObjectUtils.getPkValue(billDynObj,"budgetyear"));
                expenseBudgetDynObj.set("billstatus", StatusEnum.DRAFT.getValue());
                expenseBudgetDynObj.set("orgid",DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("assignorgid")));
                expenseBudgetDynObj.set("expensetypeid",DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("assignexpensetypeid")));
                expenseBudgetDynObj.set("channelid",DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("assignchannelid")));
                expenseBudgetDynObj.set("currencyid",DynamicObjectUtils.getPkValue(billDynObj,"currencyid"));
                expenseBudgetDynObj.set("availableamount",entryDynObj.getBigDecimal("assignamount"));
                // The amount is read back from the field just set, so beginmount and
                // availableamount both start at the entry's assignamount.
                expenseBudgetDynObj.set("beginmount",expenseBudgetDynObj.getBigDecimal("availableamount"));
                expenseBudgetDynObj.set("parentorgid",DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("assignparentorgid")));
                expenseBudgetDynObj.set("remark",entryDynObj.getString("entryremark"));
                expenseBudgetDynObj.set("creator", RequestContext.get().getCurrUserId());
                expenseBudgetDynObj.set("createtime", TimeServiceHelper.now());
                // The enable flag is stored as the string "1", not a boolean.
                expenseBudgetDynObj.set("enable","1");
                saveDynObjList.add(expenseBudgetDynObj);
            }
        }
        // With no entry rows at all, no numbers are requested and no save is made.
        if(saveDynObjList.size()>0){
            // A single code-rule call asks for exactly as many numbers as there are records, using
            // the first record as the sample. They are then handed out in list order, so 4 records
            // take batchNumber[0] to batchNumber[3].
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("ocmem_expensebudget", saveDynObjList.get(0), null, saveDynObjList.size());
            int index = 0;
            for (DynamicObject saveDynObj : saveDynObjList) {
                saveDynObj.set("billno",batchNumber[index]);
                index++;
            }
            // All new records from every bill are saved in one call.
            SaveServiceHelper.save(saveDynObjList.toArray(new DynamicObject[saveDynObjList.size()]));
        }
    }

    /**
     * 新增预算余额
     * @param assignBudgetDynObjList
     */
    public static void createBudgetCostsBill(List<DynamicObject> assignBudgetDynObjList){
        if(CommonUtils.isNull(assignBudgetDynObjList)) {
            return;
        }
        List<BudgetCosts> budgetCostsList = new ArrayList<>(16);
        List<BudgetCosts> addBudgetCostsList = new ArrayList<>(16);
        for (DynamicObject billDynObj : assignBudgetDynObjList) {
            // One lookup per bill uses header-level org, channel, currency, expense type and
            // budget year. The record it finds becomes the parent of every row built from that
            // bill's entries, even though the rows themselves take org, fee type and channel from
            // the entry.
            DynamicObject budgetCostDynObj = BudgetCostsServiceImpl.queryBudgetCostsInfo(DynamicObjectUtils.getPkValue(billDynObj, "orgid"),
                    DynamicObjectUtils.getPkValue(billDynObj, "channelid"),
                    DynamicObjectUtils.getPkValue(billDynObj, "currencyid"),
                    DynamicObjectUtils.getPkValue(billDynObj,"expensetypeid"),
                    DynamicObjectUtils.getPkValue(billDynObj,"budgetyear"));
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDynObj : entryColl) {
                BudgetCosts budgetCosts = createBudgetCostsByAssign(billDynObj,entryDynObj,budgetCostDynObj);
                // A row goes to the supplement batch only when the bill's sourcetype is "0" and
                // its amount is above zero. Any other row goes to plain insert, including a
                // sourcetype "0" row of zero. For example, sourcetype "0" with entries of 100 and
                // 0 sends 100 to supplement and 0 to insert.
                if("0".equals(billDynObj.getString("sourcetype"))
                        && budgetCosts.getAvailableAmount().compareTo(BigDecimal.ZERO) > 0){
                    // 执行补充逻辑，并且可用余额大于0
                    addBudgetCostsList.add(budgetCosts);
                }else {
                    // 正常新增
                    budgetCostsList.add(budgetCosts);
                }
            }
        }
        // Insert runs before supplement, each in its own call. If insert throws, the supplement
        // batch is never attempted.
        if(budgetCostsList.size()>0){
            BudgetCostsUpdateHelper.insertBudgetCosts(budgetCostsList);
        }
        if(addBudgetCostsList.size()>0){
            BudgetCostsUpdateHelper.supplementBudgetCosts(addBudgetCostsList);
        }
    }

    /**
     * 费用预算更新余额  更新单据可用余额
     * @param assignBudgetDynObjList
     * @param isDelete 是否回退已分配金额
     */
    public static void setAvailableAmountByOperate(List<DynamicObject> assignBudgetDynObjList,boolean isDelete){
        if(CommonUtils.isNull(assignBudgetDynObjList)){
            return;
        }
        // Bills linked to the same expense budget share one loaded copy, so each change adds to the last.
        Map<Long, DynamicObject> expenseBudgetDynObjMap = new LinkedHashMap<>(assignBudgetDynObjList.size());
        for (DynamicObject billDynObj : assignBudgetDynObjList) {
            // Bills with sourcetype "0" are skipped entirely: neither their expense budget nor
            // their own fields change.
            if("0".equals(billDynObj.getString("sourcetype"))) continue;
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            // Sums assignamount over all entry rows; an empty entry collection gives zero.
            BigDecimal sumAssignEntryAmount = entryColl.stream().map(obj -> obj.getBigDecimal("assignamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            long expenseBudgetId = billDynObj.getLong("expensebudgetid");
            DynamicObject expenseBudgetDynObj = expenseBudgetDynObjMap.computeIfAbsent(expenseBudgetId, id -> BusinessDataServiceHelper.loadSingle(id,"ocmem_expensebudget"));
            BigDecimal availableAmount = expenseBudgetDynObj.getBigDecimal("availableamount");
            BigDecimal sumAssignAvailableAmount = billDynObj.getBigDecimal("assignavailableamount");
            // On delete, the amount this bill last recorded as assigned is given back. Otherwise
            // only the change since then is deducted. With available 1000, recorded 300 and
            // entries now totalling 500, the new value is 1000 - (500 - 300) = 800; a delete
            // instead gives 1000 + 300 = 1300.
            if(isDelete){
                availableAmount = availableAmount.add(sumAssignAvailableAmount);
            }else {
                availableAmount = availableAmount.subtract(sumAssignEntryAmount.subtract(sumAssignAvailableAmount));
            }
            expenseBudgetDynObj.set("availableamount",availableAmount);
            // 更新分配预算可用余额和分配预算实体可用余额
            billDynObj.set("availableamount",availableAmount);
            // Storing the current entry total as the bill's recorded amount makes the next
            // non-delete call deduct only later changes.
            billDynObj.set("assignavailableamount",sumAssignEntryAmount);
        }
        // Only the expense budgets are saved here. The bill objects are changed in memory and must
        // be saved by the caller.
        if(expenseBudgetDynObjMap.size()>0){
            SaveServiceHelper.save(expenseBudgetDynObjMap.values().toArray(new DynamicObject[expenseBudgetDynObjMap.size()]));
        }
    }

    /**
     * 根据组织、费用类型、渠道及年度查询预算余额
     * @param orgId
     * @param expensetypeId
     * @param channelId
     * @param year
     * @return
     */
    public static DynamicObject[] queryBudgetBalanceDynObj(long orgId,long expensetypeId,long channelId, Date year){
        // All four conditions must hold together, and year is compared for equality with the given
        // Date. Only the number field is requested.
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter = qFilter.and(new QFilter("feetype", "=", expensetypeId))
                .and(new QFilter("channel", "=", channelId))
                .and(new QFilter("year", "=", year));

        return BusinessDataServiceHelper.load("ocdbd_budgetbalance", "number", qFilter.toArray());
    }

    /**
     * 查询预算余额
     * @param orgIdList
     * @param expensetypeIdList
     * @param channelIdList
     * @return
     */
    public static List<DynamicObject> queryBudgetBalanceDynObj(List<Long> orgIdList,List<Long> expensetypeIdList,List<Long> channelIdList){
        // Returns null rather than an empty list when any of the three id lists is rejected, so
        // callers must check for null.
        if(CommonUtils.isNull(orgIdList) || CommonUtils.isNull(expensetypeIdList) || CommonUtils.isNull(channelIdList)){
            return null;
        }
        // Each "in" condition is applied on its own, so the result can hold any mix of the given
        // orgs, fee types and channels, not just the pairs the caller had in mind.
        QFilter qFilter = new QFilter("org", "in", orgIdList);
        qFilter = qFilter.and(new QFilter("feetype", "in", expensetypeIdList))
                .and(new QFilter("channel", "in", channelIdList));
        String selectFields = String.join(",", "org", "feetype","channel","year","budgetyear");

        DynamicObject[] budgetBalanceDynObjs = BusinessDataServiceHelper.load("ocdbd_budgetbalance", selectFields, qFilter.toArray());
        return DynamicObjectUtils.convertDynamicObjList(budgetBalanceDynObjs);
    }


    /**
     * 从分配项创建BudgetCosts
     * @param billDynObj
     * @param entryDynObj
     * @param budgetCostDynObj
     * @return
     */
    private static BudgetCosts createBudgetCostsByAssign(DynamicObject billDynObj,DynamicObject entryDynObj,DynamicObject budgetCostDynObj){
        // Org, fee type, channel and amount come from the entry row; period, budget year, currency
        // and bill number come from the header. The source bill is always "ocmem_assignbudget".
        BudgetCosts budgetCosts = new BudgetCosts();
        budgetCosts.setOrgId(DynamicObjectUtils.getPkValue(entryDynObj,"assignorgid"));
        budgetCosts.setAvailableAmount(entryDynObj.getBigDecimal("assignamount"));
        budgetCosts.setYearEstimateAmt(entryDynObj.getBigDecimal("entryestimateamt"));
        budgetCosts.setDateTime(billDynObj.getDate("year"));
        budgetCosts.setBudgetYearId(DynamicObjectUtils.getPkValue(billDynObj,"budgetyear"));
        budgetCosts.setFeeTypeId(DynamicObjectUtils.getPkValue(entryDynObj,"assignexpensetypeid"));
        budgetCosts.setChannelId(DynamicObjectUtils.getPkValue(entryDynObj,"assignchannelid"));
        budgetCosts.setCurrencyId(DynamicObjectUtils.getPkValue(billDynObj,"currencyid"));
        budgetCosts.setSourceBill("ocmem_assignbudget");
        budgetCosts.setSourceBillNo(billDynObj.getString("billno"));
        budgetCosts.setParentId(DynamicObjectUtils.getPkValue(budgetCostDynObj));

        return budgetCosts;
    }
}
