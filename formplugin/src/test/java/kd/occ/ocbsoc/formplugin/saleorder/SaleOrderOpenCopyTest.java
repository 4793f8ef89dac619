/*
 * Checks how the plugin shows a stored order and how it rebuilds a copy of one. Opening order 1002
 * fills balances on the receipt rows, locks an item row, builds the flat plan copy and the
 * float-bar total, and leaves the model unchanged; order 1003 shows a different set of required,
 * hidden and locked header fields. Copying 1002 drops the promotion rows, gives receipt and item
 * rows new ids, relinks combination children to the new parent id and refetches prices. Header
 * values such as the vehicle and the delivery way carry over.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormControl;
import kd.bos.host.FormRunner;
import kd.bos.host.FormView;
import kd.bos.host.Store;

/** Open a stored order; copy one. */
class SaleOrderOpenCopyTest {

	/**
	 * Passed to every open and copy so the runner attaches the edit plugin to the form.
	 */
	private static final String PLUGIN = SaleOrderEdit.class.getName();

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	private List<DynamicObject> rows(String entry) {
		return form.getModel().getEntryEntity(entry);
	}

	@Test
	void openShowsBalancesStatesPlanCopyAndSums() {
		form.open("ocbsoc_saleorder", PLUGIN, 1002L);
		FormView view = form.getView();
		// The first receipt row's balance is filled when the bill opens.
		assertEquals(0, new BigDecimal(500).compareTo(rows("recentryentity").get(0).getBigDecimal("availablebalance")));
		// Row 4 is locked for item and price while row 3 stays editable, so the lock is set per
		// row and not per column.
		assertFalse(view.isEnabled("itemid", 4));
		assertFalse(view.isEnabled("taxprice", 4));
		assertTrue(view.isEnabled("itemid", 3));
		assertTrue(view.isMustInput("customerid"));
		// Copy row numbers read as item row, then plan row, with one copy row for each plan row.
		assertEquals(List.of("2_1", "3_1", "4_1", "5_1"),
				rows("plane_entry").stream().map(r -> r.getString("sub_rownumber1")).toList());
		// The float bar sums approveqty over the item rows and holds the total as text.
		assertEquals("24", ((FormControl) view.getControl("itementry")).getFloatButtomData().get("approveqty"));
		// Filling display values on open must not mark the model as changed.
		assertFalse(form.getModel().getDataChanged());

		form.open("ocbsoc_saleorder", PLUGIN, 1003L);
		view = form.getView();
		assertTrue(view.isMustInput("salechannelid") && view.isVisible("salechannelid"));
		assertFalse(view.isVisible("orderlinetypeid") || view.isVisible("plane_entrypanel"));
		assertFalse(view.isEnabled("billtypeid", -1) || view.isEnabled("billtypedata", -1));
	}

	@Test
	void copyDropsPromotionsRefetchesPricesAndRelinksCombination() {
		// Opens a new bill filled from stored order 1002.
		form.copy("ocbsoc_saleorder", PLUGIN, 1002L);
		DynamicObject bill = form.getModel().getDataEntity();
		List<DynamicObject> items = rows("itementry");
		assertEquals(4, items.size());
		assertEquals(0, rows("promotion_entry").size());
		assertEquals(4, rows("recentryentity").size());
		// Copied receipt rows carry id 0 rather than the ids of the source rows.
		assertEquals(0L, rows("recentryentity").get(0).getLong("id"));
		assertNull(bill.get("promotionupatetime"));
		long parentId = items.get(0).getLong("id");
		// The parent row gets a new id, so its children must point to that id and not to the
		// stored parent's 12001.
		assertNotEquals(12001L, parentId);
		assertEquals(List.of(parentId, parentId), List.of(items.get(1).getLong("combineparentid"),
				items.get(2).getLong("combineparentid")));
		assertEquals(0, new BigDecimal(50).compareTo(items.get(0).getBigDecimal("taxprice")));
		// The price without tax follows from the tax price: 50 / 1.13 = 44.2478 at four places.
		assertEquals(0, new BigDecimal("44.2478").compareTo(items.get(0).getBigDecimal("price")));
		assertEquals(0, new BigDecimal(15).compareTo(items.get(1).getBigDecimal("taxprice")));
		assertEquals(0, new BigDecimal(50).compareTo(items.get(0).getBigDecimal("standardamount")));
		// The receivable sum is rebuilt from the refetched prices, not copied from the source
		// bill.
		assertEquals(0, new BigDecimal(250).compareTo(bill.getBigDecimal("sumreceivableamount")));
		assertEquals(1001L, bill.getLong("vehicleid"));
		assertEquals("B", bill.getString("deliveryway"));
		// Drains messages so the empty list below shows that setting approveqty produced none.
		form.take();
		form.set("approveqty", "24", 3);
		assertEquals(List.of(), form.take());
		// Row 3's new quantity times its tax price gives the tax amount: 24 x 10 = 240.
		assertEquals(0, new BigDecimal(240).compareTo(items.get(3).getBigDecimal("taxamount")));
	}
}
