package kd.occ.ocbsoc.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Close and unclose release or reuse the pool and close or reopen the source order. */
class CloseReleaseTest {

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	@Test
	void closeThenUnclose() {
		// 2602 came from 2601; 2604 has no receipt rows
		assertTrue(SaleOrderHelper.releaseRebateAccountBySaleOrderClose(orders()).isSuccess());
		// 2602 releases 50; 2601 its rebate 20 and the 6 of 10 not shipped, 60
		assertEquals("0/40", use());
		DynamicObject source = source();
		assertEquals("B", source.getString("closestatus"));
		assertEquals(Store.getUserId(), source.getLong("closerid"));
		assertNotNull(source.get("closetime"));

		assertTrue(SaleOrderHelper.releaseRebateAccountBySaleOrderUnClose(orders()).isSuccess());
		assertEquals("20/150", use());
		source = source();
		assertEquals("A", source.getString("closestatus"));
		assertEquals(0L, source.getLong("closerid"));
		assertNull(source.get("closetime"));
		assertNull(SaleOrderHelper.releaseRebateAccountBySaleOrderClose(new DynamicObject[0]));
	}

	@Test
	void sourceFilteredByCloseStatus() {
		// unclose leaves an open source alone
		SaleOrderHelper.releaseRebateAccountBySaleOrderUnClose(orders());
		assertEquals("20/200", use());
		assertEquals("A", source().getString("closestatus"));
		SaleOrderHelper.releaseRebateAccountBySaleOrderClose(orders());
		// close leaves a closed source alone (a second release would overdraw): only 2602 releases again
		assertTrue(SaleOrderHelper.releaseRebateAccountBySaleOrderClose(orders()).isSuccess());
		assertEquals("0/40", use());
	}

	private static DynamicObject[] orders() {
		return new DynamicObject[] { order(2602), order(2604) };
	}

	private static DynamicObject source() {
		return order(2601);
	}

	// used amounts of the rebate and the prepayment account
	private static String use() {
		return Store.find("occba_rebateaccount", 2601L).getBigDecimal("useamount").stripTrailingZeros().toPlainString()
				+ "/" + Store.find("occba_rebateaccount", 2602L).getBigDecimal("useamount").stripTrailingZeros()
						.toPlainString();
	}

	private static DynamicObject order(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "ocbsoc_saleorder");
	}
}
