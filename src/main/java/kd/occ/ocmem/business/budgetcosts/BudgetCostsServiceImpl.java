/*
 * Keeps a tree of budget balance rows (entity ocdbd_budgetbalance) and records every change to
 * them. It can create new balances, with a check that no balance exists for the same dimensions,
 * and it can adjust, occupy or release the available amount of existing ones. Each change also
 * rolls up through the parent chain to the ancestor balances. Every public write method takes one
 * distributed lock, validates its input, and does all arithmetic on entities loaded into a map in
 * memory. It then saves the changed entities and inserts the matching BudgetRecord rows through
 * BudgetRecordHelper in one batch. The query methods look up balances by organization, channel,
 * currency, fee type and budget year.
 */
package kd.occ.ocmem.business.budgetcosts;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.entity.BudgetCosts;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocmem.common.enums.UpdateOperationEnum;
import kd.occ.ocmem.common.vo.BudgetRecord;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 预算余额分配接口管理类
 *
 */
public class BudgetCostsServiceImpl {
    /**
     * Longest wait passed to tryLock: 1000 * 60 * 3 = 180000 ms, which is three minutes.
     */
    private static final long DLOCK_TIME = 1000 * 60 * 3L;

    private static Log logger = LogFactory.getLog(BudgetCostsServiceImpl.class);

    /**
     * A single fixed key, so the write methods that take the lock run one at a time across the
     * cluster, whatever balances they touch.
     */
    private static String DLOCK_KEY ="kd.occ.ocmem.business.budgetcosts.BudgetCostsServiceImpl";

    /**
     * 按照预算余额的实体进行分配
     *
     * @param budgetCostsList 入参
     */
    public static void distributeBudgetCostList(List<BudgetCosts> budgetCostsList) {
        // An empty or null list returns before any lock is taken. The adjust, release and occupy
        // methods have no such guard; for them an empty list reaches checkBudgetCostInfoList and
        // throws.
        if (CollectionUtils.isEmpty(budgetCostsList)) {
            return;
        }
        DLock dLock = null;
        try {
            dLock = createDLock();
            // If the lock cannot be had within DLOCK_TIME, the call throws before it reads or
            // writes any balance.
            if (!dLock.tryLock(DLOCK_TIME)) {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败","BudgetCostsServiceImpl_0",
                        "occ-ocmem-business"));
            }
            // Must run before the insert: it throws, listing every clash, when a balance already
            // exists for any parameter's dimension key, so a distribution never creates a
            // duplicate.
            checkBudgetCostExist(budgetCostsList);
            // Saves one new balance per parameter and writes the ids it gets back onto the
            // parameters and their records, using the DISTRIBUTION operation code.
            batchInsertBudgetCostsList(budgetCostsList, UpdateOperationEnum.DISTRIBUTION);

        } catch (Exception e) {
            // Rethrows unchanged, so callers see the original exception; the finally block still
            // releases the lock.
            throw e;
        } finally {
            // The finally block runs on every exit path, so a validation or save error does not
            // leave the key locked for other callers.
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    /**
     * 调整预算可用余额
     *
     * @param budgetCostsList
     */
    public static void adjustBudgetCostList(List<BudgetCosts> budgetCostsList) {
        // Adds each parameter's available amount to its balance and to every ancestor. A negative
        // amount lowers them, and the call fails if any result would drop below zero. The used
        // amount is not changed.
        DLock dLock = null;
        try {
            dLock = createDLock();
            if (!dLock.tryLock(DLOCK_TIME)) {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败","BudgetCostsServiceImpl_0",
                        "occ-ocmem-business"));
            }
            // Validation happens after the lock is taken, so bad input still goes through the
            // finally unlock.
            checkBudgetCostInfoList(budgetCostsList);

            batchAdjustBudgetCost(budgetCostsList, UpdateOperationEnum.ADJUST);
        } catch (Exception e) {
            // Logs only the message before rethrowing; the exception itself goes to the caller.
            logger.info(MessageFormat.format("预算余额调整接口调用失败，原因是：{0}", e.getMessage()));
            throw e;
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    /**
     * 释放预算可用余额
     *
     * @param budgetCostsList
     */
    public static void releaseBudgetCostList(List<BudgetCosts> budgetCostsList) {
        DLock dLock = null;
        try {
            dLock = createDLock();
            if (!dLock.tryLock(DLOCK_TIME)) {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败","BudgetCostsServiceImpl_0",
                        "occ-ocmem-business"));
            }

            checkBudgetCostInfoList(budgetCostsList);

            // RELEASE adds the amount back to availableamount and subtracts it from usedamount on
            // the balance and each ancestor.
            batchAdjustBudgetCost(budgetCostsList, UpdateOperationEnum.RELEASE);
        } catch (Exception e) {
            logger.info("预算余额释放接口调用失败，原因是：" + e);
            throw e;
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    /**
     * 占用预算可用余额
     *
     * @param budgetCostsList
     */
    public static void occupyBudgetCostsList(List<BudgetCosts> budgetCostsList) {
        DLock dLock = null;
        try {
            dLock = createDLock();
            if (!dLock.tryLock(DLOCK_TIME)) {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败","BudgetCostsServiceImpl_0",
                        "occ-ocmem-business"));
            }

            checkBudgetCostInfoList(budgetCostsList);
            // OCCUPY subtracts the amount from availableamount and adds it to usedamount. For
            // example, available 100 and used 0 with an amount of 30 become 70 and 30. An amount
            // larger than what is available fails with the insufficient-balance message.
            batchAdjustBudgetCost(budgetCostsList, UpdateOperationEnum.OCCUPY);
        } catch (Exception e) {
            logger.info("预算金额释放调用失败，原因是" + e);
            throw e;
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    /**
     * 批量调整预算可用余额
     *
     * @param budgetCostsList
     */
    private static void batchAdjustBudgetCost(List<BudgetCosts> budgetCostsList, UpdateOperationEnum updateOperationEnum) {

        // 获取本次参与调整的所有上层预算余额信息
        Map<Long, DynamicObject> budgetCostMap = getParentBudgetCostMap(budgetCostsList);

        // Each parameter adds one record for its own balance and one more for each ancestor it
        // reaches, so this size is only a starting capacity.
        List<BudgetRecord> budgetRecordList = new ArrayList<>(budgetCostMap.size());
        // Grouping by toString() changes only the order in which parameters are applied; every
        // parameter in every group is still processed one by one.
        Map<String, List<BudgetCosts>> paramMap = budgetCostsList.stream().collect(Collectors.groupingBy(BudgetCosts::toString));
        for (Map.Entry<String, List<BudgetCosts>> param : paramMap.entrySet()) {
            for (BudgetCosts budgetCosts : param.getValue()) {
                // Each parameter starts at its own balance id and climbs the parent chain. All
                // parameters update the same entity objects in the map, so two parameters under
                // one ancestor are applied to it one after the other.
                updateBudgetCostInfo(budgetCosts.getId(), budgetCostMap, budgetCosts, budgetRecordList, null, updateOperationEnum);
            }
        }

        // Holds every entity getParentBudgetCostMap loaded, whether or not the loop changed it, so
        // all of them are written back.
        List<DynamicObject> updateList = new ArrayList<>(budgetCostMap.values());
        if (CollectionUtils.isNotEmpty(updateList)) {
            // Records are inserted before the balances are updated. Both happen only when at least
            // one balance was loaded.
            BudgetRecordHelper.batchInsertRecordList(budgetRecordList, updateOperationEnum);
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }
    }

    /**
     * Loads the parameters' own balances first; that step throws if any parameter has no matching
     * enabled balance. It then loads every balance whose number appears in one of their longnumber
     * paths. For example, a longnumber of A.B.C loads the rows numbered A, B and C, so
     * updateBudgetCostInfo can find each ancestor by id. The result is keyed by id.
     */
    private static Map<Long, DynamicObject> getParentBudgetCostMap(List<BudgetCosts> paramList) {
        // 获取本次参与调整的预算余额信息
        List<DynamicObject> budgetCostInfoList = getBudgetBalanceDataEntities(paramList);

        // 获取上层预算编码
        List<String> numberList = new ArrayList<>(budgetCostInfoList.size());
        for (DynamicObject budgetCost : budgetCostInfoList) {
            // split takes a regular expression, so the dot is escaped to split on a literal dot.
            numberList.addAll(Arrays.asList(budgetCost.getString("longnumber").split("\\.")));
        }

        // This filter uses only number, with no enable or dimension condition, so any row whose
        // number appears in a path is loaded.
        QFilter parentFilter = new QFilter("number", "in", numberList);
        DynamicObject[] parentList = BusinessDataServiceHelper.load("ocdbd_budgetbalance",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,org,feetype,channel,currency,amount,availableamount,usedamount,sourcebill,year,yearestimateamt,writeoffamt,budgetyear",
                parentFilter.toArray());
        // Keyed by id because updateBudgetCostInfo walks the tree through parent ids.
        Map<Long, DynamicObject> budgetCostMap = new HashMap<>(parentList.length);
        for (DynamicObject bg : parentList) {
            budgetCostMap.put(bg.getLong("id"), bg);
        }
        return budgetCostMap;
    }

    /**
     * 一次性加载所有参与调整的预算数据，然后分层次的进行汇总，最终在内存中计算好，最终一次性更新到数据库
     *
     * @param budgetCostId
     * @param budgetCostMap
     * @param param
     * @param recordList
     * @param lowerBudgetNumber
     */
    private static void updateBudgetCostInfo(long budgetCostId, Map<Long, DynamicObject> budgetCostMap, BudgetCosts param,
                                             List<BudgetRecord> recordList, String lowerBudgetNumber, UpdateOperationEnum updateOperation) {
        // Ends the walk up the tree: the recursion stops at the first id that is not in the map,
        // such as the id of a missing parent.
        DynamicObject upperBudgetCost = budgetCostMap.get(budgetCostId);
        if (upperBudgetCost == null) return;

        // Only OCCUPY lowers availableamount. ADJUST, RELEASE and supplement add the signed amount
        // as given.
        BigDecimal updateAmount = UpdateOperationEnum.OCCUPY == updateOperation ? param.getAvailableAmount().negate() : param.getAvailableAmount();
        BigDecimal beforeAmount = upperBudgetCost.getBigDecimal("availableamount");
        BigDecimal afterAmount = beforeAmount.add(updateAmount);

        // The check runs before anything is set, so a level that would go negative throws without
        // being changed. Levels already updated in memory stay changed, but nothing is saved
        // because the exception stops the batch first.
        if (BigDecimal.ZERO.compareTo(afterAmount) > 0) {
            throw new KDBizException(buildAfterAmountError(lowerBudgetNumber, upperBudgetCost));
        }

        // usedamount moves opposite to availableamount for OCCUPY and RELEASE. For example,
        // release 20 on used 50 gives 30.
        if (UpdateOperationEnum.OCCUPY == updateOperation || UpdateOperationEnum.RELEASE == updateOperation) {
            BigDecimal updateOccupyAmount = UpdateOperationEnum.RELEASE == updateOperation ? param.getAvailableAmount().negate() : param.getAvailableAmount();
            upperBudgetCost.set("usedamount", upperBudgetCost.getBigDecimal("usedamount").add(updateOccupyAmount));
        }

        // The new value stays on the shared entity, so the next parameter that reaches this
        // balance starts from it.
        upperBudgetCost.set("availableamount", afterAmount);
        upperBudgetCost.set("modifytime", TimeServiceHelper.now());

        // 记录分配记录
        BudgetRecord budgetRecord = buildBudgetRecord(upperBudgetCost, beforeAmount, updateAmount, afterAmount, param, updateOperation);
        recordList.add(budgetRecord);
        // Puts the same entity back under the same id. The entity was changed in place, so the map
        // already held it.
        budgetCostMap.put(budgetCostId, upperBudgetCost);

        // The parent id read here becomes the next key; when there is no parent, the lookup at the
        // top of the next call finds nothing and the walk stops.
        long parentId = DynamicObjectUtils.getPkValue(upperBudgetCost.getDynamicObject("parent"));
        // Set only on the first level, so on every ancestor the error names the balance the walk
        // started from, next to that ancestor's number.
        if (StringUtils.isEmpty(lowerBudgetNumber)) {
            lowerBudgetNumber = upperBudgetCost.getString("number");
        }
        // Recurses once per level of the tree, with the same signed amount applied at each level.
        updateBudgetCostInfo(parentId, budgetCostMap, param, recordList, lowerBudgetNumber, updateOperation);
    }

    /**
     * Copies the dimension ids from the balance entity itself, not from the parameter, so ancestor
     * records carry the ancestor's own dimensions. Only the source bill fields come from the
     * parameter.
     */
    private static BudgetRecord buildBudgetRecord(DynamicObject budgetCost, BigDecimal beforeAmount, BigDecimal updateAmount,
                                                  BigDecimal afterAmount, BudgetCosts budgetCosts, UpdateOperationEnum updateOperationEnum) {
        BudgetRecord budgetRecord = new BudgetRecord();
        // The record points at the balance it describes, which for ancestors is not the one the
        // parameter named.
        budgetRecord.setBudgetBalanceId(DynamicObjectUtils.getPkValue(budgetCost));
        budgetRecord.setBeforeAmount(beforeAmount);
        budgetRecord.setUpdateAmount(updateAmount);
        budgetRecord.setAfterAmount(afterAmount);
        budgetRecord.setSourceBill(budgetCosts.getSourceBill());
        budgetRecord.setSourceBillNo(budgetCosts.getSourceBillNo());
        budgetRecord.setOperation(updateOperationEnum.getValue());
        budgetRecord.setOrgId(DynamicObjectUtils.getPkValue(budgetCost, "org"));

        budgetRecord.setFeeTypeId(DynamicObjectUtils.getPkValue(budgetCost, "feetype"));
        budgetRecord.setChannelId(DynamicObjectUtils.getPkValue(budgetCost, "channel"));
        // 分配日期为预算年份的1月1日00:00:00
        budgetRecord.setDateTime(getFirstDayOfYear(budgetCost.getDate("year")));
        budgetRecord.setCurrencyId(DynamicObjectUtils.getPkValue(budgetCost, "currency"));
        budgetRecord.setBudgetYearId(DynamicObjectUtils.getPkValue(budgetCost, "budgetyear"));
        return budgetRecord;
    }

    /**
     * 根据入参获取对应的预算信息
     *
     * @param budgetCostsList
     * @return
     */
    private static List<DynamicObject> getBudgetBalanceDataEntities(List<BudgetCosts> budgetCostsList) {
        // 从查询的所有预算中获取对应的所有预算实体信息
        Map<String, DynamicObject> budgetCostMap = getBudgetCostInfoMap(budgetCostsList);
        // The list has one entry per parameter in input order; two parameters with the same key
        // give the same entity twice.
        List<DynamicObject> budgetCostInfoList = new ArrayList<>(budgetCostMap.size());
        for (BudgetCosts param : budgetCostsList) {
            DynamicObject budgetCostsInfo = budgetCostMap.get(param.toString());
            // A parameter is found only when its toString() equals the key getGroupKey built for a
            // loaded row. If any parameter has no match, the whole call fails with a message
            // listing its dimensions.
            if (budgetCostsInfo == null) {
                throw new KDBizException(getCheckErrorMessage(param));
            }
            budgetCostInfoList.add(budgetCostsInfo);
        }
        return budgetCostInfoList;
    }

    /**
     * 获取所有预算余额信息
     *
     * @return Map Key：根据组织、渠道、币别、费用类型、年份生成的标识
     */
    private static Map<String, DynamicObject> getBudgetCostInfoMap(List<BudgetCosts> paramList) {
        List<Long> ids;
        if (CollectionUtils.isEmpty(paramList)) {
            ids = new ArrayList<>(0);
        } else {
            ids = paramList.stream().map(BudgetCosts::getId).collect(Collectors.toList());
        }
        // An empty parameter list gives an empty id list. Then no row can match, and the check
        // below throws.
        QFilter filter = new QFilter("id", "in", ids);
        // Disabled balances are left out, so a parameter that points at one fails as not found.
        filter = filter.and("enable", "=", "1");
        DynamicObject[] queryBudgetCostList = BusinessDataServiceHelper.load("ocdbd_budgetbalance",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,org,feetype,channel,currency,amount,availableamount,usedamount,sourcebill,year,yearestimateamt,writeoffamt,budgetyear",
                filter.toArray());
        // Fails only when none of the requested ids resolve. A partial miss is caught per
        // parameter in getBudgetBalanceDataEntities.
        if (queryBudgetCostList == null || queryBudgetCostList.length == 0) {
            throw new KDBizException(ResManager.loadKDString("调整的预算余额账户数据均不存在，或已被禁用，或已被删除。","BudgetCostsServiceImpl_1",
                    "occ-ocmem-business"));
        }
        Map<String, DynamicObject> budgetCostMap = new HashMap<>(queryBudgetCostList.length);
        for (DynamicObject bg : queryBudgetCostList) {
            // Rows with the same five-part key overwrite each other here; the last row loaded
            // wins.
            budgetCostMap.put(getGroupKey(bg), bg);
        }
        return budgetCostMap;
    }

    /**
     * 构建预算余额不足的错误信息
     *
     * @param budgetNumber
     * @param budgetBalance
     * @return
     */
    private static String buildAfterAmountError(String budgetNumber, DynamicObject budgetBalance) {
        // An empty number means the check failed on the balance the walk started from, so the
        // message names only that balance. Otherwise it names the starting balance and the
        // ancestor that would go negative.
        if (StringUtils.isEmpty(budgetNumber)) {
            return String.format(ResManager.loadKDString("预算编码%1$s预算余额不足，请调整后再提交单据。","BudgetCostsServiceImpl_2",
                    "occ-ocmem-business"), budgetBalance.getString("number"));
        }
        return String.format(ResManager.loadKDString("预算编码%1$s的上级预算编码%2$s预算余额不足，请调整后再提交单据。",
                "BudgetCostsServiceImpl_3", "occ-ocmem-business"),
                budgetNumber, budgetBalance.getString("number"));
    }

    /**
     * Organization and year are always written. Channel, currency and fee type are added only when
     * their referenced name is not empty. Each part ends with a full-width comma, so callers can
     * append a closing sentence straight after.
     */
    private static StringBuilder buildErrorMsg(DynamicObject budgetBalance) {
        StringBuilder error = new StringBuilder();
        // 组织、年份、渠道、币别、费用类型
        error.append(String.format(ResManager.loadKDString("组织[%1$s]","BudgetCostsServiceImpl_31","occ-ocmem-business"),DynamicObjectUtils.getString(budgetBalance.getDynamicObject
                ("org"), "name"))).append("，");
        error.append(String.format(ResManager.loadKDString("年份[%1$s]","BudgetCostsServiceImpl_32","occ-ocmem-business"),DynamicObjectUtils.getString(budgetBalance.getDynamicObject
                ("budgetyear"), "name"))).append("，");
        // The same local variable is reused for each optional dimension name in turn.
        String errorMsg = DynamicObjectUtils.getString(budgetBalance.getDynamicObject("channel"), "name");
        if (StringUtils.isNotEmpty(errorMsg)) {
            error.append(String.format(ResManager.loadKDString("渠道[%1$s]","BudgetCostsServiceImpl_27","occ-ocmem-business"),errorMsg)).append("，");
        }
        errorMsg = DynamicObjectUtils.getString(budgetBalance.getDynamicObject("currency"), "name");
        if (StringUtils.isNotEmpty(errorMsg)) {
            error.append(String.format(ResManager.loadKDString("币别[%1$s]","BudgetCostsServiceImpl_30","occ-ocmem-business"),errorMsg)).append("，");
        }
        errorMsg = DynamicObjectUtils.getString(budgetBalance.getDynamicObject("feetype"), "name");

        if (StringUtils.isNotEmpty(errorMsg)) {
            error.append(String.format(ResManager.loadKDString("费用类型[%1$s]","BudgetCostsServiceImpl_28","occ-ocmem-business"),errorMsg)).append("，");
        }

        return error;
    }


    /**
     * 构建预算余额信息不存在的错误信息
     *
     * @param budgetCosts
     * @return
     */
    private static String getCheckErrorMessage(BudgetCosts budgetCosts) {
        // Builds an unsaved entity from the parameter's ids, only to read the names of what they
        // point to for the message.
        DynamicObject budgetBalance = buildBudgetBalance(budgetCosts);
        List<DynamicObject> dataEntitys = new ArrayList<>(1);
        dataEntitys.add(budgetBalance);
        // Fills in the referenced objects on the unsaved entity, so buildErrorMsg can read names
        // instead of bare ids.
        BusinessDataServiceHelper.loadRefence(dataEntitys.toArray(), budgetBalance.getDataEntityType());
        StringBuilder error = buildErrorMsg(budgetBalance);
        error.append(ResManager.loadKDString("对应的预算余额信息不存在，或已被禁用，或已被删除。","BudgetCostsServiceImpl_9","occ-ocmem-business"));
        return error.toString();
    }


    /**
     * Key for an entity whose references are loaded: org, channel, currency, feetype and
     * budgetyear primary keys joined by underscores. For example, ids 11, 22, 33, 44 and 55 give
     * "11_22_33_44_55". The lookups compare this key with a parameter's toString().
     */
    private static String getGroupKey(DynamicObject budgetCost) {
        StringBuilder key = new StringBuilder();
        key.append(DynamicObjectUtils.getPkValue(budgetCost, "org")).append('_');
        key.append(DynamicObjectUtils.getPkValue(budgetCost, "channel")).append('_');
        key.append(DynamicObjectUtils.getPkValue(budgetCost, "currency")).append('_');
        key.append(DynamicObjectUtils.getPkValue(budgetCost, "feetype")).append('_');
        key.append(DynamicObjectUtils.getPkValue(budgetCost, "budgetyear"));
        return key.toString();
    }

    /**
     * Same layout as getGroupKey, but it reads the raw _id long fields. It is used on the entities
     * just built by buildSaveBudgetCost, whose references were set only by primary key.
     */
    private static String getGroupIdKey(DynamicObject budgetCost) {
        StringBuilder key = new StringBuilder();
        key.append(budgetCost.getLong("org_id")).append('_');
        key.append(budgetCost.getLong("channel_id")).append('_');
        key.append(budgetCost.getLong("currency_id")).append('_');
        key.append(budgetCost.getLong("feetype_id")).append('_');
        key.append(budgetCost.getLong("budgetyear_id"));
        return key.toString();
    }

    /**
     * Every call creates a new lock object on the same DLOCK_KEY.
     */
    private static DLock createDLock() {
        return DLock.create(DLOCK_KEY, ResManager.loadKDString("全渠道云预算费用分布式锁","BudgetCostsServiceImpl_10",
                "occ-ocmem-business"));
    }

    /**
     * 按照预算余额的实体生成的数据进行分配
     *
     * @param paramList 入参
     * @param updateOperationEnum 操作类型
     */
    private static List<BudgetCosts> batchInsertBudgetCostsList(List<BudgetCosts> paramList, UpdateOperationEnum updateOperationEnum) {
        // Returns a new empty list for empty input, so no save and no record insert run.
        if (CollectionUtils.isEmpty(paramList)) {
            return new ArrayList<>(0);
        }

        // 组装要保存的预算信息
        List<DynamicObject> saveBudgetCostList = new ArrayList<>(paramList.size());
        // 组装预算分配记录的保存信息
        List<BudgetRecord> budgetRecordList = new ArrayList<>(paramList.size());
        // Builds the entity before the record for each parameter. buildSaveBudgetCost resets the
        // parameter's date to the first day of the year, so the record built next sees that date.
        for (BudgetCosts budgetCosts : paramList) {
            // 预算信息的保存实体信息
            DynamicObject newBudgetCost = buildSaveBudgetCost(budgetCosts);
            saveBudgetCostList.add(newBudgetCost);
            // 组装预算分配记录的保存信息
            budgetRecordList.add(buildBudgetRecordForNew(budgetCosts));
        }

        if (CollectionUtils.isNotEmpty(saveBudgetCostList)) {
            // 保存预算信息
            OperationResult operationResult = SaveServiceHelper.saveOperate("ocdbd_budgetbalance", saveBudgetCostList.toArray(new DynamicObject[saveBudgetCostList.size()]),
                    OperateOption.create());

            // On failure, every error message from the save result is joined with commas and
            // thrown in one exception, and no records are inserted.
            if (!operationResult.isSuccess()) {
                StringBuilder sb = new StringBuilder(300);
                List<OperateErrorInfo> operateErrorInfoList = operationResult.getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : operateErrorInfoList) {
                    sb.append(operateErrorInfo.getMessage()).append(',');
                }

                throw new KDBizException(String.format(ResManager.loadKDString("预算余额分配保存失败，原因是%1$s","BudgetCostsServiceImpl_11",
                        "occ-ocmem-business"), sb.toString()));
            }
            // Must run after the save, because the new primary keys exist only then. It copies
            // them onto the parameters and records before the records are inserted.
            updateBudgetBalanceParamAndRecordList(saveBudgetCostList, paramList, budgetRecordList);
            BudgetRecordHelper.batchInsertRecordList(budgetRecordList, updateOperationEnum);
        }
        // The same list is returned; its elements now carry the new ids.
        return paramList;
    }

    /**
     * 更新预算余额信息和预算分配分布记录的主键值
     *
     * @param budgetCostList 保存的预算余额信息
     * @param paramList      预算余额入参信息
     * @param recordParamList 需要保存的预算分配记录信息
     */
    private static void updateBudgetBalanceParamAndRecordList(List<DynamicObject> budgetCostList, List<BudgetCosts> paramList, List<BudgetRecord> recordParamList) {
        // Keyed by getGroupIdKey. When two saved entities share a key, the merge function keeps
        // the first.
        Map<String, DynamicObject> budgetCostMap = budgetCostList.stream().collect(Collectors.toMap(b -> getGroupIdKey(b), v -> v, (r1, r2) -> r1));
        for (BudgetCosts budgetCosts : paramList) {
            // Only parameters whose toString() matches a saved entity's key get an id; the others
            // keep the id they had.
            DynamicObject saveEntity = budgetCostMap.get(budgetCosts.toString());
            if (saveEntity != null) {
                budgetCosts.setId(DynamicObjectUtils.getPkValue(saveEntity));
            }
        }

        // Records are matched by their own toString(), separately from the parameters.
        for (BudgetRecord budgetRecord : recordParamList) {
            DynamicObject saveEntity = budgetCostMap.get(budgetRecord.toString());
            if (saveEntity != null) {
                budgetRecord.setBudgetBalanceId(DynamicObjectUtils.getPkValue(saveEntity));
            }
        }
    }

    /**
     * 构建预算信息的保存实体
     *
     * @param budgetCostsParam
     * @return
     */
    private static DynamicObject buildSaveBudgetCost(BudgetCosts budgetCostsParam) {
        // 构建要保存的预算实体信息
        DynamicObject newBudgetCost = BusinessDataServiceHelper.newDynamicObject("ocdbd_budgetbalance");
        // 分配入库时，财年设置为1月1日
        budgetCostsParam.setDateTime(getFirstDayOfYear(budgetCostsParam.getDateTime()));
        // For a new balance, both amount and availableamount start at the parameter's available
        // amount.
        newBudgetCost.set("year", budgetCostsParam.getDateTime());
        newBudgetCost.set("amount", budgetCostsParam.getAvailableAmount());
        newBudgetCost.set("availableamount", budgetCostsParam.getAvailableAmount());
        // The fee type, channel, currency and parent references are set by primary key only;
        // nothing is loaded for them here.
        newBudgetCost.set("yearestimateamt", budgetCostsParam.getYearEstimateAmt());
        DynamicObjectUtils.setDynamicObjectLPkValue(newBudgetCost, "org", budgetCostsParam.getOrgId());
        DynamicObjectUtils.setDynamicObjectLPkValue(newBudgetCost, "channel", budgetCostsParam.getChannelId());
        DynamicObjectUtils.setDynamicObjectLPkValue(newBudgetCost, "budgetyear", budgetCostsParam.getBudgetYearId());
        DynamicObjectUtils.setDynamicObjectLPkValue(newBudgetCost, "feetype", budgetCostsParam.getFeeTypeId());
        DynamicObjectUtils.setDynamicObjectLPkValue(newBudgetCost, "currency", budgetCostsParam.getCurrencyId());
        DynamicObjectUtils.setDynamicObjectLPkValue(newBudgetCost, "parent", budgetCostsParam.getParentId());
        newBudgetCost.set("sourcebill", budgetCostsParam.getSourceBill());

        // Creator, create time and enable are set here, so a new balance is enabled as soon as it
        // is saved.
        DynamicObjectUtils.setDynamicObjectLPkValue(newBudgetCost, "creator", UserServiceHelper.getCurrentUserId());
        newBudgetCost.set("createtime", TimeServiceHelper.now());
        newBudgetCost.set("enable", "1");
        return newBudgetCost;
    }

    /**
     * A new balance starts from zero, so the record shows zero before and the full amount both as
     * the change and as the result.
     */
    private static BudgetRecord buildBudgetRecordForNew(BudgetCosts budgetCosts) {
        BudgetRecord budgetRecord = castToBudgetRecord(budgetCosts);
        budgetRecord.setBeforeAmount(BigDecimal.ZERO);
        budgetRecord.setUpdateAmount(budgetCosts.getAvailableAmount());
        budgetRecord.setAfterAmount(budgetCosts.getAvailableAmount());
        return budgetRecord;
    }

    /**
     * 将预算入参转换为预算分配记录
     *
     * @param budgetCosts
     * @return
     */
    private static BudgetRecord castToBudgetRecord(BudgetCosts budgetCosts) {
        try {
            // Serializes the parameter to JSON and reads it back as a BudgetRecord, carrying over
            // the properties the two types share.
            return JSONUtils.cast(JSONUtils.toString(budgetCosts), BudgetRecord.class);
        } catch (IOException e) {
            // A conversion failure is logged and rethrown as a business exception with a fixed
            // message.
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("对象转换失败","BudgetCostsServiceImpl_12","occ-ocmem" +
                    "-business"));
        }
    }

    private static void checkBudgetCostExist(List<BudgetCosts> mergeBudgetCosts) {
        // Rows loaded here are keyed by getGroupKey. Each parameter is checked against that map by
        // its toString().
        Map<String, DynamicObject> queryMap = queryExistBudgetCostMap(mergeBudgetCosts);

        List<DynamicObject> errorList = new ArrayList<>(2);
        for (BudgetCosts budgetCosts : mergeBudgetCosts) {
            // Every clash is collected, so one exception can list all of them instead of only the
            // first.
            DynamicObject bc = queryMap.get(budgetCosts.toString());
            if (bc != null) {
                errorList.add(bc);
            }
        }

        // Throws when any clash was found and returns quietly when there were none.
        buildExistErrorMsg(errorList);
    }

    /**
     * 查询对应的数据库存在的信息
     *
     * @param budgetCostsList 创建参数
     * @return 预算信息的查询数据
     */
    private static Map<String, DynamicObject> queryExistBudgetCostMap(List<BudgetCosts> budgetCostsList) {
        // Empty input returns an empty map without a query.
        if (CollectionUtils.isEmpty(budgetCostsList)) {
            return new HashMap<>(0);
        }

        int size = budgetCostsList.size();
        Map<String, DynamicObject> queryMap = new HashMap<>(size);

        // Collects the org and budget year ids only; the finer dimensions are compared later
        // through the key map.
        List<Long> orgIds = new ArrayList<>(size);
        List<Long> dateList = new ArrayList<>(size);

        for (BudgetCosts budgetCosts : budgetCostsList) {
            // 获取组织以及财年
            orgIds.add(budgetCosts.getOrgId());
            dateList.add(budgetCosts.getBudgetYearId());
        }

        // Loads any row whose org is in the org list and whose budget year is in the year list.
        // Disabled rows are not filtered out, so a disabled balance still blocks a new one.
        QFilter filters = new QFilter("org", "in", orgIds);
        filters.and(new QFilter("budgetyear", "in", dateList));
        DynamicObject[] existList = BusinessDataServiceHelper.load("ocdbd_budgetbalance",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,org,feetype,channel,currency,amount,availableamount,usedamount,sourcebill,year,yearestimateamt,writeoffamt,budgetyear",
                filters.toArray());
        // Rows with the same key overwrite each other, so each key keeps one row.
        for (DynamicObject queryInfo : existList) {
            queryMap.put(getGroupKey(queryInfo), queryInfo);
        }

        return queryMap;

    }

    /**
     * 根据组织、渠道、币别、费用类型、年份获取预算余额信息
     *
     * @param budgetCostsList
     */
    public static DynamicObject[] getBudgetBalanceList(List<BudgetCosts> budgetCostsList) {
        // Starts from a condition that is never true and ORs one five-dimension filter per
        // parameter. An empty or null list therefore matches no rows; two parameters match rows
        // fitting either one.
        QFilter filterList = new QFilter("1", "!=", 1);
        if (CollectionUtils.isNotEmpty(budgetCostsList)) {
            for (BudgetCosts budgetCosts : budgetCostsList) {
                QFilter filter = buildFilters(budgetCosts);
                filterList.or(filter);
            }
        }
        // No enable condition is added, so disabled balances are returned as well.
        return BusinessDataServiceHelper.load("ocdbd_budgetbalance",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,org,feetype,channel,currency,amount,availableamount,usedamount,sourcebill,year,yearestimateamt,writeoffamt,budgetyear",
                filterList.toArray());
    }


    /**
     * 根据组织、渠道、币别、费用类型、年份获取预算余额信息列表
     *
     * @param budgetCostsList
     */
    public static List<DynamicObject> queryBudgetBalanceList(List<BudgetCosts> budgetCostsList) {
        // The same query as getBudgetBalanceList, with the array turned into a list.
        DynamicObject[] queryList = getBudgetBalanceList(budgetCostsList);
        return DynamicObjectUtils.convertDynamicObjList(queryList);
    }

    /**
     * 根据预算组合信息获取预算信息
     *
     * @param budgetCosts 入参
     * @return
     */
    public static DynamicObject queryBudgetBalance(BudgetCosts budgetCosts) {
        // A null parameter gives null without a query.
        if (budgetCosts == null) {
            return null;
        }
        // Matches on all five dimensions without the enable condition. loadSingle returns one row
        // even if more than one would match.
        QFilter filter = buildFilters(budgetCosts);
        return BusinessDataServiceHelper.loadSingle("ocdbd_budgetbalance",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,org,feetype,channel,currency,amount,availableamount,usedamount,sourcebill,year,yearestimateamt,writeoffamt,budgetyear",
                filter.toArray());
    }

    /**
     * 根据费用对象构建预算实体
     *
     * @param budgetCosts
     * @return
     */
    private static DynamicObject buildBudgetBalance(BudgetCosts budgetCosts) {
        // Only the dimension references, year and number are set; it is used to build error
        // messages, not to be saved.
        DynamicObject budgetBalance = BusinessDataServiceHelper.newDynamicObject("ocdbd_budgetbalance");
        DynamicObjectUtils.setDynamicObjectLPkValue(budgetBalance, "org", budgetCosts.getOrgId());
        DynamicObjectUtils.setDynamicObjectLPkValue(budgetBalance, "channel", budgetCosts.getChannelId());
        DynamicObjectUtils.setDynamicObjectLPkValue(budgetBalance, "currency", budgetCosts.getCurrencyId());
        DynamicObjectUtils.setDynamicObjectLPkValue(budgetBalance, "feetype", budgetCosts.getFeeTypeId());
        DynamicObjectUtils.setDynamicObjectLPkValue(budgetBalance, "budgetyear", budgetCosts.getBudgetYearId());
        budgetBalance.set("year", budgetCosts.getDateTime());
        budgetBalance.set("number", budgetCosts.getNumber());
        return budgetBalance;
    }

    /**
     * 根据参数构建查询条件
     *
     * @param budgetCosts
     * @return
     */
    private static QFilter buildFilters(BudgetCosts budgetCosts) {
        // Passes the five dimension ids in the order the overload expects: org, channel, currency,
        // fee type, budget year.
        return buildFilters(budgetCosts.getOrgId(), budgetCosts.getChannelId(), budgetCosts.getCurrencyId(),
                budgetCosts.getFeeTypeId(), budgetCosts.getBudgetYearId());
    }

    /**
     * 信息补录，补录的过程中，只需要校验其是否已经存在，若不存在，直接按照分配的情况进行处理
     *
     * @param budgetCostsList
     */
    public static void supplementBudgetCostsList(List<BudgetCosts> budgetCostsList) {
        // Like distributeBudgetCostList, empty input returns before any lock is taken.
        if (CollectionUtils.isEmpty(budgetCostsList)) {
            return;
        }
        DLock dLock = null;
        try {
            dLock = createDLock();
            if (!dLock.tryLock(DLOCK_TIME)) {
                throw new KDBizException(ResManager.loadKDString("获取分布式所失败","BudgetCostsServiceImpl_0",
                        "occ-ocmem-business"));
            }
            // Runs the same duplicate check as distribution, so a supplement cannot create a
            // balance that already exists.
            checkBudgetCostExist(budgetCostsList);
            // Creates the balances and then rolls their amounts up into the existing ancestors,
            // all under the same lock.
            batchUpdateSupplementBudgetCostsList(budgetCostsList);

        } catch (Exception e) {
            throw e;
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }

    }

    /**
     * 信息补录，直接更新预算余额的相关数据
     *
     * @param paramList
     */
    private static void batchUpdateSupplementBudgetCostsList(List<BudgetCosts> paramList) {
        // The insert must come first: it writes the new ids onto the parameters, and the roll-up
        // loads balances by those ids.
        batchInsertBudgetCostsList(paramList, UpdateOperationEnum.supplement);
        // The new balances already hold their amounts, so only their ancestors are updated here.
        batchUpdateUpperBudgetCostsList(paramList);

    }

    /**
     * Adds each new balance's amount to every ancestor with ADJUST semantics, starting from the
     * parent so the new balance itself is not counted twice. For example, a new child of 40 under
     * a parent with 100 available leaves the parent at 140.
     */
    private static void batchUpdateUpperBudgetCostsList(List<BudgetCosts> paramList) {
        // 获取本次参与调整的所有上层预算余额信息
        Map<Long, DynamicObject> budgetCostMap = getParentBudgetCostMap(paramList);
        List<BudgetRecord> budgetRecordList = new ArrayList<>(budgetCostMap.size());

        for (BudgetCosts param : paramList) {
            // Looks up the balance just saved by the id that batchInsertBudgetCostsList wrote onto
            // the parameter.
            DynamicObject budgetCost = budgetCostMap.get(param.getId());
            long parentId = DynamicObjectUtils.getPkValue(budgetCost.getDynamicObject("parent"));
            // A balance with no parent, or an amount of zero, changes no ancestor and is skipped.
            if (parentId == 0 || param.getAvailableAmount().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            String upperNumber = budgetCost.getString("number");
            // Passing the child's number makes a negative result report the new balance next to
            // the ancestor that is short.
            updateBudgetCostInfo(parentId, budgetCostMap, param, budgetRecordList, upperNumber, UpdateOperationEnum.ADJUST);
        }

        List<DynamicObject> updateList = new ArrayList<>(budgetCostMap.values());
        if (CollectionUtils.isNotEmpty(updateList)) {
            // Here the balances are updated before the records are inserted, and the records are
            // stored under ADJUST, not supplement.
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
            BudgetRecordHelper.batchInsertRecordList(budgetRecordList, UpdateOperationEnum.ADJUST);
        }


    }

    /**
     * 根据唯一维度合并入参的金额数据
     *
     * @param budgetCostsList
     * @return
     */
    public static List<BudgetCosts> mergeBudgetCostsList(List<BudgetCosts> budgetCostsList) {
        // Validation runs first, so empty input or a null element throws before any grouping.
        checkBudgetCostInfoList(budgetCostsList);

        // 按照唯一识别策略分组
        Map<String, List<BudgetCosts>> groupBy = budgetCostsList.stream().collect(Collectors.groupingBy(BudgetCosts::toString));
        // Sized for the worst case, where no two parameters share a key.
        List<BudgetCosts> mergeList = new ArrayList<>(budgetCostsList.size());

        for (Map.Entry<String, List<BudgetCosts>> bc : groupBy.entrySet()) {
            if (CollectionUtils.isEmpty(bc.getValue())) {
                continue;
            }
            // The first parameter of each group is reused and changed: its amount becomes the
            // group total. For example, amounts 10, 20 and 5 under one key give one parameter with
            // 35. The other parameters are dropped.
            BudgetCosts budgetCosts = bc.getValue().get(0);
            // Starts from zero and adds each amount exactly, so the total is exact.
            BigDecimal total = bc.getValue().stream().map(BudgetCosts::getAvailableAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            budgetCosts.setAvailableAmount(total);
            mergeList.add(budgetCosts);
        }
        return mergeList;
    }

    /**
     * 数据检查
     *
     * @param budgetCostsList
     */
    private static void checkBudgetCostInfoList(List<BudgetCosts> budgetCostsList) {
        // Null and empty lists are both rejected.
        if (CollectionUtils.isEmpty(budgetCostsList)) {
            throw new KDBizException(ResManager.loadKDString("预算余额入参数据为空，请检查参数是否正确。","BudgetCostsServiceImpl_13"
                    , "occ-ocmem-business"));
        }

        for (BudgetCosts budgetCosts : budgetCostsList) {
            if (budgetCosts == null) {
                throw new KDBizException(ResManager.loadKDString("预算余额入参数据传输有误。","BudgetCostsServiceImpl_14",
                        "occ-ocmem-business"));
            }

            // Organization and budget year are required; a zero id counts as missing. The message
            // names the parameter's source bill and source bill number.
            if (budgetCosts.getBudgetYearId() == 0 || budgetCosts.getOrgId() == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("来源单据标识为【%1$s】，来源单据编码为【%2$s】的预算余额入参，年份或组织不允许为空。",
                        "BudgetCostsServiceImpl_15",
                        "occ-ocmem-business"),budgetCosts.getSourceBill(), budgetCosts.getSourceBillNo()));
            }

            // Currency is required in the same way. Channel and fee type are not checked, so zero
            // is allowed for them.
            if (budgetCosts.getCurrencyId() == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("来源单据标识为【%1$s】，来源单据编码为【%2$s】的预算余额入参，币别不允许为空。",
                        "BudgetCostsServiceImpl_16",
                        "occ-ocmem-business"),budgetCosts.getSourceBill(), budgetCosts.getSourceBillNo()));
            }
        }

    }

    /**
     * Builds one numbered message for every clash and throws it. An empty or null list returns
     * without doing anything.
     */
    private static void buildExistErrorMsg(List<DynamicObject> budgetCostList) {
        if (CollectionUtils.isNotEmpty(budgetCostList)) {
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("以下预算余额已存在，不允许重复再次分配：","BudgetCostsServiceImpl_17","occ-ocmem"
                        + "-business")).append('\n');
            // Entries are numbered from 1. Each one lists the balance number, organization and
            // year, then channel and fee type when they are set.
            for (int i = 0; i < budgetCostList.size(); i++) {
                DynamicObject exist = budgetCostList.get(i);
                error.append(i + 1).append("：");
                error.append(String.format(ResManager.loadKDString("预算余额编码[%1$s]","BudgetCostsServiceImpl_33"
                        ,"occ-ocmem-business"),
                        exist.getString("number"))).append("，");
                error.append(String.format(ResManager.loadKDString("组织[%1$s]","BudgetCostsServiceImpl_31",
                        "occ-ocmem-business"),DynamicObjectUtils.getString(exist.getDynamicObject("org"), "name"))).append("，");
                error.append(String.format(ResManager.loadKDString("年份[%1$s]","BudgetCostsServiceImpl_32",
                        "occ-ocmem-business"),DynamicObjectUtils.getString(exist.getDynamicObject("budgetyear"), "name"))).append("，");
                if (exist.getDynamicObject("channel") != null) {
                    error.append(String.format(ResManager.loadKDString("渠道[%1$s]","BudgetCostsServiceImpl_27",
                            "occ-ocmem-business"),DynamicObjectUtils.getString(exist.getDynamicObject("channel"), "name"))).append("，");
                }
                if (exist.getDynamicObject("feetype") != null) {
                    error.append(String.format(ResManager.loadKDString("费用类型[%1$s]","BudgetCostsServiceImpl_28",
                            "occ-ocmem-business"),DynamicObjectUtils.getString(exist.getDynamicObject("feetype"), "name"))).append("，");
                }
                // stripTrailingZeros with toPlainString prints the balance without extra zeros or
                // exponent notation; for example, 1500.00 prints as 1500 and 12.50 as 12.5.
                error.append(String.format(ResManager.loadKDString("其预算余额为[%1$s]。",
                        "BudgetCostsServiceImpl_29", "occ-ocmem-business"),exist.getBigDecimal("availableamount").stripTrailingZeros().toPlainString()));
            }

            throw new KDBizException(error.toString());
        }

    }

    /**
     * 根据参数信息查询预算余额信息【这里的唯一构建维度要和 buildFilters 一致】
     *
     * @param orgId
     * @param channelId
     * @param currencyId
     * @param feeTypeId
     * @param budgetYearId
     */
    public static DynamicObject queryBudgetCostsInfo(long orgId, long channelId, long currencyId, long feeTypeId,
                                              long budgetYearId) {
        // 构建查询的参数
        QFilter filter = new QFilter("org", "=", orgId);
        // Uses the same five dimensions as buildFilters so both find the same balance, and adds
        // the enable condition below.
        filter.and("feetype", "=", feeTypeId);
        filter.and("channel", "=", channelId);
        filter.and("currency", "=", currencyId);
        filter.and("budgetyear", "=", budgetYearId);
        // Only enabled balances are returned; with no match the result is null.
        filter.and("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingle("ocdbd_budgetbalance",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,org,feetype,channel,currency,amount,availableamount,usedamount,sourcebill,year,yearestimateamt,writeoffamt,budgetyear",
                filter.toArray());
    }

    /**
     * Equality on all five dimension ids with no enable condition. A zero id matches only rows
     * that store zero for that dimension.
     */
    private static QFilter buildFilters(long orgId, long channelId, long currencyId, long feeTypeId,
                                                long budgetYearId) {
        // 构建查询的参数
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("feetype", "=", feeTypeId);
        filter.and("channel", "=", channelId);
        filter.and("currency", "=", currencyId);
        filter.and("budgetyear", "=", budgetYearId);
        return filter;
    }

    /**
     * 根据组织、渠道、币别、费用类型及日期所在年度查询预算余额信息
     *
     * @param orgId
     * @param channelId
     * @param currencyId
     * @param feeTypeId
     * @param dateTime
     */
    @Deprecated
    public static DynamicObject queryBudgetCostsInfo(long orgId, long channelId, long currencyId, long feeTypeId,
                                              Date dateTime) {
        // 构建查询的参数
        QFilter filter = new QFilter("org", "=", orgId);
        // Matches on org, fee type, channel and currency, then on the year date, not on the budget
        // year reference.
        filter.and("feetype", "=", feeTypeId);
        filter.and("channel", "=", channelId);
        filter.and("currency", "=", currencyId);
        // The date range covers the whole year of dateTime, from 1 January at midnight to 31
        // December at 23:59:59.
        filter.and(new QFilter("year", ">=", getFirstDayOfYear(dateTime)));
        filter.and(new QFilter("year", "<=", getLastDayOfYear(dateTime)));
        return BusinessDataServiceHelper.loadSingle("ocdbd_budgetbalance",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,org,feetype,channel,currency,amount,availableamount,usedamount,sourcebill,year,yearestimateamt,writeoffamt,budgetyear",
                filter.toArray());
    }

    /**
     * 获取指定日期对应年度的第一天即：1月1日
     *
     * @param date
     * @return
     */
    public static Date getFirstDayOfYear(Date date) {
        // A null date returns null, so callers that store the result get null too.
        if (date == null) return null;

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Setting the day of the year to 1 and clearing the time gives midnight on 1 January of
        // the same year, in the default time zone.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * 获取指定日期对应年度的最后一天即：12月31日23:59:59
     *
     * @param date
     * @return
     */
    public static Date getLastDayOfYear(Date date) {
        if (date == null) return null;

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Moves to 1 January, adds one year, then steps back one day, which lands on 31 December
        // in both leap and ordinary years.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        // Sets the time to 23:59:59 on that last day.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        return calendar.getTime();
    }

}
