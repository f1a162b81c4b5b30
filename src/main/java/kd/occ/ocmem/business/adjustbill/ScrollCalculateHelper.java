/*
 * Attaches roll (allocation) rates to the budget balances that an adjustment-bill entry can draw
 * on. Each public overload reads the entry's fee type, org and channel. It picks the best-matching
 * rate rules through an ordered strategy search and queries budget balances for the org and its
 * superiors, by date or by budget year. It then left-joins the balances to the rules on org
 * pattern and fee type. The joined rows are narrowed to channel-controlled balances for the
 * entry's channel plus balances with no channel, and sorted by rule number descending. The caller
 * receives an open data set and is responsible for closing it.
 */
package kd.occ.ocmem.business.adjustbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.pagemodel.OcdbdBudgetbalance;
import kd.occ.ocbase.common.pagemodel.ocmem.OcmemRollRateRule;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Stateless holder of static helpers; every method works only on its arguments and on fresh
 * queries.
 */
public class ScrollCalculateHelper {
    /**
     * The join's select keeps every one of these columns, so org pattern, fee type and control
     * must stay here for the join and the later where clauses to resolve.
     */
    private static final String BUDGET_SELECT_FIELDS = String.join(",", "id",
            "parent",
            "org",
            "channel",
            "availableamount",
            "currency",
            "feetype",
            OcdbdBudgetbalance.F_feetype_ifbudget,
            OcdbdBudgetbalance.F_feetype_control,
            OcdbdBudgetbalance.F_feetype_expensetype,
            OcdbdBudgetbalance.F_org_longnumber,
            OcdbdBudgetbalance.F_org_orgpattern);
    /**
     * Primary keys of strategy records in ocmem_rateseq; getAllRuleDataSet compares each loaded
     * key against these four to choose which family of rule queries to run.
     */
    private static final long RATE_SEQ_ITEM_APPOINT_ORG = 1472318748492065792L;
    private static final long RATE_SEQ_ITEM_ALL_ORG = 1472318814502022144L;
    private static final long RATE_SEQ_ITEMCLASS_ALL_ORG = 1472319009855801344L;
    private static final long RATE_SEQ_ITEMCLASS_APPOINT_ORG = 1472318901709867008L;

    /**
     * Date-based overload; it differs from the budget-year overload only in how the balance rows
     * are filtered.
     */
    public static DataSet scrollCalculateExpenseRate(DynamicObject adjustBillEntry, BigDecimal totalBudgetAmount, Date date) {
        long itemId = DynamicObjectUtils.getPkValue(adjustBillEntry, "feetype");
        long orgId = DynamicObjectUtils.getPkValue(adjustBillEntry, "entryorg");
        long channelId = DynamicObjectUtils.getPkValue(adjustBillEntry, "channel");

        DataSet rateRuleDataSet = getAllRuleDataSet(orgId, channelId, itemId);

        DataSet budgetBalanceData = getBudgetBalanceDataSet(orgId, channelId, date);

        // A left join keeps every balance row, so a balance with no matching rule still appears,
        // with a null roll rate and number; the allocation rate is renamed to the roll-rate field.
        DataSet resultSet = budgetBalanceData.leftJoin(rateRuleDataSet)
                .on(OcdbdBudgetbalance.F_org_orgpattern, OcmemRollRateRule.EF_entry_orgpattern)
                .on("feetype", OcmemRollRateRule.EF_entry_expensetypeid)
                .select(budgetBalanceData.getRowMeta().getFieldNames(), new String[]{
                            OcmemRollRateRule.EF_entry_allocationrate + " " + OcdbdBudgetbalance.F_feetype_rollrate,
                            "number"})
                .finish();

        // 先取渠道管控的费用，再取非渠道管控的费用
        DataSet resultCopy1 = resultSet.copy();
        // The control field is matched as a comma-wrapped list. For example, ",1,2," matches
        // '%,2,%', while ",1," and ",12," do not; such a row also has to belong to the entry's own
        // channel.
        resultCopy1 = resultCopy1.where(OcdbdBudgetbalance.F_feetype_control +
                " like '%,2,%' AND channel=" + channelId);
        DataSet resultCopy2 = resultSet.copy();
        // The complement: balances without that control value, and only those stored with no
        // channel (0).
        resultCopy2 = resultCopy2.where(OcdbdBudgetbalance.F_feetype_control + " not like '%,2,%' AND channel=0");
        // The channel-controlled rows are merged in only when some exist; otherwise the result is
        // just the no-channel rows.
        if (resultCopy1.hasNext()) {
            resultCopy2 = resultCopy1.union(resultCopy2);
        }
        // The filtered copies are independent of resultSet, so the source and the first copy can
        // be closed once the union is built.
        resultCopy1.close();
        resultSet.close();
        // Sorting on the joined rule number, highest first, fixes the order in which callers see
        // the rows.
        return resultCopy2.orderBy(new String[]{"number desc"});
    }

    /**
     * Budget-year overload; it follows the same join, split and sort steps as the date overload,
     * only the balance query differs.
     */
    public static DataSet scrollCalculateExpenseRate(DynamicObject adjustBillEntry, BigDecimal totalBudgetAmount, long budgetYearId) {
        long itemId = DynamicObjectUtils.getPkValue(adjustBillEntry, "feetype");
        long orgId = DynamicObjectUtils.getPkValue(adjustBillEntry, "entryorg");
        long channelId = DynamicObjectUtils.getPkValue(adjustBillEntry, "channel");

        DataSet rateRuleDataSet = getAllRuleDataSet(orgId, channelId, itemId);

        DataSet budgetBalanceData = getBudgetBalanceDataSet(orgId, channelId, budgetYearId);

        DataSet resultSet = budgetBalanceData.leftJoin(rateRuleDataSet)
                .on(OcdbdBudgetbalance.F_org_orgpattern, OcmemRollRateRule.EF_entry_orgpattern)
                .on("feetype", OcmemRollRateRule.EF_entry_expensetypeid)
                .select(budgetBalanceData.getRowMeta().getFieldNames(), new String[]{
                        OcmemRollRateRule.EF_entry_allocationrate + " " + OcdbdBudgetbalance.F_feetype_rollrate,
                        "number"})
                .finish();

        // 先取渠道管控的费用，再取非渠道管控的费用
        DataSet resultCopy1 = resultSet.copy();
        resultCopy1 = resultCopy1.where(OcdbdBudgetbalance.F_feetype_control +
                " like '%,2,%' AND channel=" + channelId);
        DataSet resultCopy2 = resultSet.copy();
        resultCopy2 = resultCopy2.where(OcdbdBudgetbalance.F_feetype_control + " not like '%,2,%' AND channel=0");
        if (resultCopy1.hasNext()) {
            resultCopy2 = resultCopy1.union(resultCopy2);
        }
        resultCopy1.close();
        resultSet.close();
        return resultCopy2.orderBy(new String[]{"number desc"});
    }

    /**
     * 指定费用项目+指定组织+指定渠道+指定范围内明细
     */
    private static DataSet getItemAndOrgAndChlDetailRange(long orgId,
                                                          long channelId, long itemId) {
        QFilter ruleFilter = DataSetFilter.getItemAndOrgAndChlDetailFilter(
                orgId,
                channelId, itemId);
        // Each rule helper here and below has the same shape: it builds a filter in DataSetFilter
        // and runs the shared roll-rate query, so every one returns the same columns.
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目+全部组织+指定渠道+指定范围内明细
     */
    private static DataSet getItemAndAllOrgAndChlDetailRange(long channelId,
                                                             long itemId) {
        QFilter ruleFilter = DataSetFilter.getItemAndAllOrgAndChlDetailFilter(
                channelId, itemId);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目+全部组织+指定渠道+指定范围内
     */
    private static DataSet getItemAndAllOrgAndChlRange(long channelId,
                                                       long itemId) {
        QFilter ruleFilter = DataSetFilter.getItemAndAllOrgAndChlRangeFilter(
                channelId, itemId);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目+全部组织+全部渠道+指定范围内
     */
    private static DataSet getItemAndAllOrgAndAllChlRange(long itemId) {
        QFilter ruleFilter = DataSetFilter
                .getItemAndAllOrgAndAllChlRangeFilter(itemId);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目+指定组织+全部渠道+指定范围内
     */
    private static DataSet getItemAndOrgAndAllChlRange(long orgId, long itemId) {
        QFilter ruleFilter = DataSetFilter.getItemAndOrgAndAllChlRangeFilter(
                orgId, itemId);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目+指定组织+指定渠道+指定范围内
     */
    private static DataSet getItemAndOrgAndChlRange(long orgId, long channelId,
                                                    long itemId) {
        QFilter ruleFilter = DataSetFilter.getItemAndOrgAndChlRangeFilter(
                orgId, channelId, itemId);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 按策略优先级获取当前条件最优的分摊率
     */
    private static DataSet getAllRuleDataSet(long orgId, long channelId,
                                             long itemId) {

        // Enabled strategies arrive in rateseq order, and the loop tries them in that order, so
        // the first strategy that yields rules wins.
        LinkedHashMap<Long, DynamicObject> ruleSeqMap = queryRuleSeqInfoMap();
        DataSet dataSetResult1 = null;
        DataSet dataSetResult2 = null;
        DataSet dataSetResult3 = null;
        // Resolved once before the loop, because both class-based strategies reuse the same list.
        List<Long> itemClassIds = DataSetHepler.getItemClassIdList(itemId);

        for (Map.Entry<Long, DynamicObject> entry : ruleSeqMap.entrySet()) {
            // Reset on every pass so the null checks below see only the current strategy's sets,
            // not ones already closed in an earlier pass.
            dataSetResult1 = null;
            dataSetResult2 = null;
            dataSetResult3 = null;
            // 指定费用项目类型+全部组织
            if (RATE_SEQ_ITEMCLASS_ALL_ORG == entry.getKey()) {
                dataSetResult1 = getItemClassAndAllOrgAndAllChlRange(itemClassIds);
                dataSetResult2 = getItemClassAndAllOrgAndChlRange(channelId, itemClassIds);
                dataSetResult3 = getItemClassAndAllOrgAndChlDetailRange(channelId, itemClassIds);
            } else if (RATE_SEQ_ITEMCLASS_APPOINT_ORG == entry.getKey()) {
                // 指定费用项目类型+指定组织
                dataSetResult1 = getItemClassAndOrgAndAllChlRange(orgId, itemClassIds);
                dataSetResult2 = getItemClassAndOrgAndChlRange(orgId, channelId, itemClassIds);
                dataSetResult3 = getItemClassAndOrgAndChlDetailRange(orgId, channelId, itemClassIds);
            } else if (RATE_SEQ_ITEM_APPOINT_ORG == entry.getKey()) {
                dataSetResult1 = getItemAndOrgAndAllChlRange(orgId, itemId);
                dataSetResult2 = getItemAndOrgAndChlRange(orgId, channelId, itemId);
                dataSetResult3 = getItemAndOrgAndChlDetailRange(orgId, channelId, itemId);
            } else if (RATE_SEQ_ITEM_ALL_ORG == entry.getKey()) {
                dataSetResult1 = getItemAndAllOrgAndAllChlRange(itemId);
                dataSetResult2 = getItemAndAllOrgAndChlRange(channelId, itemId);
                dataSetResult3 = getItemAndAllOrgAndChlDetailRange(channelId, itemId);
            }
            // A branch sets all three result sets or none, and those not returned are closed.
            if (dataSetResult3 != null && dataSetResult3.hasNext()) {
                dataSetResult2.close();
                dataSetResult1.close();
                return dataSetResult3;
            }
            if (dataSetResult2 != null && dataSetResult2.hasNext()) {
                dataSetResult3.close();
                dataSetResult1.close();
                return dataSetResult2;
            }
            if (dataSetResult1 != null && dataSetResult1.hasNext()) {
                dataSetResult3.close();
                dataSetResult2.close();
                return dataSetResult1;
            }
            // No level of this strategy had rules, so all three sets are closed before the next
            // strategy is tried.
            if (dataSetResult1 != null) {
                dataSetResult3.close();
                dataSetResult2.close();
                dataSetResult1.close();
            }
        }
        // Reached when no enabled strategy yields rules. The constant-false comparison returns an
        // empty rule set with the usual columns rather than null, so the caller's left join still
        // runs and leaves the rates null.
        return DataSetHepler.getQueryRollRateDataSet(new QFilter("1", "!=", 1));
    }

    // 查询已启用的分摊率策略顺序
    private static LinkedHashMap<Long, DynamicObject> queryRuleSeqInfoMap() {
        // Only these four strategy records are considered; any others in ocmem_rateseq are
        // ignored.
        List<Long> ids = new ArrayList<>(4);
        ids.add(RATE_SEQ_ITEMCLASS_ALL_ORG);
        ids.add(RATE_SEQ_ITEMCLASS_APPOINT_ORG);
        ids.add(RATE_SEQ_ITEM_APPOINT_ORG);
        ids.add(RATE_SEQ_ITEM_ALL_ORG);
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("enable", "=", "1");
        // Sorting by rateseq here is what sets the priority order of the strategy search.
        DynamicObject[] resultList = BusinessDataServiceHelper.load("ocmem_rateseq",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,rateseq,issyspreset", filter.toArray(), "rateseq");
        // Insertion order keeps the rateseq sort. Because of the id filter, every key matches one
        // of the four branches in getAllRuleDataSet.
        LinkedHashMap<Long, DynamicObject> resultMap = new LinkedHashMap<>(4);
        for (DynamicObject result : resultList) {
            resultMap.put(DynamicObjectUtils.getPkValue(result), result);
        }
        return resultMap;
    }

    /**
     * 指定费用项目类型+指定组织+指定渠道+指定范围内明细
     */
    private static DataSet getItemClassAndOrgAndChlDetailRange(long orgId,
                                                               long channelId,
                                                               List<Long> itemClassIds) {
        QFilter ruleFilter = DataSetFilter
                .getItemClassAndOrgAndChlDetailFilter(orgId, channelId,
                        itemClassIds);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目类型+全部组织+指定渠道+指定范围内明细
     */
    private static DataSet getItemClassAndAllOrgAndChlDetailRange(
            long channelId,
            List<Long> itemClassIds) {
        QFilter ruleFilter = DataSetFilter
                .getItemClassAndAllOrgAndChlDetailFilter(channelId,
                        itemClassIds);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目类型+全部组织+指定渠道+指定范围内
     */
    private static DataSet getItemClassAndAllOrgAndChlRange(long channelId,
                                                            List<Long> itemClassIds) {
        QFilter ruleFilter = DataSetFilter
                .getItemClassAndAllOrgAndChlRangeFilter(channelId,
                        itemClassIds);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目类型+全部组织+全部渠道+指定范围内
     */
    private static DataSet getItemClassAndAllOrgAndAllChlRange(
            List<Long> itemClassIds) {
        QFilter ruleFilter = DataSetFilter
                .getItemClassAndAllOrgAndAllChlRangeFilter(itemClassIds);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目类型+指定组织+全部渠道+指定范围内
     */
    private static DataSet getItemClassAndOrgAndAllChlRange(long orgId,
                                                            List<Long> itemClassIds) {
        QFilter ruleFilter = DataSetFilter
                .getItemClassAndOrgAndAllChlRangeFilter(orgId, itemClassIds);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    /**
     * 指定费用项目类型+指定组织+指定渠道+指定范围内
     */
    private static DataSet getItemClassAndOrgAndChlRange(long orgId,
                                                         long channelId,
                                                         List<Long> itemClassIds) {
        QFilter ruleFilter = DataSetFilter.getItemClassAndOrgAndChlRangeFilter(
                orgId, channelId, itemClassIds);
        return DataSetHepler.getQueryRollRateDataSet(ruleFilter);
    }

    private static DataSet getBudgetBalanceDataSet(long orgId, long channelId, Date date) {
        // The superior org ids are extended with the entry org itself, so balances held on the org
        // or on any level above it are selected.
        List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
        orgParentIdList.add(orgId);
        // The date-specific conditions come from DataSetFilter; the rest of the query is the same
        // as in the budget-year variant.
        QFilter qFilter = DataSetFilter.buildBudgetBalanceFilter(orgParentIdList, channelId, date);
        return QueryServiceHelper.queryDataSet(ScrollCalculateHelper.class.getName(), "ocdbd_budgetbalance",
                BUDGET_SELECT_FIELDS, qFilter.toArray(), null);
    }

    private static DataSet getBudgetBalanceDataSet(long orgId, long channelId, long budgetYearId) {
        // Same org expansion as the date variant, so both overloads search the same org levels.
        List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
        orgParentIdList.add(orgId);
        QFilter qFilter = buildBudgetBalanceFilter(orgParentIdList, channelId, budgetYearId);
        return QueryServiceHelper.queryDataSet(ScrollCalculateHelper.class.getName(), "ocdbd_budgetbalance",
                BUDGET_SELECT_FIELDS, qFilter.toArray(), null);
    }

    /**
     * Builds the balance filter for the budget-year overload. Every condition is ANDed, so a
     * balance must pass all of them.
     */
    private static QFilter buildBudgetBalanceFilter(List<Long> orgIdList, long channelId, long budgetYearId) {
        // 构建预算余额查询条件（渠道为空或为指定渠道）
        List<Long> channelIdList = new ArrayList<>(2);
        // Both channel 0 and the entry's channel are allowed here, and the where clauses in the
        // caller separate them. If channelId is 0, the list is simply {0, 0}.
        channelIdList.add(0L);
        channelIdList.add(channelId);

        // Only fee types flagged for budgeting, with expense type B or C, status C and enabled,
        // contribute balances.
        QFilter qFilter = new QFilter(OcdbdBudgetbalance.F_feetype_ifbudget, "=", "1");
        qFilter = qFilter.and(new QFilter(OcdbdBudgetbalance.F_feetype_expensetype, "in", new String[]{"B", "C"}));
        qFilter = qFilter.and(new QFilter(OcdbdBudgetbalance.F_feetype_status, "=", "C"));
        qFilter = qFilter.and(new QFilter(OcdbdBudgetbalance.F_feetype_enable, "=", "1"));
        qFilter = qFilter.and(new QFilter("channel", "in", channelIdList));
        qFilter = qFilter.and(new QFilter("org", "in", orgIdList));
        // The org view id and currency are fixed values, so balances in other views or currencies
        // never match.
        qFilter = qFilter.and(new QFilter(OcdbdBudgetbalance.F_org_viewid, "=", 1));
        // The budget year replaces the date condition used by the other overload.
        qFilter = qFilter.and(new QFilter("budgetyear", "=", budgetYearId));
        qFilter = qFilter.and(new QFilter("currency", "=", 1L));
        qFilter = qFilter.and(new QFilter("enable", "=", "1"));
        return qFilter;
    }

}
