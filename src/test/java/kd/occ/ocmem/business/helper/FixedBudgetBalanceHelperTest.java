/*
 * Tests FixedBudgetBalanceHelper.fixedMarketApplyBudgetBalance, which corrects market cost applies
 * from their reimbursements. Each test stores a balance of 100 and an apply on it of 500, approved
 * 300, with a given status and unapproved amount, plus two reimbursements on its entry. It then
 * checks the apply amounts, any adjustment bill and the balance after the run. Most tests run in a
 * transaction marked for rollback so nothing they store remains. The failure test runs without one
 * because it checks that the repair rolls back its own writes.
 */
package kd.occ.ocmem.business.helper;

import static kd.occ.ocmem.business.Fixture.amount;
import static kd.occ.ocmem.business.Fixture.costs;
import static kd.occ.ocmem.business.Fixture.disable;
import static kd.occ.ocmem.business.Fixture.load;
import static kd.occ.ocmem.business.Fixture.records;
import static kd.occ.ocmem.business.Fixture.storeId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.BudgetCosts;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsUpdateHelper;
import kd.occ.ocmem.common.enums.UpdateOperationEnum;

public class FixedBudgetBalanceHelperTest {
    private long org;
    private long balance;
    private long apply;

    /** Balance B (available 100) and an apply on it: amount 500, approved 300, unapproved as given. */
    private void storeApply(String status, String unapproved) {
        // A new org per call keeps adjustBills, which filters on org, to this test's adjustment
        // bills.
        org = storeId("bos_org", "name", "O");
        long feeType = storeId("ocdbd_expenseitem", "name", "T", "control", ",1,");
        long currency = storeId("bd_currency", "name", "CNY");
        long year = storeId("ocdbd_assess_period", "name", "Y");
        // Balance for the org with no channel and 100 available.
        BudgetCosts costs = costs(0, org, 0, currency, feeType, year, 0, "100");
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(costs));
        balance = costs.getId();

        DynamicObject applyBill = BusinessDataServiceHelper.newDynamicObject("ocmem_marketcost_apply");
        applyBill.set("billno", "MA-1");
        applyBill.set("billstatus", status);
        applyBill.set("budgetyear", year);
        applyBill.set("costdept", org);
        applyBill.set("currency", currency);
        applyBill.set("orderchannel", storeId("ocdbd_channel", "name", "K"));
        applyBill.set("totalamtapproved", amount("300"));
        DynamicObject entry = applyBill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("rowexpensetype", feeType);
        // The entry points at the balance by its number.
        entry.set("balancenumber", load(balance).getString("number"));
        entry.set("amount", amount("500"));
        entry.set("amtapproved", amount("300"));
        entry.set("amtunapproved", amount(unapproved));
        SaveServiceHelper.save(new DynamicObject[]{applyBill});
        apply = (Long) applyBill.getPkValue();

        // The status E reimbursement sums to 150 + 100 = 250; the status C one with 999 is left
        // out, as the expected approved amount of 250 shows.
        storeReimbursement("E", "150", "100");
        storeReimbursement("C", "999");
    }

    /**
     * Every row refers back to the apply and its first entry by ids stored as strings.
     */
    private void storeReimbursement(String status, String... approved) {
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(apply, "ocmem_marketcost_apply");
        Object entryId = applyBill.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        DynamicObject reimbursement = BusinessDataServiceHelper.newDynamicObject("ocmem_mc_reimburse");
        reimbursement.set("billstatus", status);
        for (String amount : approved) {
            DynamicObject row = reimbursement.getDynamicObjectCollection("entrys").addNew();
            row.set("sourceid", String.valueOf(apply));
            row.set("sourceentryid", String.valueOf(entryId));
            row.set("amtapproved", amount(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{reimbursement});
    }

    private DynamicObject applyEntry() {
        return BusinessDataServiceHelper.loadSingle(apply, "ocmem_marketcost_apply").getDynamicObjectCollection("entryentity").get(0);
    }

    private DynamicObject[] adjustBills() {
        return BusinessDataServiceHelper.load("ocmem_budgetadjustbill", "id", new QFilter("org", "=", org).toArray());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, amount(expected).compareTo(actual));
    }

    private void assertApply(String approved, String unapproved, String total) {
        assertAmount(approved, applyEntry().getBigDecimal("amtapproved"));
        assertAmount(unapproved, applyEntry().getBigDecimal("amtunapproved"));
        assertAmount(total, BusinessDataServiceHelper.loadSingle(apply, "ocmem_marketcost_apply").getBigDecimal("totalamtapproved"));
    }

    @Test
    public void anApplyInStatusGGetsAnAdjustmentBillAndItsBalanceRises() {
        // The transaction is marked for rollback at the end, so the repair's writes disappear
        // after the checks.
        try (TXHandle test = TX.required()) {
            storeApply("G", "200");

            FixedBudgetBalanceHelper.fixedMarketApplyBudgetBalance();

            DynamicObject[] bills = adjustBills();
            assertEquals(1, bills.length);
            assertEquals("C", bills[0].getString("billstatus"));
            assertEquals("B", bills[0].getString("adjusttype"));
            DynamicObject entry = bills[0].getDynamicObjectCollection("entryentity").get(0);
            // Adjustment = open amount after the correction, 500 - 250 = 250, less the old
            // unapproved 200 = 50, so the balance goes from 100 to 150.
            assertAmount("100", entry.getBigDecimal("oldamount"));
            assertAmount("50", entry.getBigDecimal("adjustamount"));
            assertAmount("150", entry.getBigDecimal("newamount"));
            assertEquals(balance, entry.getLong("budgetbalance"));
            assertEquals(0L, entry.getLong("channel"));
            assertAmount("150", load(balance).getBigDecimal("availableamount"));
            DynamicObject record = records(balance)[1];
            assertEquals(UpdateOperationEnum.ADJUST.getValue(), record.getString("operation"));
            assertAmount("100", record.getBigDecimal("beforeamount"));
            assertAmount("150", record.getBigDecimal("afteramount"));
            // Approved becomes the E total 250, unapproved 500 - 250 = 250, and the header total
            // follows.
            assertApply("250", "250", "250");
            test.markRollback();
        }
    }

    @Test
    public void anApplyInStatusFIsCorrectedWithoutABill() {
        try (TXHandle test = TX.required()) {
            storeApply("F", "200");

            FixedBudgetBalanceHelper.fixedMarketApplyBudgetBalance();

            // Status F corrects the apply but makes no bill and leaves the balance unchanged.
            assertEquals(0, adjustBills().length);
            assertAmount("100", load(balance).getBigDecimal("availableamount"));
            assertApply("250", "250", "250");
            // A second run changes nothing and writes no record; the only record is the
            // distribution.
            FixedBudgetBalanceHelper.fixedMarketApplyBudgetBalance();
            assertEquals(1, records(balance).length);
            assertApply("250", "250", "250");
            test.markRollback();
        }
    }

    @Test
    public void anEntryThatWouldTakeItsBalanceBelowZeroIsDropped() {
        try (TXHandle test = TX.required()) {
            // (500 - 250) - 400 = -150 against an available 100
            storeApply("G", "400");

            FixedBudgetBalanceHelper.fixedMarketApplyBudgetBalance();

            assertEquals(0, adjustBills().length);
            assertAmount("100", load(balance).getBigDecimal("availableamount"));
            // The entry is left as it was: approved 300, unapproved 400, total 300.
            assertApply("300", "400", "300");
            test.markRollback();
        }
    }

    @Test
    public void aFailureLeavesEveryRecordAsItWas() {
        storeApply("G", "200");
        // Disabling the balance makes the repair's adjustment fail with KDBizException.
        disable(balance);

        try {
            FixedBudgetBalanceHelper.fixedMarketApplyBudgetBalance();
            fail("the repair of a disabled balance went through");
        } catch (KDBizException expected) {
            assertEquals(0, adjustBills().length);
            assertAmount("100", load(balance).getBigDecimal("availableamount"));
            // The apply correction is undone as well, not only the balance change.
            assertApply("300", "200", "300");
        }
        // out of the way of the other repairs
        DynamicObject done = BusinessDataServiceHelper.loadSingle(apply, "ocmem_marketcost_apply");
        done.set("billstatus", "H");
        SaveServiceHelper.update(new DynamicObject[]{done});
    }
}
