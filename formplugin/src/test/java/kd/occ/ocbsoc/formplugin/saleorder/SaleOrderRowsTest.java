/*
 * Adds and deletes item rows. A new row takes the channel defaults and the header request date.
 * Deleting through the toolbar recalculates the receivable sum and the plan copy. A combination
 * child row cannot be deleted on its own, while deleting the parent removes it together with its
 * children. On a bill with matched promotions, the first delete asks to cancel the match. The
 * delete helper selects one row and runs the deleteentry operation.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** Add and delete item rows. */
class SaleOrderRowsTest {

	private static final String PLUGIN = SaleOrderEdit.class.getName();

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	private List<Long> items() {
		return form.getModel().getEntryEntity("itementry").stream().map(r -> r.getLong("itemid")).toList();
	}

	private void delete(int row) {
		form.row("itementry", row);
		form.op("deleteentry");
	}

	private void sum(String expected) {
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) form.getModel().getValue("sumreceivableamount")));
	}

	@Test
	void newRowTakesTheChannelsDefaults() {
		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
		form.addRow("itementry");
		// Row 2 is the new row, after the two stored rows.
		DynamicObject r = form.getModel().getEntryRowEntity("itementry", 2);
		assertEquals(List.of(1001L, 1002L, 1004L, 1001L, 1001L), List.of(r.getLong("entryreceivechannelid"),
				r.getLong("invoicechannelid"), r.getLong("paychannelid"), r.getLong("orderlinetypeid"),
				r.getLong("entryreceiveaddressid")));
		// The row's request date is copied from the header.
		assertEquals(form.getModel().getValue("requestdate"), r.get("entryrequestdate"));
	}

	@Test
	void deleteThroughTheToolbarRecalculatesTotalsAndPlanCopy() {
		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
		delete(1);
		assertEquals(List.of(1001L), items());
		// Only item 1001 is left, and 100 is its receivable.
		sum("100");
		assertEquals(1, form.getModel().getEntryRowCount("plane_entry"));
	}

	@Test
	void combinationChildIsRefusedAndParentTakesItsChildren() {
		form.openNew("ocbsoc_saleorder", PLUGIN, Map.of("saleorgid", "1011", "istax", "true"));
		form.set("orderchannelid", "1001", -1);
		form.select("itemid", List.of(1004L), 0);
		form.set("approveqty", "2", 0);
		form.addRow("itementry");
		form.select("itemid", List.of(1001L), 3);
		form.set("approveqty", "6", 3);
		form.take();
		// Row 1 is a child of the combination on row 0, so deleting it is refused.
		delete(1);
		assertEquals("message: 请选择组合商品中的父件商品行进行删行操作。", form.take().get(0));
		// The rows are parent 1004, its children 1001 and 1003, then the added 1001.
		assertEquals(List.of(1004L, 1001L, 1003L, 1001L), items());
		delete(0);
		// Deleting the parent also takes both children, leaving 6 x 10 = 60.
		assertEquals(List.of(1001L), items());
		sum("60");
		assertEquals(1, form.getModel().getEntryRowCount("plane_entry"));
	}

	@Test
	void promotionMatchedBillAsksBeforeTheFirstDelete() {
		form.open("ocbsoc_saleorder", PLUGIN, 1002L);
		form.click("deleterow2");
		delete(3);
		// On a matched bill the delete waits for an answer, and all five rows are still there.
		assertTrue(form.take().get(0).startsWith("confirm cancelmatchPromotion YesNo"));
		assertEquals(5, items().size());
		form.confirm(false);
		// Only the first delete asks; after a no, this delete removes row 3 and the row with id
		// 12005 moves up to index 3.
		delete(3);
		assertEquals(List.of(1004L, 1001L, 1003L, 1001L), items());
		assertEquals(12005L, form.getModel().getEntryRowEntity("itementry", 3).getLong("id"));
	}
}
