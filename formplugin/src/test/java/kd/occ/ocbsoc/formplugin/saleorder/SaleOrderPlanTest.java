/*
 * Exercises the delivery plan rows held under each item row and plane_entry, a flat copy with one
 * row per plan row, numbered as item row, then plan row. Each test opens order 1001; one helper
 * reads the copy column by column as strings, and another reads a plan row through its item row's
 * sub entry collection. Generating, adding and deleting plan rows, and later edits to item
 * quantities or copy fields, must keep the two lists in step, and an edit to a copy row is written
 * back to its plan row.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** Delivery plan rows and their flat copy plane_entry. */
class SaleOrderPlanTest {

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
		form.open("ocbsoc_saleorder", SaleOrderEdit.class.getName(), 1001L);
	}

	/**
	 * String.valueOf turns a null cell into the text null, so every row still yields an entry at
	 * its position.
	 */
	private List<String> copy(String field) {
		return form.getModel().getEntryEntity("plane_entry").stream().map(r -> String.valueOf(r.get(field)))
				.toList();
	}

	/**
	 * Reads the plan row directly from the bill, not through the copy, so write-back from the copy
	 * can be checked.
	 */
	private DynamicObject plan(int itemRow, int row) {
		return form.getModel().getDataEntity().getDynamicObjectCollection("itementry").get(itemRow)
				.getDynamicObjectCollection("subentryentity").get(row);
	}

	@Test
	void generateNeedsARowAndAsksWhenPlanRowsExist() {
		// With no item row selected, the button is refused with a tip.
		form.click("gendeliverplan");
		assertEquals(List.of("tip: 请先选择商品明细分录行。", "click gendeliverplan: cancelled"), form.take());
		// Selects item rows 0 and 1.
		form.row("itementry", 0, 1);
		form.click("gendeliverplan");
		// Existing plan rows make the plugin ask before it generates new ones.
		assertTrue(form.take().get(0).startsWith("confirm gendeliverplan YesNo"));
		form.confirm(true);
		assertEquals(List.of("1_1", "2_1", "2_2"), copy("sub_rownumber1"));
		assertEquals(0, new BigDecimal(4).compareTo(plan(1, 1).getBigDecimal("sub_baseqty")));
	}

	@Test
	void addedAndDeletedPlanRowsKeepTheCopy() {
		form.row("itementry", 0, 1);
		// Adding a plan row while two item rows are selected is refused: exactly one must be
		// selected.
		form.click("plan_addrow_e");
		assertEquals("tip: 请选择一行商品明细。", form.take().get(0));
		form.row("itementry", 0);
		form.click("plan_addrow_e");
		form.addRow("subentryentity");
		assertEquals(List.of("1_1", "1_2", "2_1"), copy("sub_rownumber1"));
		// The new plan row takes a default distribution mode.
		assertEquals(926596971228197888L, plan(0, 1).getLong("distributionmodeid"));
		form.row("plane_entry", 0);
		form.click("plan_deleterow_e");
		// Deleting copy row 0 also deletes its plan row, which leaves one plan row under item row
		// 0.
		form.deleteRows("plane_entry", 0);
		assertEquals(List.of("1_1", "2_1"), copy("sub_rownumber1"));
		assertEquals(1, form.getModel().getEntryRowCount("subentryentity"));
	}

	@Test
	void laterChangesKeepOneCopyRowPerPlanRow() {
		// New quantities rewrite each item row's single plan row instead of adding more rows.
		form.set("approveqty", "12", 0);
		form.set("approveqty", "1", 1);
		assertEquals(List.of("1_1", "2_1"), copy("sub_rownumber1"));
		assertEquals(List.of("12", "1"), copy("sub_qty1").stream().map(q -> new BigDecimal(q).stripTrailingZeros()
				.toPlainString()).toList());
		form.set("sub_stockorgid1", "1012", 0);
		// Changing the stock org in the copy clears the plan row's warehouse and writes the new
		// org.
		assertNull(plan(0, 0).get("sub_warehouseid"));
		assertEquals(1012L, plan(0, 0).getLong("sub_stockorgid"));
		// Editing the quantity in the copy sets the plan row's base quantity.
		form.set("sub_qty1", "7", 0);
		assertEquals(0, new BigDecimal(7).compareTo(plan(0, 0).getBigDecimal("sub_baseqty")));
	}
}
