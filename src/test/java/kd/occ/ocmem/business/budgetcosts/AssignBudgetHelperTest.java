/*
 * Tests AssignBudgetHelper against stored base records: each test builds assign-budget bills with
 * the bill helper, runs one helper method and reads back the expense budgets or balances it
 * stored. A fresh head org, a branch under it, a channel, a currency, a fee type and an assessment
 * period are stored before every test, so keys never carry over from one test to the next. The
 * balance tests first insert a top balance for the head org with storeParentBalance, and the
 * helper is checked to link new balances under that balance's id.
 */
package kd.occ.ocmem.business.budgetcosts;

import static kd.occ.ocmem.business.Fixture.amount;
import static kd.occ.ocmem.business.Fixture.costs;
import static kd.occ.ocmem.business.Fixture.date;
import static kd.occ.ocmem.business.Fixture.load;
import static kd.occ.ocmem.business.Fixture.storeId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.BudgetCosts;
import kd.occ.ocbase.common.enums.StatusEnum;

public class AssignBudgetHelperTest {
    private long org;
    private long subOrg;
    private long channel;
    private long currency;
    private long feeType;
    private long year;

    @Before
    public void storeBaseData() {
        org = storeId("bos_org", "name", "Head");
        // The branch is stored with the head org as parent; bill entries assign to the branch and
        // name the head as assignparentorgid.
        subOrg = storeId("bos_org", "name", "Branch", "parent", org);
        channel = storeId("ocdbd_channel", "name", "Shop");
        currency = storeId("bd_currency", "name", "CNY");
        feeType = storeId("ocdbd_expenseitem", "name", "Promotion");
        year = storeId("ocdbd_assess_period", "name", "FY2026");
    }

    /** An assign-budget bill of the header org's balance, one entry for the branch per amount. */
    private DynamicObject bill(String sourceType, String... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocmem_assignbudget");
        bill.set("billno", "AB-" + sourceType);
        bill.set("year", date("2026-03-01"));
        bill.set("budgetyear", year);
        bill.set("orgid", org);
        bill.set("currencyid", currency);
        bill.set("expensetypeid", feeType);
        bill.set("sourcetype", sourceType);
        // The first entry takes the header fee type. After each entry a new Other expense item is
        // stored, so a second or later entry carries a different fee type and its balance key
        // never equals the first one's; each amount therefore stores one extra Other record.
        long branchType = feeType;
        for (String amount : amounts) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("assignorgid", subOrg);
            entry.set("assignexpensetypeid", branchType);
            entry.set("assignchannelid", channel);
            entry.set("assignparentorgid", org);
            entry.set("assignamount", amount(amount));
            // Every entry gets an estimate of 9, which the supplement test expects to reach the
            // balance's yearestimateamt.
            entry.set("entryestimateamt", amount("9"));
            entry.set("entryremark", "for " + amount);
            branchType = storeId("ocdbd_expenseitem", "name", "Other");
        }
        return bill;
    }

    private long storeParentBalance(String amount) {
        // Top balance: head org, channel 0 and no parent; insertBudgetCosts sets the generated id
        // on the passed object, which is read back here.
        BudgetCosts parent = costs(0, org, 0, currency, feeType, year, 0, amount);
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(parent));
        return parent.getId();
    }

    @Test
    public void createExpenseBudgetBillMakesOneExpenseBudgetPerEntry() {
        DynamicObject bill = bill("1", "500", "300");

        AssignBudgetHelper.createExpenseBudgetBill(Collections.singletonList(bill));
        // A null list and a bill with no entries must create nothing, which the count of 2 below
        // confirms.
        AssignBudgetHelper.createExpenseBudgetBill(null);
        AssignBudgetHelper.createExpenseBudgetBill(Collections.singletonList(bill("1")));

        // Only the first bill's two entries match, because the period record is stored fresh for
        // this test; the test takes the array order as entry order.
        DynamicObject[] budgets = BusinessDataServiceHelper.load("ocmem_expensebudget", "id",
                new QFilter("budgetyear", "=", year).toArray());
        assertEquals(2, budgets.length);
        DynamicObject first = budgets[0];
        // Available and beginning amount both start at the entry's assignamount; org, expense
        // type, channel and parent org come from the entry, while currency and year date come from
        // the header.
        assertEquals(0, amount("500").compareTo(first.getBigDecimal("availableamount")));
        assertEquals(0, amount("500").compareTo(first.getBigDecimal("beginmount")));
        assertEquals(0, amount("300").compareTo(budgets[1].getBigDecimal("beginmount")));
        assertEquals(StatusEnum.DRAFT.getValue(), first.getString("billstatus"));
        assertEquals(subOrg, first.getLong("orgid"));
        assertEquals(feeType, first.getLong("expensetypeid"));
        assertEquals(channel, first.getLong("channelid"));
        assertEquals(org, first.getLong("parentorgid"));
        assertEquals(currency, first.getLong("currencyid"));
        assertEquals(date("2026-03-01"), first.getDate("year"));
        assertEquals("for 500", first.getString("remark"));
        assertEquals("1", first.getString("enable"));
        // Each entry gets its own bill number.
        assertNotEquals(first.getString("billno"), budgets[1].getString("billno"));
    }

    @Test
    public void createBudgetCostsBillSupplementsOnlyPositiveAmountsOfSourceTypeZero() {
        long parent = storeParentBalance("1000");

        // Source type 0 with a positive amount supplements: the parent's available rises 1000 +
        // 200 = 1200 and a branch balance for the shop channel is created under it.
        AssignBudgetHelper.createBudgetCostsBill(Collections.singletonList(bill("0", "200")));
        DynamicObject supplemented = BudgetCostsServiceImpl.queryBudgetCostsInfo(subOrg, channel, currency, feeType, year);
        assertEquals(0, amount("1200").compareTo(load(parent).getBigDecimal("availableamount")));
        assertEquals(parent, supplemented.getLong("parent"));
        assertEquals(0, amount("9").compareTo(supplemented.getBigDecimal("yearestimateamt")));

        List<DynamicObject> bills = Arrays.asList(bill("1", "300"), bill("0", "0"));
        // Channel 0 gives this entry a key other than the branch-and-shop balance stored above, so
        // it is not refused as a duplicate; moving the zero entry to the head org does the same
        // for that one.
        bills.get(0).getDynamicObjectCollection("entryentity").get(0).set("assignchannelid", 0L);
        bills.get(1).getDynamicObjectCollection("entryentity").get(0).set("assignorgid", org);
        bills.get(1).getDynamicObjectCollection("entryentity").get(0).set("assignchannelid", channel);
        AssignBudgetHelper.createBudgetCostsBill(bills);
        // Neither bill changes the parent: distribution under source type 1 leaves it at 1200, and
        // a zero amount is not supplemented even with source type 0.
        assertEquals(0, amount("1200").compareTo(load(parent).getBigDecimal("availableamount")));
        DynamicObject distributed = BudgetCostsServiceImpl.queryBudgetCostsInfo(subOrg, 0, currency, feeType, year);
        assertEquals(0, amount("300").compareTo(distributed.getBigDecimal("availableamount")));
        // A distributed balance records the bill entity as its source and is linked under the head
        // balance.
        assertEquals("ocmem_assignbudget", distributed.getString("sourcebill"));
        assertEquals(parent, distributed.getLong("parent"));
        // The zero entry still yields a balance for the head org and shop, holding nothing.
        assertEquals(0, BudgetCostsServiceImpl.queryBudgetCostsInfo(org, channel, currency, feeType, year)
                .getBigDecimal("availableamount").signum());
    }

    @Test(expected = KDBizException.class)
    public void createBudgetCostsBillRefusesAnEntryNamingAnExistingBalance() {
        storeParentBalance("1000");
        AssignBudgetHelper.createBudgetCostsBill(Collections.singletonList(bill("1", "10")));
        // The first call created the branch-and-shop balance; this one names the same key and must
        // throw KDBizException.
        AssignBudgetHelper.createBudgetCostsBill(Collections.singletonList(bill("1", "10")));
    }

    @Test
    public void setAvailableAmountByOperateTakesTheChangeOnSaveAndGivesBackOnDelete() {
        long expenseBudget = storeId("ocmem_expensebudget", "availableamount", amount("1000"));
        DynamicObject saved = bill("1", "200", "300");
        saved.set("expensebudgetid", expenseBudget);
        // assignavailableamount holds what this bill took before, so on save only the difference
        // between the new entry total 500 and that 300 is taken: 1000 - 200 = 800.
        saved.set("assignavailableamount", amount("300"));
        // Source type 0 bills are skipped, so their 700 never touches the budget and no available
        // amount is written to them.
        DynamicObject skipped = bill("0", "700");
        skipped.set("expensebudgetid", expenseBudget);

        AssignBudgetHelper.setAvailableAmountByOperate(Arrays.asList(saved, skipped), false);
        DynamicObject afterSave = BusinessDataServiceHelper.loadSingle(expenseBudget, "ocmem_expensebudget");
        assertEquals(0, amount("800").compareTo(afterSave.getBigDecimal("availableamount")));
        // The saved bill receives the budget's new available amount, and its entry total becomes
        // the amount it now holds.
        assertEquals(0, amount("800").compareTo(saved.getBigDecimal("availableamount")));
        assertEquals(0, amount("500").compareTo(saved.getBigDecimal("assignavailableamount")));
        assertNull(skipped.get("availableamount"));

        // On delete the bill's assignavailableamount is given back, not its entry total: 800 + 300
        // = 1100.
        saved.set("assignavailableamount", amount("300"));
        AssignBudgetHelper.setAvailableAmountByOperate(Collections.singletonList(saved), true);
        DynamicObject afterDelete = BusinessDataServiceHelper.loadSingle(expenseBudget, "ocmem_expensebudget");
        assertEquals(0, amount("1100").compareTo(afterDelete.getBigDecimal("availableamount")));

        DynamicObject first = bill("1", "100");
        first.set("expensebudgetid", expenseBudget);
        DynamicObject second = bill("1", "200");
        second.set("expensebudgetid", expenseBudget);
        // Two bills on one budget with no earlier amount are applied in turn, 1100 - 100 - 200 =
        // 800, so the second sees the first's result.
        AssignBudgetHelper.setAvailableAmountByOperate(Arrays.asList(first, second), false);
        DynamicObject afterBoth = BusinessDataServiceHelper.loadSingle(expenseBudget, "ocmem_expensebudget");
        assertEquals(0, amount("800").compareTo(afterBoth.getBigDecimal("availableamount")));
    }

    @Test
    public void queryBudgetBalanceDynObjMatchesExactlyOrByLists() {
        // Head balance for channel 0 and a branch balance for the shop channel, both in the same
        // period.
        storeParentBalance("10");
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(costs(0, subOrg, channel, currency, feeType, year, 0, "5")));

        DynamicObject[] exact = AssignBudgetHelper.queryBudgetBalanceDynObj(org, feeType, 0L, date("2026-01-01"));
        List<DynamicObject> listed = AssignBudgetHelper.queryBudgetBalanceDynObj(Arrays.asList(org, subOrg),
                Collections.singletonList(feeType), Collections.singletonList(channel));

        assertEquals(1, exact.length);
        // The same key with a March date finds nothing while 1 January matched, so the date is
        // compared exactly rather than by its year.
        assertEquals(0, AssignBudgetHelper.queryBudgetBalanceDynObj(org, feeType, 0L, date("2026-03-01")).length);
        // With only the shop channel listed, the head balance (channel 0) drops out and just the
        // branch balance is found.
        assertEquals(1, listed.size());
        assertEquals(subOrg, listed.get(0).getLong("org"));
        assertEquals(2, AssignBudgetHelper.queryBudgetBalanceDynObj(Arrays.asList(org, subOrg),
                Collections.singletonList(feeType), Arrays.asList(0L, channel)).size());
        // An empty fee-type list returns null rather than an empty list.
        assertNull(AssignBudgetHelper.queryBudgetBalanceDynObj(Collections.singletonList(org),
                Collections.emptyList(), Collections.singletonList(channel)));
    }
}
