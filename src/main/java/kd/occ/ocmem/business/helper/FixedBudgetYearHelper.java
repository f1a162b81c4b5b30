/*
 * Backfills the budget-year id on six bill and budget tables whose FBUDGETYEARID is still 0. It
 * matches each row's date against the assessment periods read from T_OCDBD_ASSESS_PERIOD.
 * fixedBillBudgetYear loads the periods once and passes the same list to one update method per
 * table. Each update method selects the unset rows, resolves a period id per row through
 * getDateTimeBudgetYear, and writes the ids back in one batch on the "drp" route. Rows that match
 * no period keep 0, so running the fix again retries only the rows still unresolved.
 */
package kd.occ.ocmem.business.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.occ.ocmem.common.constants.BudgetYear;

import org.apache.commons.collections.CollectionUtils;

/**
 * 修复表中预算年度id
 *
 */
public class FixedBudgetYearHelper {
	
	/**
	 * Entry point; it runs the six table fixes in sequence, and each one reads and writes only its
	 * own table, so their relative order does not affect the result.
	 */
	public static void fixedBillBudgetYear() {
		// Loaded once and shared read-only by all six updates; if it is empty, every update
		// returns before running any query.
		List<BudgetYear> budgetYearList = queryBudgetYearList();
		
		updateAssignBudgetList(budgetYearList);
		updateExpenseBudgetList(budgetYearList);
		updateBudgetRecordList(budgetYearList);
		updateBudgetAdjustBillList(budgetYearList);
		updateMarketCostApplyBillList(budgetYearList);
		updateReimburseApplyBillList(budgetYearList);
		
	}

	/**
	 * Turns the period rows into BudgetYear objects carrying id, year and date range; it returns
	 * an empty list rather than null, so callers can rely on isEmpty checks.
	 */
	private static List<BudgetYear> queryBudgetYearList() {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The LIKE pattern keeps only periods whose FUESTYPE contains the token B wrapped in
		// commas, so a value like ",A,B," matches while "B" alone without commas does not.
		sqlBuilder.append("SELECT FID,FPERIODYEAR,FBEGINDATE,FENDDATE FROM T_OCDBD_ASSESS_PERIOD WHERE FUESTYPE LIKE '%,B,%'");
		// The handler copies each row into a map so the ResultSet is not used after DB.query
		// returns; the map keys are the column names that the loop below reads back.
		List<Map<String, Object>> periodList = DB.query(DBRoute.of("drp"), sqlBuilder, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> dataList = new ArrayList<>(1000);
				while (rs.next()) {
					Map<String, Object> data = new HashMap<>(2);
					data.put("FID", rs.getLong("FID"));
					data.put("FPERIODYEAR", rs.getInt("FPERIODYEAR"));
					data.put("FBEGINDATE", rs.getDate("FBEGINDATE"));
					data.put("FENDDATE", rs.getDate("FENDDATE"));
					dataList.add(data);
                }
				return dataList;
	        }
		});
		if (CollectionUtils.isNotEmpty(periodList)) {
			List<BudgetYear> budgetYearList = new ArrayList<>(periodList.size());
			for (Map<String, Object> value : periodList) {
				// The values were boxed when put into the map as Integer and Long, so these casts
				// unbox them; a NULL FID or FPERIODYEAR would already read as 0 from getLong and
				// getInt.
				int year = (int) value.get("FPERIODYEAR");
				long id = (long) value.get("FID");
				Date beginDate = (Date) value.get("FBEGINDATE");
				Date endDate = (Date) value.get("FENDDATE");
				BudgetYear budgetYear = new BudgetYear();
				budgetYear.setId(id);
				budgetYear.setYear(year);
				budgetYear.setBeginDate(beginDate);
				budgetYear.setEndDate(endDate);
				budgetYearList.add(budgetYear);
			}
			return budgetYearList;
		}
		return new ArrayList<>(0);
	}
	
	/**
	 * Returns the id of the first period, in list order, whose isBetweenDate accepts the date, or
	 * 0 when the date is null, the list is empty or no period matches; the list order follows the
	 * period query, which has no ORDER BY.
	 */
	private static long getDateTimeBudgetYear(Date dateTime, List<BudgetYear> budgetYearList) {
		if (CollectionUtils.isNotEmpty(budgetYearList) && dateTime != null) {
			for (BudgetYear budgetYear : budgetYearList) {
				if (budgetYear.isBetweenDate(dateTime)) {
					return budgetYear.getId();
				}
			}
		}
		// 0 is the "no match" sentinel, and it is also the value that marks unset rows in every
		// target table, so an unmatched row is simply left unchanged.
		return 0;
	}

	/**
	 * Each update method follows the same pattern: skip if there are no periods, select the rows
	 * with FBUDGETYEARID = 0, map each row's date to a period id, then batch-update only the rows
	 * that got an id.
	 */
	private static void updateReimburseApplyBillList(List<BudgetYear> budgetYearList) {
		if (CollectionUtils.isEmpty(budgetYearList)) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Filtering on FBUDGETYEARID = 0 makes the fix repeatable: rows set by an earlier run are
		// not selected again. FBUDGETYEARID is selected but never read.
		sqlBuilder.append("SELECT FID,FBILLDATE,FBUDGETYEARID FROM T_OCMEM_MC_REIMBURSE WHERE FBUDGETYEARID = 0 ");
		List<Map<String, Object>> reimburseApplyList = DB.query(DBRoute.of("drp"), sqlBuilder, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> dataList = new ArrayList<>(1000);
				while (rs.next()) {
					Map<String, Object> data = new HashMap<>(2);
					data.put("FID", rs.getLong("FID"));
					// The bill date is stored under the key "FYEAR" in every update method, so the
					// shared loop shape reads the same key whichever date column the table uses.
					// getDate returns null for a NULL column, and such rows resolve to 0 and are
					// skipped.
					data.put("FYEAR", rs.getDate("FBILLDATE"));
					dataList.add(data);
                }
				return dataList;
	        }
		});
		// If the query returns no unset rows, no batch is built or executed.
		if (CollectionUtils.isNotEmpty(reimburseApplyList)) {
			List<Object[]> updateList = new ArrayList<>(reimburseApplyList.size());
			for (Map<String, Object> reimburseApply : reimburseApplyList) {
				Date year = (Date) reimburseApply.get("FYEAR");
				long budgetYearId = getDateTimeBudgetYear(year, budgetYearList);
				// Only positive ids are written back; a 0 result, or any period whose own FID is
				// not positive, leaves the row for a later run.
				if (budgetYearId > 0) {
					List<Object> table = new ArrayList<>(2);
					// Parameter order must match the SQL, with the id for SET first and FID for
					// WHERE second. For example, bill FID 42 dated inside period 1001 becomes the
					// row {1001, 42}.
					table.add(budgetYearId);
					table.add(reimburseApply.get("FID"));
					updateList.add(table.toArray());
				}
			}
			// The batch is skipped when no row matched a period, which avoids calling executeBatch
			// with an empty parameter list.
			if (CollectionUtils.isNotEmpty(updateList)) {
				String sql = "UPDATE T_OCMEM_MC_REIMBURSE SET FBUDGETYEARID =? WHERE FID =?";
				DB.executeBatch(DBRoute.of("drp"), sql, updateList);
			}
		}
	}

	/**
	 * Same flow as the reimbursement fix, applied to T_OCMEM_MCOST_APPLY and keyed by its
	 * FBILLDATE.
	 */
	private static void updateMarketCostApplyBillList(List<BudgetYear> budgetYearList) {
		if (CollectionUtils.isEmpty(budgetYearList)) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Only rows whose budget year is still 0 are read; FBILLDATE is the date that decides the
		// period.
		sqlBuilder.append("SELECT FID,FBILLDATE,FBUDGETYEARID FROM T_OCMEM_MCOST_APPLY WHERE FBUDGETYEARID = 0 ");
		List<Map<String, Object>> costApplyList = DB.query(DBRoute.of("drp"), sqlBuilder, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> dataList = new ArrayList<>(1000);
				while (rs.next()) {
					Map<String, Object> data = new HashMap<>(2);
					data.put("FID", rs.getLong("FID"));
					data.put("FYEAR", rs.getDate("FBILLDATE"));
					dataList.add(data);
                }
				return dataList;
	        }
		});
		if (CollectionUtils.isNotEmpty(costApplyList)) {
			List<Object[]> updateList = new ArrayList<>(costApplyList.size());
			for (Map<String, Object> costApply : costApplyList) {
				Date year = (Date) costApply.get("FYEAR");
				long budgetYearId = getDateTimeBudgetYear(year, budgetYearList);
				if (budgetYearId > 0) {
					List<Object> table = new ArrayList<>(2);
					table.add(budgetYearId);
					table.add(costApply.get("FID"));
					updateList.add(table.toArray());
				}
			}
			if (CollectionUtils.isNotEmpty(updateList)) {
				String sql = "UPDATE T_OCMEM_MCOST_APPLY SET FBUDGETYEARID =? WHERE FID =?";
				DB.executeBatch(DBRoute.of("drp"), sql, updateList);
			}
		}
	}
	
	/**
	 * Same flow, applied to the adjustment bills; here the business date FBIZDATE decides the
	 * period instead of a bill date.
	 */
	private static void updateBudgetAdjustBillList(List<BudgetYear> budgetYearList) {
		if (CollectionUtils.isEmpty(budgetYearList)) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// FBIZDATE is read and stored under the "FYEAR" key so the matching loop stays the same as
		// in the other methods.
		sqlBuilder.append("SELECT FID,FBIZDATE,FBUDGETYEARID FROM T_OCMEM_BCADJUSTBILL WHERE FBUDGETYEARID = 0 ");
		List<Map<String, Object>> adjustBudgetList = DB.query(DBRoute.of("drp"), sqlBuilder, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> dataList = new ArrayList<>(1000);
				while (rs.next()) {
					Map<String, Object> data = new HashMap<>(2);
					data.put("FID", rs.getLong("FID"));
					data.put("FYEAR", rs.getDate("FBIZDATE"));
					dataList.add(data);
                }
				return dataList;
	        }
		});
		if (CollectionUtils.isNotEmpty(adjustBudgetList)) {
			List<Object[]> updateList = new ArrayList<>(adjustBudgetList.size());
			for (Map<String, Object> adjustBudget : adjustBudgetList) {
				Date year = (Date) adjustBudget.get("FYEAR");
				long budgetYearId = getDateTimeBudgetYear(year, budgetYearList);
				if (budgetYearId > 0) {
					List<Object> table = new ArrayList<>(2);
					table.add(budgetYearId);
					table.add(adjustBudget.get("FID"));
					updateList.add(table.toArray());
				}
			}
			if (CollectionUtils.isNotEmpty(updateList)) {
				String sql = "UPDATE T_OCMEM_BCADJUSTBILL SET FBUDGETYEARID =? WHERE FID =?";
				DB.executeBatch(DBRoute.of("drp"), sql, updateList);
			}
		}
		
	}

	/**
	 * Same flow for the budget record table, whose FYEAR column is read with getDate and therefore
	 * treated as a date, not as a year number.
	 */
	private static void updateBudgetRecordList(List<BudgetYear> budgetYearList) {
		if (CollectionUtils.isEmpty(budgetYearList)) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The rows selected here are the ones still holding the sentinel 0; rows already linked to
		// a period are excluded.
		sqlBuilder.append("SELECT FID,FYEAR,FBUDGETYEARID FROM T_OCMEM_BGRECORD WHERE FBUDGETYEARID = 0 ");
		List<Map<String, Object>> budgetRecordList = DB.query(DBRoute.of("drp"), sqlBuilder, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> dataList = new ArrayList<>(1000);
				while (rs.next()) {
					Map<String, Object> data = new HashMap<>(2);
					data.put("FID", rs.getLong("FID"));
					data.put("FYEAR", rs.getDate("FYEAR"));
					dataList.add(data);
                }
				return dataList;
	        }
		});
		if (CollectionUtils.isNotEmpty(budgetRecordList)) {
			List<Object[]> updateList = new ArrayList<>(budgetRecordList.size());
			for (Map<String, Object> budgetRecord : budgetRecordList) {
				Date year = (Date) budgetRecord.get("FYEAR");
				long budgetYearId = getDateTimeBudgetYear(year, budgetYearList);
				if (budgetYearId > 0) {
					List<Object> table = new ArrayList<>(2);
					table.add(budgetYearId);
					table.add(budgetRecord.get("FID"));
					updateList.add(table.toArray());
				}
			}
			if (CollectionUtils.isNotEmpty(updateList)) {
				String sql = "UPDATE T_OCMEM_BGRECORD SET FBUDGETYEARID =? WHERE FID =?";
				DB.executeBatch(DBRoute.of("drp"), sql, updateList);
			}
		}
	}
	
	/**
	 * Same flow for the expense budget table, again matching on its FYEAR column read as a date.
	 */
	private static void updateExpenseBudgetList(List<BudgetYear> budgetYearList) {
		if (CollectionUtils.isEmpty(budgetYearList)) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Rows with a NULL or out-of-range FYEAR stay at 0 here and are selected again on each
		// later run.
		sqlBuilder.append("SELECT FID,FYEAR,FBUDGETYEARID FROM T_OCMEM_EXPENSEBUDGET WHERE FBUDGETYEARID = 0 ");
		List<Map<String, Object>> expenseBudgetList = DB.query(DBRoute.of("drp"), sqlBuilder, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> dataList = new ArrayList<>(1000);
				while (rs.next()) {
					Map<String, Object> data = new HashMap<>(2);
					data.put("FID", rs.getLong("FID"));
					data.put("FYEAR", rs.getDate("FYEAR"));
					dataList.add(data);
                }
				return dataList;
	        }
		});
		
		if (CollectionUtils.isNotEmpty(expenseBudgetList)) {
			List<Object[]> updateList = new ArrayList<>(expenseBudgetList.size());
			for (Map<String, Object> expenseBudget : expenseBudgetList) {
				Date year = (Date) expenseBudget.get("FYEAR");
				long budgetYearId = getDateTimeBudgetYear(year, budgetYearList);
				if (budgetYearId > 0) {
					List<Object> table = new ArrayList<>(2);
					table.add(budgetYearId);
					table.add(expenseBudget.get("FID"));
					updateList.add(table.toArray());
				}
			}
			if (CollectionUtils.isNotEmpty(updateList)) {
				String sql = "UPDATE T_OCMEM_EXPENSEBUDGET SET FBUDGETYEARID =? WHERE FID =?";
				DB.executeBatch(DBRoute.of("drp"), sql, updateList);
			}
		}
	}

	/**
	 * Same flow for the assigned budget table, which the entry point fixes first; it uses the same
	 * date-to-period lookup as the other tables.
	 */
	private static void updateAssignBudgetList(List<BudgetYear> budgetYearList) {
		if (CollectionUtils.isEmpty(budgetYearList)) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The column order in this select differs from the others, but the handler reads by name,
		// so the order has no effect.
		sqlBuilder.append("SELECT FYEAR,FBUDGETYEARID,FID FROM T_OCMEM_ASSIGNBUDGET WHERE FBUDGETYEARID = 0 ");
		List<Map<String, Object>> assignBudgetList = DB.query(DBRoute.of("drp"), sqlBuilder, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> dataList = new ArrayList<>(1000);
				while (rs.next()) {
					Map<String, Object> data = new HashMap<>(2);
					data.put("FID", rs.getLong("FID"));
					data.put("FYEAR", rs.getDate("FYEAR"));
					dataList.add(data);
                }
				return dataList;
	        }
		});
		if (CollectionUtils.isNotEmpty(assignBudgetList)) {
			List<Object[]> updateList = new ArrayList<>(assignBudgetList.size());
			for (Map<String, Object> assignBudget : assignBudgetList) {
				Date year = (Date) assignBudget.get("FYEAR");
				long budgetYearId = getDateTimeBudgetYear(year, budgetYearList);
				if (budgetYearId > 0) {
					List<Object> table = new ArrayList<>(2);
					table.add(budgetYearId);
					table.add(assignBudget.get("FID"));
					updateList.add(table.toArray());
				}
			}
			
			// Every write in the six methods targets a row by FID and sets only FBUDGETYEARID, so
			// rows that are not listed and other columns are left untouched.
			if (CollectionUtils.isNotEmpty(updateList)) {
				String sql = "UPDATE T_OCMEM_ASSIGNBUDGET SET FBUDGETYEARID =? WHERE FID =?";
				DB.executeBatch(DBRoute.of("drp"), sql, updateList);
			}
		}
	}
	
}
