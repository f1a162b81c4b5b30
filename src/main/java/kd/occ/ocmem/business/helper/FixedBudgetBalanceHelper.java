/*
 * Reconciles the approved amounts stored on market cost applications with the sums actually
 * approved on their reimbursement bills, and pushes the difference into the budget balances.
 * fixedMarketApplyBudgetBalance is the entry point and runs everything in one transaction. It
 * finds application entries whose stored approved amount differs from the reimbursed sum and locks
 * the matching budget cost rows. It then builds budget adjustment bills grouped by org and budget
 * year, saves them, and posts their deltas to the budget balances. Finally it rewrites the
 * application entries and totals. Adjustment entries are shared between the bills and a map keyed
 * by applicationId_entryId, so later steps see changes made by earlier ones.
 */
package kd.occ.ocmem.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.BudgetCosts;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsUpdateHelper;
import kd.occ.ocmem.common.vo.FixedApplyVo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder of static steps; the private methods only make sense in the order
 * fixedMarketBudgetAndBuildAdjustBill calls them.
 */
public class FixedBudgetBalanceHelper {
    /**
     * Alias of the per-entry sum of reimbursement approved amounts, produced by
     * queryMcReimburseDataSet and read back in getFixedApplyVoList and the join filter.
     */
    private static final String SUM_AMT_APPROVED = "sumamtapproved";
    /**
     * Alias of the application entry id; it is the left side of the join against the reimbursement
     * source entry id.
     */
    private static final String APPLY_ENTITY_ID = "applyentityid";
    /**
     * Fields loaded for each application; entryentity.rowexpensetype must stay here because
     * buildAdjustBillEntry reads its control string.
     */
    private static final String MARKETAPPLY_COLS;

    static {
        MARKETAPPLY_COLS = String.join(",", "billno",
                "budgetyear",
                "entryentity",
                "billstatus",
                "id",
                "costdept",
                "currency",
                "orderchannel",
                "totalamtapproved",
                "entryentity.rowexpensetype",
                "entryentity.balancenumber",
                "entryentity.id",
                "entryentity.amount",
                "entryentity.amtapproved",
                "entryentity.amtunapproved");
    }

    public static void fixedMarketApplyBudgetBalance() {

        // Everything below shares one transaction, so the row locks, saved adjustment bills,
        // budget postings and application updates commit or roll back together.
        try (TXHandle h = TX.required()) {
            try {
                List<FixedApplyVo> fixedApplyVoList = getFixedApplyVoList();
                if (CollectionUtils.isEmpty(fixedApplyVoList)) {
                    return;
                }
                List<String> balanceNumberList = fixedApplyVoList.stream()
                        .map(FixedApplyVo::getBalanceNumber).collect(Collectors.toList());
                // Must run before any budget balance is read, so that availableamount captured as
                // oldamount cannot change underneath until commit.
                batchLockBalanceBudget(balanceNumberList);
                fixedMarketBudgetAndBuildAdjustBill(fixedApplyVoList);
            } catch (Exception error) {
                // Any failure, including one from a save, rolls back the whole repair before the
                // exception is passed on.
                h.markRollback();
                throw error;
            }
        }
    }


    private static void fixedMarketBudgetAndBuildAdjustBill(List<FixedApplyVo> fixedApplyVoList) {
        // Duplicate application ids are possible, since one application can have several
        // mismatched entries; the in filter still loads each application once.
        List<Long> applyIdList = fixedApplyVoList.stream().map(FixedApplyVo::getApplyId)
                .collect(Collectors.toList());
        // 查询需要更新的申请
        List<DynamicObject> marketApplyList = queryMarketApplyList(applyIdList);
        //构建预算调整数据
        Map<String, DynamicObject> insertBalanceBudgetMap = new HashMap<>(fixedApplyVoList.size() * 2);
        // Fills insertBalanceBudgetMap as a side effect with one adjustment entry per repaired
        // application entry; only entries whose budget balance could be found get one.
        Map<String, DynamicObject> adjustBillMap =
                buildBudgetAdjustBill(marketApplyList, fixedApplyVoList, insertBalanceBudgetMap);
        //重新计算
        reCalculateInsertBalanceBudgetMap(adjustBillMap, insertBalanceBudgetMap);
        //可用预算不足0，调整单不做金额处理
        removeLessThanZeroAdjustBill(adjustBillMap);
        //创建预算调整单
        createBudgetAdjustBillList(adjustBillMap);
        // 修复申请单,重新计算
        Map<String, BigDecimal> approvedAmountMap = fixedApplyVoList.stream()
                .collect(Collectors.toMap(FixedApplyVo::getKey,
                        FixedApplyVo::getActualSumApprovedAmount, (k1, k2) -> k2));
        // Runs after the adjustment bills are saved and reads the recalculated adjustamount
        // values, so entries whose balance would go negative keep their old approved amount.
        updateApplyEntry(marketApplyList, insertBalanceBudgetMap, approvedAmountMap);

        SaveServiceHelper.update(marketApplyList.toArray(new DynamicObject[marketApplyList.size()]));
    }

    /**
     * Drops adjustment entries whose resulting amount oldamount + adjustamount is below zero, and
     * sets newamount on the ones kept. A bill left with no entries is removed from the map. For
     * example, oldamount 5 and adjustamount -8 gives -3, so that entry is dropped, while
     * adjustamount -5 gives 0 and is kept.
     */
    private static void removeLessThanZeroAdjustBill(Map<String, DynamicObject> adjustBillMap) {
        List<String> removeOrgKeys = new ArrayList<>(3);
        for (Map.Entry<String, DynamicObject> adjustBill : adjustBillMap.entrySet()) {
            DynamicObjectCollection entryList =
                    adjustBill.getValue().getDynamicObjectCollection("entryentity");
            DynamicObjectCollection saveEntryList = new DynamicObjectCollection();
            for (DynamicObject entry : entryList) {
                BigDecimal afterAmount = entry.getBigDecimal("adjustamount").add(entry.getBigDecimal("oldamount"));
                if (afterAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    entry.set("newamount", afterAmount);
                    saveEntryList.add(entry);
                }
            }
            // The same collection object is cleared and refilled rather than replaced, because the
            // bill holds a reference to it.
            entryList.clear();
            entryList.addAll(saveEntryList);
            if (CollectionUtil.isNull(entryList)) {
                removeOrgKeys.add(adjustBill.getKey());
            }
        }
        // Keys are collected first and removed after the loop, because removing from the map while
        // iterating its entry set would fail.
        for (String key : removeOrgKeys) {
            adjustBillMap.remove(key);
        }
    }

    /**
     * 构建预算调整单
     *
     * @param marketApplyList        需要修复的申请数据
     * @param fixedApplyVoList       需要补充的预算释放数据
     * @param insertBalanceBudgetMap key=申请单Id_分录Id,value 预算调整单分录
     * @return key=组织Id_预算年度Id,value 预算调整单
     */
    private static Map<String, DynamicObject> buildBudgetAdjustBill(List<DynamicObject> marketApplyList,
                                                                    List<FixedApplyVo> fixedApplyVoList, Map<String, DynamicObject> insertBalanceBudgetMap) {
        // When several apply records share a key, the last one wins.
        Map<String, BigDecimal> approvedAmountMap = fixedApplyVoList.stream()
                .collect(Collectors.toMap(FixedApplyVo::getKey, FixedApplyVo::getActualSumApprovedAmount, (k1, k2) -> k2));
        Map<String, DynamicObject> adjustBillMap = new HashMap<>(fixedApplyVoList.size());
        for (DynamicObject marketApply : marketApplyList) {
            // 申请单组织
            long orgId = DynamicObjectUtils.getPkValue(marketApply, "costdept");
            // 预算年度
            long budgetYearId = DynamicObjectUtils.getPkValue(marketApply, "budgetyear");
            // Applications with the same cost department and budget year share one adjustment
            // bill.
            String adjustKey = orgId + "_" + budgetYearId;
            DynamicObjectCollection detailList = marketApply.getDynamicObjectCollection("entryentity");
            Map<String, DynamicObject> detailMap = detailList.stream().collect(Collectors
                    .toMap(a -> DynamicObjectUtils.getPkValue(marketApply) + "_"
                                    + DynamicObjectUtils.getPkValue(a),
                            a -> a,
                            (k1, k2) -> k2));
            for (Map.Entry<String, DynamicObject> detail : detailMap.entrySet()) {
                BigDecimal sumApprovedAmount = approvedAmountMap.get(detail.getKey());
                DynamicObject detailInfo = detail.getValue();
                BigDecimal approvedAmount = detailInfo.getBigDecimal("amtapproved");
                // Entries with no reimbursement sum or with nothing to fix are skipped. For
                // example, amtapproved 60 and a sum of 60 means no adjustment.
                if (sumApprovedAmount == null || approvedAmount.compareTo(sumApprovedAmount) == 0) {
                    continue;
                }
                // 实际未使用金额（实际申请金额-实际核销金额）
                BigDecimal actualUnApprovedAmount =
                        detailInfo.getBigDecimal("amount").subtract(sumApprovedAmount);
                // 实际释放金额（实际未使用金额-未核销金额）
                BigDecimal adjustAmount =
                        actualUnApprovedAmount.subtract(detailInfo.getBigDecimal("amtunapproved"));
                // Only applications in status G produce adjustment entries. Applications in other
                // statuses are still loaded and later have their approved amounts rewritten in
                // updateApplyEntry.
                if (!"G".equalsIgnoreCase(DynamicObjectUtils.getString(marketApply, "billstatus"))) {
                    continue;
                }
                DynamicObject adjustBill = adjustBillMap.get(adjustKey);

                if (adjustBill == null) {
                    // 生成调整单
                    adjustBill = createAdjustBill(orgId, budgetYearId);

                }
                DynamicObjectCollection adjustBillEntrys =
                        adjustBill.getDynamicObjectCollection("entryentity");


                buildAdjustBillEntry(adjustBillEntrys, marketApply, detailInfo, insertBalanceBudgetMap,
                        adjustAmount);

                // Putting the bill again is harmless after the first time, but it is what
                // registers a newly created bill in the map.
                adjustBillMap.put(adjustKey, adjustBill);
            }
        }
        // Merges entries within each bill that point at the same org, fee type, channel, balance
        // and currency before the totals are recalculated.
        combineAdjustAmount(adjustBillMap);
        return adjustBillMap;
    }


    /**
     * 查询需要更新的市场费单证申请
     *
     * @return 需要修复的申请数据
     */
    private static List<FixedApplyVo> getFixedApplyVoList() {

        // The returned DataSet must be closed, which the finally block does even on the early
        // empty return.
        DataSet needFixedDataSet = queryNeedToFixedApplyList();
        try {
            if (needFixedDataSet.isEmpty()) {
                return new ArrayList<>(0);
            }
            List<FixedApplyVo> fixedApplyVoList = new ArrayList<>(20);
            for (Row row : needFixedDataSet) {
                Object sourceId = row.get("sourceid");
                // Rows without a source id are skipped, so the list holds only entries that
                // matched a reimbursement.
                if (sourceId == null) {
                    continue;
                }
                FixedApplyVo vo = new FixedApplyVo();
                vo.setApplyId(Long.parseLong(sourceId.toString()));
                String sourceEntryId = row.getString("sourceentryid");
                // An empty source entry id leaves applyEntryId unset instead of failing in
                // parseLong.
                if (StringUtils.isNotEmpty(sourceEntryId)) {
                    vo.setApplyEntryId(Long.parseLong(sourceEntryId));
                }
                vo.setActualSumApprovedAmount(row.getBigDecimal(SUM_AMT_APPROVED));
                vo.setBalanceNumber(row.getString("entryentity.balancenumber"));
                fixedApplyVoList.add(vo);
            }
            return fixedApplyVoList;
        } finally {
            needFixedDataSet.close();
        }
    }

    /**
     * Issues an update that adds zero to FAVAILABLEAMOUNT on every budget cost row whose number is
     * in the list. It changes no value but takes write locks on those rows for the rest of the
     * surrounding transaction. Empty numbers are skipped, and nothing is executed when no number
     * remains.
     */
    private static void batchLockBalanceBudget(List<String> balanceNumberList) {
        if (CollectionUtil.isNotNull(balanceNumberList)) {
            StringBuilder updateSql = new StringBuilder();
            updateSql.append(
                    "UPDATE T_OCDBD_BUDGETCOSTS SET FAVAILABLEAMOUNT=FAVAILABLEAMOUNT+0 WHERE FNUMBER=?");
            List<Object[]> paramsList = new ArrayList<>(balanceNumberList.size());
            for (String number : balanceNumberList) {
                if (StringUtils.isNotEmpty(number)) {
                    Object[] paramObj = new Object[1];
                    paramObj[0] = number;
                    paramsList.add(paramObj);
                }
            }
            if (CollectionUtil.isNotNull(paramsList)) {
                DB.executeBatch(DBRouteConst.DRP, updateSql.toString(), paramsList);
            }

        }
    }


    /**
     * 重新计算预算释放金额--按预算余额汇总调整金额
     */
    private static void reCalculateInsertBalanceBudgetMap(Map<String, DynamicObject> adjustBillMap,
                                                          Map<String, DynamicObject> insertBalanceBudgetMap) {
        // Total adjustment per budget balance id, summed over every entry of every bill, so one
        // balance touched by several orgs or years gets a single total.
        Map<Long, BigDecimal> adjustAmountMap = new HashMap<>();
        for (Map.Entry<String, DynamicObject> adjustBill : adjustBillMap.entrySet()) {
            DynamicObjectCollection entry =
                    adjustBill.getValue().getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : entry) {
                long key = DynamicObjectUtils.getPkValue(detail, "budgetbalance");
                BigDecimal adjustAmount = adjustAmountMap.get(key);
                if (adjustAmount == null) {
                    adjustAmount = BigDecimal.ZERO;
                }
                adjustAmount = adjustAmount.add(detail.getBigDecimal("adjustamount"));
                adjustAmountMap.put(key, adjustAmount);
            }
        }
        // The bill entries are themselves values of insertBalanceBudgetMap, so this overwrites
        // their adjustamount with the per-balance total as well. For example, entries of -10 and
        // +25 on the same balance both end up at 15.
        for (Map.Entry<String, DynamicObject> insertValue : insertBalanceBudgetMap.entrySet()) {
            DynamicObject insertObj = insertValue.getValue();
            long balanceId = DynamicObjectUtils.getPkValue(insertObj, "budgetbalance");
            BigDecimal adjustAmount = adjustAmountMap.get(balanceId);
            if (adjustAmount != null) {
                insertObj.set("adjustamount", adjustAmount);
            }
        }
    }

    /**
     * For each application entry, decides between keeping or replacing its approved amount, then
     * resets the header total. If its adjustment entry would leave the balance below zero
     * (oldamount + adjustamount < 0), amtapproved is kept. Otherwise amtapproved becomes the
     * reimbursed sum and amtunapproved becomes amount minus that sum. totalamtapproved is rebuilt
     * as the sum over all entries.
     */
    private static void updateApplyEntry(List<DynamicObject> updateApplyList,
                                         Map<String, DynamicObject> adjustBillEntryMap, Map<String, BigDecimal> amountMap) {

        for (DynamicObject apply : updateApplyList) {
            DynamicObjectCollection detailList = apply.getDynamicObjectCollection("entryentity");
            BigDecimal reCalculateAmount = BigDecimal.ZERO;
            for (DynamicObject detailInfo : detailList) {
                String key =
                        DynamicObjectUtils.getPkValue(apply) + "_" + DynamicObjectUtils.getPkValue(detailInfo);
                // 对应的预算调整单分录
                DynamicObject adjustBalanceBudget = adjustBillEntryMap.get(key);


                // Entries without an adjustment entry, such as those in applications not in status
                // G or whose balance number matched nothing, go to the else branch and are updated
                // directly.
                if (adjustBalanceBudget != null && adjustBalanceBudget.getBigDecimal("oldamount")
                        .add(adjustBalanceBudget.getBigDecimal("adjustamount")).compareTo(BigDecimal.ZERO) < 0) {
                    reCalculateAmount = reCalculateAmount.add(detailInfo.getBigDecimal("amtapproved"));
                } else {
                    // Entries with no reimbursed sum in the map keep their values but still count
                    // toward the total.
                    if (amountMap.get(key) != null) {
                        BigDecimal sumApprovedAmount = amountMap.get(key);
                        // 实际核销金额
                        detailInfo.set("amtapproved", sumApprovedAmount);
                        // 实际未核销金额（实际申请金额-实际核销金额）
                        if (detailInfo.getBigDecimal("amount") != null) {
                            detailInfo.set("amtunapproved",
                                    detailInfo.getBigDecimal("amount").subtract(sumApprovedAmount));
                        }
                    }
                    reCalculateAmount = reCalculateAmount.add(detailInfo.getBigDecimal("amtapproved"));
                }
            }
            // 重新计算
            apply.set("totalamtapproved", reCalculateAmount);
        }
    }

    /**
     * Within each bill, groups entries by getGroupKey in first-seen order and keeps the first
     * entry of each group, with adjustamount set to the group sum and newamount to oldamount plus
     * that sum. Example: two entries of -10 and +25 with oldamount 100 become one entry with
     * adjustamount 15 and newamount 115.
     */
    private static void combineAdjustAmount(Map<String, DynamicObject> adjustBillMap) {
        if (adjustBillMap == null || adjustBillMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, DynamicObject> adjustBill : adjustBillMap.entrySet()) {
            DynamicObjectCollection entryList =
                    adjustBill.getValue().getDynamicObjectCollection("entryentity");

            Map<String, List<DynamicObject>> entryMap = entryList.stream()
                    .collect(Collectors.groupingBy(obj -> getGroupKey(obj),
                            LinkedHashMap::new, Collectors.toList()));
            // The grouping has already copied the entries into entryMap, so clearing the
            // collection here does not lose them.
            entryList.clear();
            for (Map.Entry<String, List<DynamicObject>> mapEntry : entryMap.entrySet()) {
                List<DynamicObject> list = mapEntry.getValue();
                BigDecimal adjustAmount =
                        list.stream().map(obj -> obj.getBigDecimal("adjustamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                DynamicObject dynObj = list.get(0);
                //调整金额
                dynObj.set("adjustamount", adjustAmount);
                //调整后金额(计算后)
                BigDecimal afterAmount = adjustAmount.add(dynObj.getBigDecimal("oldamount"));
                dynObj.set("newamount", afterAmount);
                entryList.add(dynObj);
            }
        }
    }


    private static void createBudgetAdjustBillList(Map<String, DynamicObject> adjustBillMap) {
        List<DynamicObject> saveAdjustBillList = new ArrayList<>(adjustBillMap.size());
        for (Map.Entry<String, DynamicObject> saveBill : adjustBillMap.entrySet()) {
            saveAdjustBillList.add(saveBill.getValue());
        }
        // Saves all bills in one call; the returned objects, not the unsaved map values, are used
        // below so their bill numbers and dates are those that were stored.
        DynamicObject[] saveResult = (DynamicObject[]) SaveServiceHelper
                .save(saveAdjustBillList.toArray(new DynamicObject[saveAdjustBillList.size()]));
        // 更新预算余额
        updateBudgetCostList(saveResult);
    }

    /**
     * Posts one budget cost change per saved adjustment entry. The amount posted is the entry's
     * adjustamount, a delta rather than the new balance, tagged with the adjustment bill type and
     * number as source.
     */
    private static void updateBudgetCostList(DynamicObject[] saveResult) {
        List<BudgetCosts> budgetCostsList = new ArrayList<>(saveResult.length * 3);
        for (DynamicObject bill : saveResult) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                BudgetCosts budgetCosts = new BudgetCosts();
                budgetCosts.setSourceBill("ocmem_budgetadjustbill");
                budgetCosts.setSourceBillNo(bill.getString("billno"));
                budgetCosts.setId(DynamicObjectUtils.getDynamicObjectLPkValue(entry, "budgetbalance"));
                budgetCosts.setOrgId(DynamicObjectUtils.getDynamicObjectLPkValue(entry, "entryorg"));
                budgetCosts.setFeeTypeId(DynamicObjectUtils.getDynamicObjectLPkValue(entry, "feetype"));
                budgetCosts.setChannelId(DynamicObjectUtils.getDynamicObjectLPkValue(entry, "channel"));
                budgetCosts.setCurrencyId(DynamicObjectUtils.getDynamicObjectLPkValue(entry, "currency"));
                budgetCosts.setDateTime(bill.getDate("bizdate"));
                budgetCosts.setAvailableAmount(entry.getBigDecimal("adjustamount"));
                budgetCosts
                        .setBudgetYearId(DynamicObjectUtils.getDynamicObjectLPkValue(bill, "budgetyear"));
                budgetCostsList.add(budgetCosts);
            }
        }
        // Skips the update call when no entries were saved.
        if (!CollectionUtils.isEmpty(budgetCostsList)) {
            BudgetCostsUpdateHelper.updateBudgetCosts(budgetCostsList);
        }

    }

    /**
     * Key fields are org, fee type, channel, budget balance and currency, each formatted as a long
     * id and joined with underscores.
     */
    private static String getGroupKey(DynamicObject entry) {
        return String.format("%d_%d_%d_%d_%d",
                DynamicObjectUtils.getPkValue(entry, "entryorg"),
                DynamicObjectUtils.getPkValue(entry, "feetype"),
                DynamicObjectUtils.getPkValue(entry, "channel"),
                DynamicObjectUtils.getPkValue(entry, "budgetbalance"),
                DynamicObjectUtils.getPkValue(entry, "currency")
        );
    }

    /**
     * 查询申请数据
     */
    private static List<DynamicObject> queryMarketApplyList(List<Long> applyIdList) {
        // Loads full application objects with entries so they can be modified and later saved back
        // through SaveServiceHelper.update.
        QFilter filter = new QFilter("id", "in", applyIdList);
        DynamicObject[] updateApplys = BusinessDataServiceHelper
                .load("ocmem_marketcost_apply", MARKETAPPLY_COLS, filter.toArray());
        return DynamicObjectUtils.convertDynamicObjList(updateApplys);
    }

    /**
     * 查询核销金额与报销金额不一致的申请数据
     */
    private static DataSet queryNeedToFixedApplyList() {

        DataSet mcReimburseDataSet = queryMcReimburseDataSet();
        DataSet marketApplyDataSet = queryMarketApplyDataSet();
        // Applications in status F or G are left joined to the per-entry reimbursement sums on
        // both entry id and header id.
        JoinDataSet join = marketApplyDataSet.leftJoin(mcReimburseDataSet);
        // The filter drops rows with no matching reimbursement and rows whose reimbursed sum
        // already equals the stored approved amount, so only mismatched entries remain.
        return join.on(APPLY_ENTITY_ID, "sourceentryid").on("id", "sourceid").select(
                        new String[]{APPLY_ENTITY_ID, "id", "amtapproved", "budgetyear",
                                "entryentity.balancenumber"},
                        new String[]{"sourceid", "sourceentryid", SUM_AMT_APPROVED}).finish()
                .filter(SUM_AMT_APPROVED + " <> amtapproved and sumamtapproved is not null");

    }

    /**
     * Creates an unsaved adjustment bill for one org and budget year. The bill number comes from
     * the code rule for this entity, with the org id passed as a string. Status, type, source and
     * the creator, modifier and auditor ids are fixed values, and all timestamps are set to now.
     */
    private static DynamicObject createAdjustBill(long orgId, long budgetYearId) {
        DynamicObject adjustBill =
                BusinessDataServiceHelper.newDynamicObject("ocmem_budgetadjustbill");
        String number = CodeRuleServiceHelper
                .getNumber(adjustBill.getDataEntityType().getName(), adjustBill, String.valueOf(orgId));
        adjustBill.set("billno", number);
        adjustBill.set("billstatus", "C");
        adjustBill.set("bizdate", KDDateUtils.now());
        adjustBill.set("adjusttype", "B");
        adjustBill.set("billsource", "A");
        adjustBill.set("remark", ResManager.loadKDString("系统自动生成。",
                "FixedBudgetBalanceHelper_0", "occ-ocmem-business"));
        adjustBill.set("creator", 1L);
        adjustBill.set("createtime", KDDateUtils.now());
        adjustBill.set("budgetyear", budgetYearId);
        adjustBill.set("modifier", 1L);
        adjustBill.set("modifytime", KDDateUtils.now());
        adjustBill.set("auditor", 1L);
        adjustBill.set("auditdate", KDDateUtils.now());
        adjustBill.set("org", orgId);
        return adjustBill;
    }

    /**
     * 构建预算调整单数据
     */
    private static void buildAdjustBillEntry(DynamicObjectCollection adjustBillEntrys,
                                             DynamicObject apply, DynamicObject detailInfo,
                                             Map<String, DynamicObject> insertBalanceBudgetMap, BigDecimal adjustAmount) {
        // The budget balance is looked up by the entry's balancenumber. If none is found, no
        // adjustment entry and no map entry are created for this application entry.
        String budgetNumber = DynamicObjectUtils.getString(detailInfo, "balancenumber");
        QFilter budgetFilter = new QFilter("number", "=", budgetNumber);
        DynamicObject budget = BusinessDataServiceHelper
                .loadSingle("ocdbd_budgetbalance", String.join(",", "id", "number", "availableamount"),
                        budgetFilter.toArray());
        if (budget != null) {
            long orgId = DynamicObjectUtils.getPkValue(apply, "costdept");
            long channelId = DynamicObjectUtils.getPkValue(apply, "orderchannel");
            long currencyId = DynamicObjectUtils.getPkValue(apply, "currency");
            // 需要补充的金额
            DynamicObject addEntry = adjustBillEntrys.addNew();
            DynamicObjectUtils.setDynamicObjectLPkValue(addEntry, "entryorg", orgId);
            DynamicObjectUtils.setDynamicObjectLPkValue(addEntry, "feetype",
                    DynamicObjectUtils.getPkValue(detailInfo, "rowexpensetype"));
            DynamicObject expenseType = DynamicObjectUtils.getDynamicObject(detailInfo, "rowexpensetype");
            // Channel is filled only when the expense type's control string contains ",2,";
            // otherwise it stays unset and is grouped under whatever id getPkValue returns for it.
            String control = DynamicObjectUtils.getString(expenseType, "control");
            // 需要管渠道的费用类型
            if (control.contains(",2,")) {
                DynamicObjectUtils.setDynamicObjectLPkValue(addEntry, "channel", channelId);
            }
            DynamicObjectUtils.setDynamicObjectLPkValue(addEntry, "budgetbalance",
                    DynamicObjectUtils.getPkValue(budget));
            // 调整前金额一直引用预算值
            addEntry.set("oldamount", budget.getBigDecimal("availableamount"));
            // Example: availableamount 200 and adjustAmount -10 give oldamount 200 and newamount
            // 190; both may be recomputed later by combineAdjustAmount and
            // removeLessThanZeroAdjustBill.
            addEntry.set("adjustamount", adjustAmount);
            // 调整后金额
            addEntry.set("newamount", budget.getBigDecimal("availableamount").add(adjustAmount));
            DynamicObjectUtils.setDynamicObjectLPkValue(addEntry, "currency", currencyId);
            // Same applicationId_entryId key format that buildBudgetAdjustBill and
            // updateApplyEntry use for their lookups.
            insertBalanceBudgetMap.put(DynamicObjectUtils.getPkValue(apply) + "_"
                    + DynamicObjectUtils.getPkValue(detailInfo), addEntry);
        }
    }

    private static DataSet queryMcReimburseDataSet() {
        List<String> billStatusList = new ArrayList<>(4);
        billStatusList.add("A");
        billStatusList.add("B");
        billStatusList.add("C");
        billStatusList.add("D");
        // Reimbursement bills in statuses A, B, C and D are excluded from the sums.
        QFilter reimburseFilter = new QFilter("billstatus", "not in", billStatusList);
        DataSet reimburseDataSet = QueryServiceHelper.queryDataSet(
                FixedBudgetBalanceHelper.class.getName(), "ocmem_mc_reimburse",
                String.join(",", "entrys.sourceid sourceid", "entrys.sourceentryid sourceentryid",
                        "entrys.amtapproved sumamtapproved"),
                reimburseFilter.toArray(), String.join(",", "entrys.sourceid", "entrys.sourceentryid")
        );
        // Collapses reimbursement lines to one row per source application and entry, summing their
        // approved amounts into sumamtapproved.
        GroupbyDataSet groupbyDataSet = reimburseDataSet.groupBy(new String[]{"sourceid", "sourceentryid"});
        return groupbyDataSet.sum("sumamtapproved").finish();
    }

    private static DataSet queryMarketApplyDataSet() {
        String[] billStatus = new String[]{"F", "G"};
        QFilter filter = new QFilter("billstatus", "in", billStatus);
        // Both ids are selected through concat so they come back as text under the aliases
        // applyentityid and id, which the join matches against the reimbursement source columns.
        String queryCols =
                String.join(",", "billno", "budgetyear", "entryentity", "billstatus", "concat(entryentity.id,\"\") as applyentityid",
                        "concat(id,\"\") as id", "entryentity.balancenumber", "entryentity.amount",
                        "entryentity.amtapproved amtapproved", "entryentity.amtunapproved");
        return QueryServiceHelper.queryDataSet(
                FixedBudgetBalanceHelper.class.getName(), "ocmem_marketcost_apply",
                queryCols,
                filter.toArray(), null);
    }
}
