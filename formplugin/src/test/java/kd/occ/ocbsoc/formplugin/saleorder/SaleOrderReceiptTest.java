/*
 * Checks the receipt and rebate deduction rows as the plugin fills and guards them. Used amounts
 * feed the received and unreceived sums. Amounts above the balance, or negative on a non-manual
 * row, are reset with a tip. Choosing an offset fills its account and balance, and a prepayment
 * row cannot be deleted. Bill amounts from offset line types set the used amount, a tip text and
 * its colour, and the balance lists and refresh act on the clicked row. Some tests put changed
 * records into the store so that the plugin's lookups read them.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormControl;
import kd.bos.host.FormRunner;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

/** Receipt and rebate deduction rows of order 1001 (rows: rebate, prepayment, manual, incentive). */
class SaleOrderReceiptTest {

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
		form.open("ocbsoc_saleorder", SaleOrderEdit.class.getName(), 1001L);
	}

	private DynamicObject rec(int row) {
		return form.getModel().getEntryRowEntity("recentryentity", row);
	}

	private static void eq(String expected, Object actual) {
		// Compares decimals by value; the actual value is used as the failure message.
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
	}

	private String colour(int row) {
		// Reads the foreground colour the grid set for a row's tipmsg cell.
		return ((FormControl) form.getView().getControl("recentryentity")).getForeColors(row).get("tipmsg");
	}

	@Test
	void usedAmountsGiveReceivedAndUnreceivedSums() {
		form.set("usedamount", "120", 0);
		form.set("usedamount", "30", 3);
		form.set("usedamount", "-10", 2);
		// Received and unreceived add up to the bill's receivable: 160 + 180 = 340.
		eq("160", form.getModel().getValue("sumrecamount"));
		eq("180", form.getModel().getValue("sumunrecamount"));
	}

	@Test
	void usedAmountAboveBalanceOrNegativeIsPutBack() {
		// 600 is above row 0's balance and -5 is negative on a non-manual row, so each is reset to
		// 0 with its own tip.
		form.set("usedamount", "600", 0);
		form.set("usedamount", "-5", 3);
		assertEquals(List.of("tip: 本次使用金额不能大于当前账户余额。", "tip: 非手工调整的收款抵扣类型不允许输入负数。"), form.take());
		eq("0", rec(0).getBigDecimal("usedamount"));
		eq("0", rec(3).getBigDecimal("usedamount"));
		// The used amount on the prepayment row cannot be typed.
		assertFalse(form.getView().isEnabled("usedamount", 1));
	}

	@Test
	void offsetGivesAccountAndPrepaymentRowStays() {
		form.set("usedamount", "30", 2);
		// Offset 1004 brings account type 1003 with its balance of 200 and resets the used amount
		// of 30.
		form.set("receiptoffsetid", "1004", 2);
		assertEquals(1003L, rec(2).getLong("accounttypeid"));
		eq("200", rec(2).getBigDecimal("availablebalance"));
		eq("0", rec(2).getBigDecimal("usedamount"));
		form.row("recentryentity", 1);
		// Deleting the prepayment row is refused with a message.
		form.op("rec_deleteentry");
		assertEquals("message: 不能删除收款抵扣类型为预付款的分录行。", form.take().get(0));
		form.set("usedamount", "20", 0);
		form.row("recentryentity", 2);
		form.op("rec_deleteentry");
		// Row 2 is gone, and the remaining rows keep their offsets in order.
		assertEquals(List.of(1026781252864431104L, 1026781817216422912L, 1004L),
				form.getModel().getEntryEntity("recentryentity").stream().map(r -> r.getLong("receiptoffsetid")).toList());
		eq("0", form.getModel().getValue("sumrecamount"));
	}

	@Test
	void billAmountGivesTipMessageAndColour() {
		form.set("orderlinetypeid", "1002", 0);
		form.set("orderlinetypeid", "1002", 1);
		// The whole 340 is used, and the tip reports enough balance in black.
		eq("340", rec(0).getBigDecimal("usedamount"));
		assertEquals(List.of("余额充足", "#000000"), List.of(rec(0).get("tipmsg"), colour(0)));
		// Once the row is billed, its offset type is locked.
		assertFalse(form.getView().isEnabled("receiptoffsetid", 0));
		form.set("approveqty", "5", 1);
		// Quantity 5 on row 1 raises the bill to 700; the order exceeds the balance, so nothing is
		// used and the tip turns red.
		eq("700", rec(0).getBigDecimal("billamount"));
		eq("0", rec(0).getBigDecimal("usedamount"));
		assertEquals(List.of("订单超额", "#ff5257"), List.of(rec(0).get("tipmsg"), colour(0)));
		// A line type record built here with offset type "1" and a money account, stored as id
		// 2201 so the line type lookup finds it.
		DynamicObject prepaid = new DynamicObject(Metadata.type("ocdbd_orderlinetype"));
		prepaid.set("id", 2201L);
		prepaid.set("offsettype", "1");
		prepaid.set("moneyaccountid", 1176015964144286720L);
		Store.put(prepaid);
		form.set("orderlinetypeid", "2201", 1);
		// Row 1 now bills 5 x 120 = 600 to receipt row 1.
		eq("600", rec(1).getBigDecimal("billamount"));
		assertEquals("余额充足", rec(1).get("tipmsg"));
		form.set("approveqty", "10", 1);
		// At 10 units the bill is 10 x 120 = 1200, and the tip names the 200 still short.
		assertEquals("订单超额，至少还需打款200元", rec(1).get("tipmsg"));
	}

	@Test
	void balanceListsAndRefreshUseTheClickedRow() {
		// Clicking the operation cell of row 3 sets the row that the list buttons use.
		form.cell("recentryentity", "operationcolumnap", 3);
		form.take();
		form.op("viewaccountbalance");
		form.op("viewitembalance");
		List<String> shown = form.take();
		assertTrue(shown.get(0).startsWith("form bos_list MainNewTabPage of occba_flowrecord_layout filter"));
		// The filter carries row 3's account type and the bill's customer.
		assertTrue(shown.get(0).contains("(accout = 1003)") && shown.get(0).contains("(customer = 1001)"));
		// The item balance list is the third message.
		assertTrue(shown.get(2).contains("of occba_supplement filter") && shown.get(2).contains("accounttype = 1003"));
		// Copies the stored account, changes its balance and puts it back, so refresh reads 300.
		DynamicObject account = Store.copy(Store.find("occba_rebateaccount", 1001L));
		account.set("balance", new BigDecimal(300));
		Store.put(account);
		form.op("refreshbalance");
		eq("300", rec(0).getBigDecimal("availablebalance"));
	}
}
