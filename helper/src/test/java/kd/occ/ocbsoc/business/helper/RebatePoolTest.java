/*
 * Tests the batch occupy and use updates that the helper makes to rebate accounts for each order
 * operation. Each check reads one account's amounts as the text "occupied/used". Submit, audit,
 * unaudit and cancel move order 2603's incentive amount between occupied and used. A change order
 * with negative rows is run with the change-order flag set to true.
 */
package kd.occ.ocbsoc.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The rebate account pool updated on submit, unsubmit, audit, unaudit and business validation. */
class RebatePoolTest {

	/**
	 * Ids of three occba_rebateaccount records in the example data.
	 */
	private static final long REBATE = 2601, PAYMENT = 2602, INCENTIVE = 2603;

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	@Test
	void submitOccupiesTheIncentive() {
		DynamicObject[] orders = { order("ocbsoc_saleorder", 2603), order("ocbsoc_saleorder", 2604) };
		// false is passed for ordinary sale orders; the change-order test passes true for an
		// ocbsoc_xsaleorder.
		assertTrue(SaleOrderHelper.batchUpdateOccupyAmountBySubmit(orders, false).isSuccess());
		assertEquals("10/0", pool(INCENTIVE));
		// An empty array is expected to give null rather than a successful empty result.
		assertNull(SaleOrderHelper.batchUpdateOccupyAmountBySubmit(new DynamicObject[0], false));
	}

	@Test
	void updateTypePerOperation() {
		DynamicObject[] orders = { order("ocbsoc_saleorder", 2603) };
		// The expected sequence on the incentive account is: submit gives 10/0, audit moves the 10
		// to used (0/10), unaudit moves it back (10/0), and cancel releases it (0/0).
		SaleOrderHelper.batchUpdateOccupyAmountBySubmit(orders, false);
		SaleOrderHelper.batchUpdateOccupyAmountByAudit(orders, false);
		assertEquals("0/10", pool(INCENTIVE));
		SaleOrderHelper.batchUpdateOccupyAmountByUnAudit(orders, false);
		assertEquals("10/0", pool(INCENTIVE));
		SaleOrderHelper.batchUpdateOccupyAmountByCancel(orders, false);
		assertEquals("0/0", pool(INCENTIVE));
		// a payment row paid at submit is released on unaudit, the occupied amount left alone
		SaleOrderHelper.batchUpdateOccupyAmountByUnAudit(new DynamicObject[] { order("ocbsoc_saleorder", 2601) }, false);
		assertEquals("0/50", pool(PAYMENT));
		assertEquals("20/0", pool(REBATE));
	}

	@Test
	void changeOrderFlipsNegativeAmounts() {
		DynamicObject[] change = { order("ocbsoc_xsaleorder", 2611) };
		// the row copied from the order sends nothing; -5 releases use on audit
		SaleOrderHelper.batchUpdateOccupyAmountByAudit(change, true);
		assertEquals("5/15", pool(REBATE));
		// Unaudit is expected to return the 5 to used, giving 5/20 with the occupied 5 unchanged.
		SaleOrderHelper.batchUpdateOccupyAmountByUnAudit(change, true);
		assertEquals("5/20", pool(REBATE));
		// the payment row went from 100 to 80
		SaleOrderHelper.batchUpdateAccountAmountByBizValid(change);
		assertEquals("0/130", pool(PAYMENT));
	}

	// occupied/used
	private static String pool(long account) {
		DynamicObject a = Store.find("occba_rebateaccount", account);
		// Trailing zeros are stripped, so stored scales such as 10.00 compare as 10.
		return a.getBigDecimal("occupyamount").stripTrailingZeros().toPlainString() + "/"
				+ a.getBigDecimal("useamount").stripTrailingZeros().toPlainString();
	}

	private static DynamicObject order(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}
}
