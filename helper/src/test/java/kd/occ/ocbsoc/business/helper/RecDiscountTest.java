/*
 * Tests that calRecDiscount spreads an order's receipt discount over its rows in proportion to
 * their amounts, lowers each row's taxamount by its share, and spreads the knead tax over a row's
 * plan sub rows. The row with the highest price takes the rounding remainder. CancelCalRecDiscount
 * is expected to undo both spreads, and a receipt row marked isshareoffset is expected to land on
 * one row only.
 */
package kd.occ.ocbsoc.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The receipt discount and the knead tax spread over an order's rows, and their cancel. */
class RecDiscountTest {

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	@Test
	void spreadsDiscountAndKneadTaxThenCancels() {
		DynamicObject order = order(2603);
		DynamicObject[] orders = { order, order(1002) };
		// Both orders go through one call.
		SaleOrderHelper.calRecDiscount(orders);
		// 10 over 30, 30 and 120: the highest price takes the remainder (6.66, not 6.67)
		assertEquals(List.of("1.67", "1.67", "6.66"), values(order, "recdiscount"));
		// Each taxamount drops by its share: 30 - 1.67 = 28.33 and 120 - 6.66 = 113.34.
		assertEquals(List.of("28.33", "28.33", "113.34"), values(order, "taxamount"));
		// row 1 takes 141.67 less the specified 110, split 1:2 over its plan rows, the last the remainder
		assertEquals(List.of("10.56", "21.11"), subValues(order, "kneadtaxamount"));
		assertEquals(List.of("10", "20"), subValues(order, "substandardamount"));
		// combined parent (row 1) gets no share
		assertEquals(List.of("0", "3.91", "2.61", "43.48", "0"), values(orders[1], "recdiscount"));

		// After cancel, the header is expected to show 10 received and 180 - 10 = 170 unreceived.
		SaleOrderHelper.CancelCalRecDiscount(orders);
		assertEquals(List.of("30", "30", "120"), values(order, "taxamount"));
		assertEquals(List.of("0", "0"), subValues(order, "kneadtaxamount"));
		assertEquals("10/170", order.getBigDecimal("sumrecamount") + "/" + order.getBigDecimal("sumunrecamount"));
	}

	@Test
	void rebateRowsAreSpreadPerAccount() {
		DynamicObject order = order(2601);
		// Marking the first receipt row isshareoffset is expected to put the whole 20 on the
		// second row, whose taxamount falls to 0, while the first row keeps 100.
		order.getDynamicObjectCollection("recentryentity").get(0).set("isshareoffset", true);
		SaleOrderHelper.calRecDiscount(new DynamicObject[] { order });
		assertEquals(List.of("0", "20"), values(order, "recdiscount"));
		assertEquals(List.of("100", "0"), values(order, "taxamount"));
	}

	private static List<String> values(DynamicObject order, String field) {
		// Values are stripped of trailing zeros, so 1.670 reads as 1.67 and 0.00 as 0.
		return order.getDynamicObjectCollection("itementry").stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString())
				.toList();
	}

	private static List<String> subValues(DynamicObject order, String field) {
		return order.getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("subentryentity")
				.stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString()).toList();
	}

	private static DynamicObject order(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "ocbsoc_saleorder");
	}
}
