/*
 * Tests the balance operations of BudgetCostsUpdateHelper and the lookups of
 * BudgetCostsServiceImpl and BudgetRecordHelper on stored balances and their change records. Most
 * tests build a three-level tree of balances. Each level is inserted separately so the next can
 * name its parent's generated id. Each test then runs a distribution, supplement, adjustment,
 * occupation or release and checks the available and used amounts up the tree and the records
 * written for each change. Refusals are caught as KDBizException messages, and the tests check
 * that a refused call stores nothing, not even the entries listed before the failing one.
 */
package kd.occ.ocmem.business.budgetcosts;

import static kd.occ.ocmem.business.Fixture.amount;
import static kd.occ.ocmem.business.Fixture.costs;
import static kd.occ.ocmem.business.Fixture.date;
import static kd.occ.ocmem.business.Fixture.disable;
import static kd.occ.ocmem.business.Fixture.load;
import static kd.occ.ocmem.business.Fixture.records;
import static kd.occ.ocmem.business.Fixture.storeId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.entity.BudgetCosts;
import kd.occ.ocmem.common.enums.UpdateOperationEnum;
import kd.occ.ocmem.common.vo.BudgetRecord;

public class BudgetCostsTest {
    private long org;
    private long channel;
    private long currency;
    private long feeType;
    private long year;
    /** a tree: top, mid under top, leaf under mid */
    private long top;
    private long mid;
    private long leaf;

    @Before
    public void storeBaseData() {
        // Each base record gets a name and a number, and the refusal messages are checked for
        // these names.
        org = storeId("bos_org", "name", "North", "number", "N");
        channel = storeId("ocdbd_channel", "name", "Shop", "number", "S");
        currency = storeId("bd_currency", "name", "CNY", "number", "CNY");
        feeType = storeId("ocdbd_expenseitem", "name", "Promotion", "number", "P");
        year = storeId("ocdbd_assess_period", "name", "FY2026", "number", "FY2026");
    }

    /**
     * Balance key on the shared org, currency, fee type and period; the tests pass id 0 for new
     * balances and a stored id for adjustments, and parentId links a new balance under another.
     */
    private BudgetCosts key(long id, long channelId, long parentId, String amount) {
        return costs(id, org, channelId, currency, feeType, year, parentId, amount);
    }

    /**
     * top has no channel and no parent, mid adds the channel under top, and leaf differs from mid
     * only by its Gift fee type, so the three keys never collide. Distributing a child leaves its
     * parent's available as it was, so top stays at 1000 and mid at 400.
     */
    private void storeTree() {
        BudgetCosts topCosts = key(0, 0, 0, "1000");
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(topCosts));
        top = topCosts.getId();
        BudgetCosts midCosts = key(0, channel, top, "400");
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(midCosts));
        mid = midCosts.getId();
        BudgetCosts leafCosts = costs(0, org, channel, currency, storeId("ocdbd_expenseitem", "name", "Gift"), year, mid, "100");
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(leafCosts));
        leaf = leafCosts.getId();
    }

    private static BigDecimal available(long id) {
        return load(id).getBigDecimal("availableamount");
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, amount(expected).compareTo(actual));
    }

    /**
     * Runs the call and returns the KDBizException message; finishing without one fails the test,
     * and other exception types propagate.
     */
    private static String refusal(Runnable call) {
        try {
            call.run();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        throw new AssertionError("the call was not refused");
    }

    @Test
    public void distributeMergesEntriesIntoOneNewBalanceUnderItsParent() {
        BudgetCosts parent = key(0, 0, 0, "500");
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(parent));

        // Both entries share one key and parent, so they merge into one balance of 100 + 50 = 150
        // and the parent keeps its 500.
        BudgetCostsUpdateHelper.insertBudgetCosts(Arrays.asList(key(0, channel, parent.getId(), "100"),
                key(0, channel, parent.getId(), "50")));

        DynamicObject balance = BudgetCostsServiceImpl.queryBudgetCostsInfo(org, channel, currency, feeType, year);
        DynamicObject parentBalance = load(parent.getId());
        assertAmount("150", balance.getBigDecimal("amount"));
        assertAmount("150", balance.getBigDecimal("availableamount"));
        // The long number joins the parent's number and the new one with a dot.
        assertEquals(parentBalance.getString("number") + "." + balance.getString("number"), balance.getString("longnumber"));
        assertEquals(date("2026-01-01"), balance.getDate("year"));
        assertAmount("500", parentBalance.getBigDecimal("availableamount"));
        // One DISTRIBUTION record for the merged amount, going from 0 to 150.
        DynamicObject[] records = records((Long) balance.getPkValue());
        assertEquals(1, records.length);
        assertEquals(UpdateOperationEnum.DISTRIBUTION.getValue(), records[0].getString("operation"));
        assertAmount("0", records[0].getBigDecimal("beforeamount"));
        assertAmount("150", records[0].getBigDecimal("updateamount"));
        assertAmount("150", records[0].getBigDecimal("afteramount"));
    }

    @Test
    public void distributeRefusesAnExistingBalanceAndStoresNothing() {
        // The stored amount 100.500 must appear as [100.5] in the message, without trailing zeros.
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(key(0, 0, 0, "100.500")));
        String number = BudgetCostsServiceImpl.queryBudgetCostsInfo(org, 0, currency, feeType, year).getString("number");

        // The first entry is new and valid; the second repeats the stored key, and the whole list
        // is refused.
        String message = refusal(() -> BudgetCostsUpdateHelper.insertBudgetCosts(
                Arrays.asList(key(0, channel, 0, "10"), key(0, 0, 0, "20"))));

        assertTrue(message, message.contains("以下预算余额已存在，不允许重复再次分配："));
        // The message must name the existing balance by its number, the org, period and fee type
        // names, and its amount.
        assertTrue(message, message.contains(number) && message.contains("North") && message.contains("FY2026")
                && message.contains("Promotion") && message.contains("[100.5]"));
        // Nothing is stored: the valid first entry is dropped along with the duplicate.
        assertNull(BudgetCostsServiceImpl.queryBudgetCostsInfo(org, channel, currency, feeType, year));
    }

    @Test
    public void distributeRefusesAnEntryWithoutOrgYearOrCurrency() {
        // Each entry lacks one of org, period or currency (0) and follows a valid entry; each
        // refusal must carry test_bill and TB-1, and the valid entry must not be stored.
        for (BudgetCosts missing : Arrays.asList(costs(0, 0, 0, currency, feeType, year, 0, "1"),
                costs(0, org, 0, currency, feeType, 0, 0, "1"), costs(0, org, 0, 0, feeType, year, 0, "1"))) {
            String message = refusal(() -> BudgetCostsUpdateHelper.insertBudgetCosts(Arrays.asList(key(0, channel, 0, "5"), missing)));
            assertTrue(message, message.contains("test_bill") && message.contains("TB-1"));
        }
        assertNull(BudgetCostsServiceImpl.queryBudgetCostsInfo(org, channel, currency, feeType, year));
    }

    @Test
    public void supplementRaisesEveryBalanceAbove() {
        storeTree();
        // A new balance under mid with its own fee type, supplemented by 70.
        BudgetCosts extra = costs(0, org, channel, currency, storeId("ocdbd_expenseitem", "name", "Extra"), year, mid, "70");

        BudgetCostsUpdateHelper.supplementBudgetCosts(Collections.singletonList(extra));

        // A supplement adds to the new balance and to each ancestor: mid 400 + 70 = 470, top 1000
        // + 70 = 1070; leaf, a sibling, is untouched.
        assertAmount("70", available(extra.getId()));
        assertAmount("470", available(mid));
        assertAmount("1070", available(top));
        assertAmount("100", available(leaf));
        assertEquals(UpdateOperationEnum.supplement.getValue(), records(extra.getId())[0].getString("operation"));
        // The new balance gets a supplement record while each ancestor gets an ADJUST record;
        // topRecords[1] follows top's own distribution record.
        DynamicObject[] topRecords = records(top);
        assertEquals(UpdateOperationEnum.ADJUST.getValue(), topRecords[1].getString("operation"));
        assertAmount("1070", topRecords[1].getBigDecimal("afteramount"));
    }

    @Test
    public void adjustChangesTheBalanceAndEveryBalanceAbove() {
        storeTree();
        long gift = load(leaf).getLong("feetype");

        // The adjustment names the stored leaf by id and full key with parent 0, and the change
        // still travels up the stored links: -60 gives leaf 40, mid 340 and top 940.
        BudgetCostsUpdateHelper.updateBudgetCosts(Collections.singletonList(costs(leaf, org, channel, currency, gift, year, 0, "-60")));

        assertAmount("40", available(leaf));
        assertAmount("340", available(mid));
        assertAmount("940", available(top));
        // records(mid)[0] is mid's distribution, so [1] is the adjustment.
        DynamicObject record = records(mid)[1];
        assertEquals(UpdateOperationEnum.ADJUST.getValue(), record.getString("operation"));
        assertAmount("400", record.getBigDecimal("beforeamount"));
        assertAmount("-60", record.getBigDecimal("updateamount"));
        assertAmount("340", record.getBigDecimal("afteramount"));
    }

    @Test
    public void belowZeroIsRefusedAndTheWholeCallRollsBack() {
        storeTree();
        long gift = load(leaf).getLong("feetype");
        String leafNumber = load(leaf).getString("number");
        long extraType = storeId("ocdbd_expenseitem", "name", "Extra");

        // leaf would fall to 100 - 101 = -1, so the call is refused and mid's -10, listed first,
        // is rolled back too.
        String own = refusal(() -> BudgetCostsUpdateHelper.updateBudgetCosts(
                Arrays.asList(key(mid, channel, 0, "-10"), costs(leaf, org, channel, currency, gift, year, 0, "-101"))));
        assertAmount("400", available(mid));
        // mid drops to 50 and top to 650.
        BudgetCostsUpdateHelper.updateBudgetCosts(Collections.singletonList(key(mid, channel, 0, "-350")));
        // Now leaf -60 leaves leaf at 40 but mid at 50 - 60 = -10, so the refusal names mid as
        // leaf's upper balance.
        String upper = refusal(() -> BudgetCostsUpdateHelper.updateBudgetCosts(
                Collections.singletonList(costs(leaf, org, channel, currency, gift, year, 0, "-60"))));
        // A negative supplement under mid also fails on mid, and the new balance is not created.
        String supplement = refusal(() -> BudgetCostsUpdateHelper.supplementBudgetCosts(
                Collections.singletonList(costs(0, org, channel, currency, extraType, year, mid, "-60"))));

        assertTrue(own, own.contains("预算编码" + leafNumber + "预算余额不足，请调整后再提交单据。"));
        assertTrue(upper, upper.contains(leafNumber + "的上级预算编码" + load(mid).getString("number") + "预算余额不足"));
        assertTrue(supplement, supplement.contains("预算余额不足"));
        assertNull(BudgetCostsServiceImpl.queryBudgetCostsInfo(org, channel, currency, extraType, year));
        assertAmount("100", available(leaf));
        assertAmount("50", available(mid));
        assertAmount("650", available(top));
        // Only leaf's distribution record exists; refused calls write no records.
        assertEquals(1, records(leaf).length);
    }

    @Test
    public void adjustRefusesUnknownDisabledOrMismatchedBalances() {
        storeTree();
        // With top disabled it can no longer be adjusted.
        disable(top);

        String unknown = refusal(() -> BudgetCostsUpdateHelper.updateBudgetCosts(Collections.singletonList(key(top, 0, 0, "5"))));
        // mid's id with channel 0 does not match mid's stored key, which carries the channel.
        String mismatch = refusal(() -> BudgetCostsUpdateHelper.updateBudgetCosts(Collections.singletonList(key(mid, 0, 0, "5"))));

        assertTrue(unknown, unknown.contains("调整的预算余额账户数据均不存在，或已被禁用，或已被删除。"));
        // The mismatch message lists the org, period, currency and fee type names of the given
        // key.
        assertTrue(mismatch, mismatch.contains("组织[North]，年份[FY2026]，币别[CNY]，费用类型[Promotion]，对应的预算余额信息不存在"));
        // Neither refusal changes mid.
        assertAmount("400", available(mid));
    }

    @Test
    public void occupyAndReleaseMoveAvailableAndUsedOnTheBalanceAndAbove() {
        storeTree();
        long gift = load(leaf).getLong("feetype");

        // Occupying 80 on leaf lowers its available to 20 and raises used on leaf and on each
        // ancestor.
        BudgetCostsUpdateHelper.occupyBudgetCosts(Collections.singletonList(costs(leaf, org, channel, currency, gift, year, 0, "80")));
        assertAmount("20", available(leaf));
        assertAmount("80", load(top).getBigDecimal("usedamount"));
        // Releasing 30 gives back part of it: used 50, available 50. The occupation of 51 that
        // follows exceeds those 50 and is refused.
        BudgetCostsUpdateHelper.releaseBudgetCosts(Collections.singletonList(costs(leaf, org, channel, currency, gift, year, 0, "30")));
        String refused = refusal(() -> BudgetCostsUpdateHelper.occupyBudgetCosts(
                Collections.singletonList(costs(leaf, org, channel, currency, gift, year, 0, "51"))));

        assertTrue(refused, refused.contains("预算余额不足"));
        // After the refusal every level shows used 50, and top's available is 1000 - 50 = 950.
        for (long id : new long[]{leaf, mid, top}) {
            assertAmount("50", load(id).getBigDecimal("usedamount"));
        }
        assertAmount("50", available(leaf));
        assertAmount("950", available(top));
        // Records on leaf: distribution, occupation, release; the refused occupation adds none.
        DynamicObject[] leafRecords = records(leaf);
        assertEquals(UpdateOperationEnum.OCCUPY.getValue(), leafRecords[1].getString("operation"));
        assertEquals(UpdateOperationEnum.RELEASE.getValue(), leafRecords[2].getString("operation"));
        assertAmount("50", leafRecords[2].getBigDecimal("afteramount"));
        assertEquals(3, leafRecords.length);
    }

    @Test
    public void queriesFindBalancesByKeyDateAndList() {
        storeTree();
        // mid is disabled to show which lookups skip disabled balances.
        disable(mid);
        // Lookup keys; their id and amount of 0 still match top, so neither takes part in
        // matching.
        BudgetCosts topKey = key(0, 0, 0, "0");
        BudgetCosts midKey = key(0, channel, 0, "0");

        // getBudgetCostsInfo matches by the year of the date: any day in 2026 finds top, days in
        // 2025 or 2027 do not.
        assertEquals(top, BudgetCostsUpdateHelper.getBudgetCostsInfo(org, 0, currency, feeType, date("2026-12-31")).getPkValue());
        assertEquals(top, BudgetCostsUpdateHelper.getBudgetCostsInfo(org, 0, currency, feeType, date("2026-01-01")).getPkValue());
        assertNull(BudgetCostsUpdateHelper.getBudgetCostsInfo(org, 0, currency, feeType, date("2027-01-01")));
        assertNull(BudgetCostsUpdateHelper.getBudgetCostsInfo(org, 0, currency, feeType, date("2025-12-31")));
        // queryBudgetCostsInfo skips the disabled mid, while queryBudgetBalance and
        // queryBudgetBalanceList by key still return it.
        assertNull(BudgetCostsServiceImpl.queryBudgetCostsInfo(org, channel, currency, feeType, year));
        assertEquals(mid, BudgetCostsServiceImpl.queryBudgetBalance(midKey).getPkValue());
        List<DynamicObject> both = BudgetCostsServiceImpl.queryBudgetBalanceList(Arrays.asList(topKey, midKey));
        assertEquals(2, both.size());
        assertEquals(1, BudgetCostsServiceImpl.getBudgetBalanceList(Collections.singletonList(topKey)).length);
        // An empty key list gives an empty array, not null.
        assertEquals(0, BudgetCostsServiceImpl.getBudgetBalanceList(Collections.emptyList()).length);
    }

    @Test
    public void batchInsertRecordListWritesOneRecordPerItem() {
        // A bare balance record, stored only so the change records have something to point to.
        long balance = storeId("ocdbd_budgetbalance", "number", "R-1");
        BudgetRecord record = new BudgetRecord();
        record.setBudgetBalanceId(balance);
        record.setOrgId(org);
        record.setBeforeAmount(amount("5"));
        record.setUpdateAmount(amount("2"));
        record.setAfterAmount(amount("7"));

        // The same object twice yields two records; the empty list writes nothing.
        BudgetRecordHelper.batchInsertRecordList(Arrays.asList(record, record), UpdateOperationEnum.RELEASE);
        BudgetRecordHelper.batchInsertRecordList(Collections.emptyList(), UpdateOperationEnum.RELEASE);

        DynamicObject[] stored = records(balance);
        assertEquals(2, stored.length);
        // Creator and create time are filled in by the helper; org, amounts and operation come
        // from the record and the enum argument.
        assertEquals(UserServiceHelper.getCurrentUserId(), stored[0].getLong("creator"));
        assertTrue(stored[0].getDate("createtime") != null);
        assertEquals(org, stored[0].getLong("org"));
        assertEquals(UpdateOperationEnum.RELEASE.getValue(), stored[1].getString("operation"));
        assertAmount("7", stored[1].getBigDecimal("afteramount"));
        assertEquals(0, BusinessDataServiceHelper.load("ocmem_bgrecord", "id",
                new QFilter("budgetbalance", "=", 0L).and("operation", "=", "x").toArray()).length);
    }
}
