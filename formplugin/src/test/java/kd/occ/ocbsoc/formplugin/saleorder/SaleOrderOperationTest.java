/*
 * Runs bill operations through the form and checks status changes, the present dialog step and the
 * delivery record tab. Submitting order 1001 first matches promotions and holds until the present
 * dialog returns, then the submit finishes; save is held the same way on its own callback. When a
 * submit fails on a bill that was already submitted, the form goes back to draft while the stored
 * bill keeps its status. The delivery tab loads its embedded list once per bill, loads it again on
 * refresh, and loads a new list after moving to the next bill.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** Save, submit and the other operations from the form; refresh, navigation, delivery-record tab. */
class SaleOrderOperationTest {

	private static final String PLUGIN = SaleOrderEdit.class.getName();

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	/**
	 * Reads a header field from the live data entity.
	 */
	private Object header(String field) {
		return form.getModel().getDataEntity().get(field);
	}

	// The present dialog of PP02 is open: the user takes the cola.
	private void takeCola() {
		// Finds the promotion row that offers item 1001 as a selectable present; orElseThrow fails
		// the test if matching produced no such row.
		long cola = form.getModel().getEntryEntity("promotion_entry").stream()
				.filter(r -> r.getBoolean("selectpresent") && r.getLong("itemid_p") == 1001L).findFirst().orElseThrow()
				.getLong("id");
		// Returns the dialog's choice as JSON: two of that present, with a sum amount of 0.
		form.returnData("[{\"promotionentryid\":" + cola + ",\"presentqty\":2,\"presentsumamount\":0}]");
	}

	@Test
	void submitMatchesPromotionsAndWaitsForThePresents() {
		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
		form.op("submit");
		// Only the second message is checked: the submit is cancelled while presents are still
		// pending, and the status stays A.
		assertEquals(List.of("operation submit cancelled"), form.take().subList(1, 2));
		assertEquals("A", header("billstatus"));
		takeCola();
		// Returning the presents resumes the submit that was held.
		assertTrue(form.take().contains("operation submit done"));
		assertEquals("B", header("billstatus"));
		assertEquals(3, form.getModel().getEntryRowCount("promotion_entry"));
		assertEquals(4, form.getModel().getEntryRowCount("itementry"));
		// The first row's tax amount is 95 once the promotion discount of 5 is taken off.
		assertEquals(95, form.getModel().getEntryRowEntity("itementry", 0).getBigDecimal("taxamount").intValue());
		form.op("audit");
		form.op("unaudit");
		form.op("bizclose");
		// After audit, unaudit and business close, the bill status is A and the close status is B.
		assertEquals(List.of("A", "B"), List.of(header("billstatus"), header("closestatus")));
	}

	@Test
	void saveWithPresentsPendingAsksForThemAndAFailedSubmitReturnsToDraft() {
		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
		form.op("submit");
		form.take();
		form.op("save");
		// Save is held as well; the first message ends with a callback named save.
		assertTrue(form.take().get(0).endsWith("callback save"));
		takeCola();
		assertEquals(List.of("operation save done"), form.take());

		form.open("ocbsoc_saleorder", PLUGIN, 1003L);
		form.op("submit");
		assertEquals("B", header("billstatus"));
		// Quantity 0 makes the second submit fail, so the form falls back to A while the stored
		// bill stays B.
		form.set("approveqty", "0", 0);
		form.op("submit");
		assertEquals("A", header("billstatus"));
		assertEquals("B", Store.find("ocbsoc_saleorder", 1003L).getString("billstatus"));
	}

	@Test
	void deliveryTabLoadsOncePerBillAndRefreshReloadsIt() {
		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
		form.tab("deliveryrecordtb");
		// The second click on the tab must not load the list again, so only one message appears.
		form.tab("deliveryrecordtb");
		List<String> shown = form.take();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).startsWith("form ocbsoc_orderdeli_record InContainer in deliveryrecordtb"));
		assertTrue(shown.get(0).endsWith("(deliverydetail.mainbillid = 1001)}"));
		form.op("refresh");
		// Refresh loads the same list again with the same filter.
		assertEquals(shown.get(0), form.take().get(0));
		form.op("next");
		assertEquals(1002L, header("id"));
		form.tab("deliveryrecordtb");
		// After moving to the next bill, the list for bill 1002 is the second message and its
		// filter carries the new id.
		assertTrue(form.take().get(1).endsWith("(deliverydetail.mainbillid = 1002)}"));
	}
}
