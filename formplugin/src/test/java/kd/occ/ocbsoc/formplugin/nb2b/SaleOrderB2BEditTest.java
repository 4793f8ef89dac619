/*
 * Drives the portal sale-order edit plugin through a FormRunner over the example data, logged in
 * as user 1004. It covers login defaults, turning cart lines into rows, supplier changes behind a
 * confirm box, and quantity locking. Header fields are addressed with row index -1 and entry
 * fields with a row index. take() returns the lines the form has emitted, such as messages,
 * filters and F7 lists. Tests call take() once before an action to discard earlier output, so that
 * the next take() holds only that action's lines.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** The portal order form as the portal user 1004 (login channel 1001, supplier 1001). */
class SaleOrderB2BEditTest {

	private static final String ORDER = "ocbsoc_saleorder";

	private final FormRunner form = new FormRunner();

	/**
	 * Each test reopens the example data and logs in again, because the defaults the form fills
	 * come from the login user.
	 */
	@BeforeEach
	void login() {
		Store.open("../example/data");
		form.user(1004);
	}

	/**
	 * A null cart opens a plain new order with no parameters; otherwise the JSON string is passed
	 * as the shopcarparam parameter.
	 */
	private void openNew(String cart) {
		form.openNew(ORDER, SaleOrderB2BEdit.class.getName(), cart == null ? Map.of() : Map.of("shopcarparam", cart));
	}

	/**
	 * Reads a header base-data field as its id; an empty field reads as 0.
	 */
	private long id(String field) {
		return form.getModel().getDataEntity().getLong(field);
	}

	/**
	 * Gives the item id of each itementry row in row order; an empty row contributes 0.
	 */
	private List<Long> rowItems() {
		return form.getModel().getEntryEntity("itementry").stream().map(r -> r.getLong("itemid")).toList();
	}

	@Test
	void newOrderTakesTheLoginDefaults() {
		openNew(null);
		assertEquals(List.of(1001L, 1011L, 1001L, 100000L), List.of(id("supplierid"), id("saleorgid"),
				id("orderchannelid"), id("billtypedata")));
		assertEquals("0", form.getModel().getValue("isvaletorder"));
		assertEquals("2", form.getModel().getValue("sourceapply"));
		assertTrue(form.getModel().getValue("billno").toString().startsWith("SALEORDER-"));
	}

	@Test
	void cartLinesBecomeRowsAndLeaveTheCartOnSave() {
		openNew("{\"orderChannelId\":1001,\"saleOrgId\":1011,\"cardList\":[1001,1003]}");
		assertEquals(List.of(1001L, 1004L, 1001L, 1003L), rowItems());
		List<DynamicObject> rows = form.getModel().getEntryEntity("itementry");
		// The pack row needs a real id because each of its child rows points at it through
		// combineparentid, while stand-alone rows carry 0.
		long parent = rows.get(1).getLong("id");
		assertNotEquals(0L, parent);
		assertEquals(List.of(0L, 0L, parent, parent), rows.stream().map(r -> r.getLong("combineparentid")).toList());
		assertEquals(0, new BigDecimal("2").compareTo(rows.get(2).getBigDecimal("approveqty")));
		// Cola 6 x 10 and the pack's children 2 x 15 and 1 x 20; the pack row itself is not counted.
		assertEquals(0, new BigDecimal("110").compareTo((BigDecimal) form.getModel().getValue("sumreceivableamount")));
		// Once the cart has filled the rows, the supplier can no longer be edited.
		assertFalse(form.getView().isEnabled("supplierid", -1));
		form.op("save");
		List<Object> cart = Store.rows("ocbmall_cart").stream().map(DynamicObject::getPkValue).toList();
		assertTrue(cart.contains(1002L) && !cart.contains(1001L) && !cart.contains(1003L));
	}

	@Test
	void cartLineOfAnItemNotMarketableForTheChannelIsSkipped() {
		// Sales Org South does not sell snacks (1003) to Dealer A.
		openNew("{\"orderChannelId\":1001,\"saleOrgId\":1012,\"cardList\":[1001,2401]}");
		assertEquals(List.of(1001L), rowItems());
		assertEquals(1004L, id("supplierid"));
	}

	@Test
	void openedOrderNeedsInvoiceWhenItHasAnInvoiceType() {
		// Stored orders 1001 and 1003 differ only in whether an invoice type is set, and
		// needinvoice follows that.
		form.open(ORDER, SaleOrderB2BEdit.class.getName(), 1001L);
		assertEquals(true, form.getModel().getValue("needinvoice"));
		form.open(ORDER, SaleOrderB2BEdit.class.getName(), 1003L);
		assertEquals(false, form.getModel().getValue("needinvoice"));
	}

	@Test
	void confirmedSupplierChangeClearsRowsAndTakesTheBillTypeOfItsSupplyRelation() {
		openNew(null);
		form.addRow("itementry");
		form.set("itemid", "1001", 0);
		form.take();
		// Picking another supplier first raises a confirm box. The line taken at that point shows
		// that the supplier F7 was limited to enabled supply relations of channel 1001, and the
		// old supplier is still in place.
		form.select("supplierid", List.of(2401L), -1);
		assertTrue(form.take().get(0).contains("filter [(orderchannel = 1001) AND (enable = '1')]"));
		assertEquals(1001L, id("supplierid"));
		// Confirming applies supplier 2401 together with sales channel 1005 and bill type 100004
		// from its supply relation, and it clears the rows down to one empty row.
		form.confirm(true);
		assertEquals(List.of(2401L, 1005L, 100004L), List.of(id("supplierid"), id("salechannelid"), id("billtypedata")));
		assertEquals(List.of(0L), rowItems());
		// Discards earlier output so that the next line read is the bill-type F7 list, now
		// narrowed to 100004.
		form.take();
		form.f7("billtypedata", -1);
		assertTrue(form.take().get(0).endsWith("-> [100004]"));
	}

	@Test
	void requestedQtyDrivesApprovedQtyWhichIsLockedOnceAnItemIsChosen() {
		// approveqty can be edited on an empty row. After an item is set, a reqqty of 12 is copied
		// into approveqty and the field is locked.
		openNew(null);
		form.addRow("itementry");
		assertTrue(form.getView().isEnabled("approveqty", 0));
		form.set("itemid", "1001", 0);
		form.set("reqqty", "12", 0);
		assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) form.getModel().getValue("approveqty", 0)));
		assertFalse(form.getView().isEnabled("approveqty", 0));
	}

	// The parent's handling of another confirm box runs once (one plan, one message).
	@Test
	void parentConfirmCallBackRunsOnce() {
		form.open(ORDER, SaleOrderB2BEdit.class.getName(), 1001L);
		form.set("reqqty", "600", 0);
		form.row("itementry", 0);
		form.click("gendeliverplan");
		// gendeliverplan on row 0, with a requested quantity of 600, raises a confirm box;
		// confirming it must produce exactly one message line.
		form.take();
		form.confirm(true);
		assertEquals(1, form.take().stream().filter(s -> s.startsWith("message:")).count());
	}

	// After a refused supplier change the old supplier stays and the form goes on reacting.
	@Test
	void refusedSupplierChangeKeepsTheFormReacting() {
		openNew(null);
		form.addRow("itementry");
		form.set("itemid", "1001", 0);
		form.select("supplierid", List.of(1004L), -1);
		// Answers no to the confirm box raised for supplier 1004.
		form.confirm(false);
		form.set("reqqty", "12", 0);
		assertEquals(1001L, id("supplierid"));
		assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) form.getModel().getValue("approveqty", 0)));
	}
}
