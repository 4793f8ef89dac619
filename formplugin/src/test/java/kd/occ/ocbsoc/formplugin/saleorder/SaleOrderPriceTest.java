/*
 * Checks the price fields of item rows on a new taxed order for sale org 1011 and order channel
 * 1001, which starts with item 1001 at quantity 12 in row 0. The plugin refuses a unit discount
 * above the tax price and a tax price below the discount, and puts back the previous value. A
 * present row loses its prices and takes the present line type. Offset line types feed the receipt
 * row's bill amount, and combination children share the parent's discount in proportion to their
 * prices.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** List prices, discount limits, present rows, receipt amounts per line type. */
class SaleOrderPriceTest {

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void newOrder() {
		Store.open("../example/data");
		form.openNew("ocbsoc_saleorder", SaleOrderEdit.class.getName(), Map.of("saleorgid", "1011", "istax", "true"));
		form.set("orderchannelid", "1001", -1);
		pick(1001, 0, "12");
	}

	/**
	 * A new bill already has row 0, so a row is added only for later rows; messages are drained so
	 * each step starts with an empty queue.
	 */
	private void pick(long item, int row, String qty) {
		if (row > 0) {
			form.addRow("itementry");
		}
		form.select("itemid", List.of(item), row);
		form.set("approveqty", qty, row);
		form.take();
	}

	/**
	 * Compares decimals by value, so 10 and 10.00 are equal; a negative row reads a header field.
	 */
	private void eq(String expected, String key, int row) {
		Object v = row < 0 ? form.getModel().getValue(key) : form.getModel().getValue(key, row);
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) v), key + " " + row + ": " + v);
	}

	private DynamicObject rec(int row) {
		return form.getModel().getEntryRowEntity("recentryentity", row);
	}

	@Test
	void discountAbovePriceAndPriceBelowDiscountArePutBack() {
		// A discount of 15 is above the tax price of 10, so it is refused and reset to 0.
		form.set("pricediscount", "15", 0);
		assertEquals(List.of("tip: 单位折扣不能大于含税单价。"), form.take());
		eq("0", "pricediscount", 0);
		form.set("pricediscount", "1", 0);
		eq("1", "oldpricediscount", 0);
		// The discount comes off each unit: (10 - 1) x 12 = 108.
		eq("108", "taxamount", 0);
		form.set("taxprice", "0.5", 0);
		assertEquals(List.of("tip: 含税单价不能小于单位折扣。"), form.take());
		// A tax price of 0.5 is below the discount of 1, so it is refused and 10 comes back.
		eq("10", "taxprice", 0);
	}

	@Test
	void presentRowLosesItsPricesAndGetsThePresentLineType() {
		pick(1002, 1, "2");
		form.set("ispresent", "true", 1);
		eq("0", "taxprice", 1);
		eq("0", "taxamount", 1);
		assertEquals(1275450424601722880L, form.getModel().getDataEntity().getDynamicObjectCollection("itementry")
				.get(1).getLong("orderlinetypeid"));
		assertFalse(form.getView().isEnabled("taxprice", 1));
		// With the present priced at 0 only row 0 counts: 10 x 12 = 120.
		eq("120", "sumreceivableamount", -1);
		form.set("ispresent", "false", 1);
		eq("120", "taxprice", 1);
		// Clearing the flag refetches 120 for item 1002: 120 x 2 = 240, and the sum becomes 120 +
		// 240 = 360.
		eq("240", "taxamount", 1);
		eq("360", "sumreceivableamount", -1);
		assertTrue(form.getView().isEnabled("taxprice", 1));
	}

	@Test
	void offsetLineTypesBillTheirAccountsReceiptRow() {
		pick(1002, 1, "2");
		form.set("orderlinetypeid", "1002", 0);
		// Line type 1002 on row 0 puts that row's 120 into the first receipt row's bill amount.
		assertEquals(0, new BigDecimal(120).compareTo(rec(0).getBigDecimal("billamount")));
		form.set("orderlinetypeid", "1002", 1);
		// With both rows on that line type the used amount is 120 + 240 = 360, and the balance
		// covers it.
		assertEquals(0, new BigDecimal(360).compareTo(rec(0).getBigDecimal("usedamount")));
		assertEquals("余额充足", rec(0).getString("tipmsg"));
		// Choosing the present line type sets ispresent, so row 1 drops out and the bill amount
		// goes back to 120.
		form.set("orderlinetypeid", "1275450424601722880", 1);
		assertTrue(form.getModel().getDataEntity().getDynamicObjectCollection("itementry").get(1).getBoolean("ispresent"));
		assertEquals(0, new BigDecimal(120).compareTo(rec(0).getBigDecimal("billamount")));
	}

	@Test
	void combinationChildrenShareTheParentsPriceAndDiscount() {
		pick(1004, 1, "2");
		// Parent 1004 at 50 brings its children into rows 2 and 3, priced at 15 and 20.
		eq("50", "taxprice", 1);
		eq("15", "taxprice", 2);
		eq("20", "taxprice", 3);
		// Row 2 holds 4 units at 15, which gives 60.
		eq("60", "taxamount", 2);
		form.set("pricediscount", "5", 1);
		assertEquals(List.of(), form.take());
		// A discount of 5 on 50 is 10 percent; the children get 10 percent of 15 and of 20, so 1.5
		// and 2, and row 2 becomes (15 - 1.5) x 4 = 54.
		eq("1.5", "pricediscount", 2);
		eq("2", "pricediscount", 3);
		eq("54", "taxamount", 2);
	}
}
