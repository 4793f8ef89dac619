/*
 * Loads sale order 2603 from the data folder (args[0], else "example/data"), spreads its discount
 * with calRecDiscount, and prints each row's recdiscount and taxamount. It then prints rebate
 * account 2603's occupyamount before and after batchUpdateOccupyAmountBySubmit runs on the same
 * in-memory order.
 */
package kd.occ.ocbsoc.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/** Calls SaleOrderHelper on a sample order: the discount spread, then the rebate pool on submit. */
public class HelperExample {

	public static void main(String[] args) {
		Store.open(args.length > 0 ? args[0] : "example/data");
		DynamicObject order = BusinessDataServiceHelper.loadSingle(2603L, "ocbsoc_saleorder");
		SaleOrderHelper.calRecDiscount(new DynamicObject[] { order });
		for (DynamicObject row : order.getDynamicObjectCollection("itementry")) {
			System.out.println("row " + row.getInt("seq") + ": recdiscount " + row.getBigDecimal("recdiscount")
					+ ", taxamount " + row.getBigDecimal("taxamount"));
		}
		System.out.println("incentive occupied: " + occupied());
		SaleOrderHelper.batchUpdateOccupyAmountBySubmit(new DynamicObject[] { order }, false);
		System.out.println("after submit: " + occupied());
	}

	private static Object occupied() {
		// The account is loaded again on each call, so the two prints come from separate reads.
		return BusinessDataServiceHelper.loadSingle(2603L, "occba_rebateaccount").getBigDecimal("occupyamount");
	}
}
