/*
 * Matches and cancels promotions on stored orders and checks what this does to the item rows.
 * matchTakingCola clicks the promotion button, waits for the present dialog and returns two colas,
 * after which present rows and promotion discounts appear. An edit to a matched row asks whether
 * to cancel the match first: refusing puts the value back, while accepting drops the presents, the
 * promotion rows and the discounts. The other tests check how a combination's discount is split
 * among its children by amount, and that flags set on one row do not carry over to the next.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** Match and cancel promotions; combination children's shares, per-row flags. */
class SaleOrderPromotionTest {

	private static final String PLUGIN = SaleOrderEdit.class.getName();

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	private List<DynamicObject> rows(String entry) {
		return form.getModel().getEntryEntity(entry);
	}

	// The given field of each item row, as plain text.
	private List<String> items(String field) {
		// stripTrailingZeros then toPlainString makes 10.00 read as 10 and avoids exponent forms
		// such as 1E+1.
		return rows("itementry").stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString())
				.toList();
	}

	// Matches the promotions of the open bill and takes the cola of PP02 in the present dialog.
	private void matchTakingCola() {
		// Drains earlier messages so that index 1 below belongs to this click.
		form.take();
		form.click("bar_promotion");
		// The match holds on the callback of the present dialog.
		assertTrue(form.take().get(1).endsWith("callback present_select"));
		long cola = rows("promotion_entry").stream().filter(r -> r.getBoolean("selectpresent")
				&& r.getLong("itemid_p") == 1001L).findFirst().orElseThrow().getLong("id");
		form.returnData("[{\"promotionentryid\":" + cola + ",\"presentqty\":2,\"presentsumamount\":0}]");
	}

	@Test
	void matchChoosePresentThenAnEditCancelsFirst() {
		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
		form.click("bar_cancelpromotion");
		// Cancelling on a bill with no match only shows a tip.
		assertEquals("tip: 订单未执行任何促销， 无法撤消促销。", form.take().get(0));
		matchTakingCola();
		// Rows 2 and 3 are the presents: item 1003 once and the chosen cola twice.
		assertEquals(List.of("10", "2", "1", "2"), items("approveqty"));
		assertEquals(List.of(1003L, 1001L), rows("itementry").subList(2, 4).stream()
				.filter(r -> r.getBoolean("ispromotion") && r.getBoolean("ispresent")).map(r -> r.getLong("itemid")).toList());
		// Only row 0 carries the discount: 10 x 10 = 100, less 5, gives 95.
		assertEquals(List.of("5", "0", "0", "0"), items("promotiondiscount"));
		assertEquals("95", items("taxamount").get(0));
		assertEquals(3, rows("promotion_entry").size());

		form.set("approveqty", "20", 0);
		// Changing a matched row asks before the match is cancelled.
		assertTrue(form.take().get(0).startsWith("confirm cancelmatchPromotion"));
		form.confirm(false);
		// Refusing puts back the old quantity of 10.
		assertEquals("10", items("approveqty").get(0));
		form.set("approveqty", "20", 0);
		form.confirm(true);
		// Accepting cancels the match: both present rows go, and row 0 becomes 20 x 10 = 200 with
		// no discount.
		assertEquals(List.of("20", "2"), items("approveqty"));
		assertEquals(0, rows("promotion_entry").size());
		assertEquals("200", items("taxamount").get(0));
	}

	@Test
	void combinationChildrenShareTheParentsDiscountByAmount() {
		form.copy("ocbsoc_saleorder", PLUGIN, 1003L);
		// Adds the party pack as the parent on row 1, and the bill is saved before matching.
		form.addRow("itementry");
		form.select("itemid", List.of(1004L), 1);
		form.set("approveqty", "2", 1);
		form.op("save");
		form.click("bar_promotion");
		// Party pack 2 x 50 with 10% off: cola 4 x 15 and snack 2 x 20 share 10 as 6 and 4.
		assertEquals(List.of("0", "10", "6", "4"), items("promotiondiscount"));
		// The children's tax amounts are 60 - 6 = 54 and 40 - 4 = 36.
		assertEquals(List.of("54", "36"), items("taxamount").subList(2, 4));
	}

	@Test
	void rowFlagsStartAfreshForEachRow() {
		// The juice row has no promotion discount: its price discount stays.
		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
		// Sets a manual discount of 5 on row 1 before matching.
		form.set("pricediscount", "5", 1);
		form.op("save");
		matchTakingCola();
		assertEquals(List.of("0", "5"), items("pricediscount").subList(0, 2));

		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
		// Clears row 1's line type; the copy below must not give row 1 the issale flag of row 0.
		form.set("orderlinetypeid", "", 1);
		form.op("save");
		form.copy("ocbsoc_saleorder", PLUGIN, 1001L);
		assertEquals(List.of(true, false), rows("itementry").stream().map(r -> r.getBoolean("issale")).toList());
	}
}
