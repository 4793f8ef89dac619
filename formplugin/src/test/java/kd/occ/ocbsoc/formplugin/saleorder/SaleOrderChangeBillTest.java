package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** Change order in the sale-order form: receipt amounts by change type, plan copy with source ids. */
class SaleOrderChangeBillTest {

	private final FormRunner form = new FormRunner();

	// Account, change type and bill amount of each receipt row.
	private List<String> receipts() {
		return form.getModel().getEntryEntity("recentryentity").stream().map(r -> r.getLong("accounttypeid") + " "
				+ r.getString("recentrychangetype") + " " + r.getBigDecimal("billamount").stripTrailingZeros()
						.toPlainString()).toList();
	}

	@Test
	void changeSetsTheAddedAmountOfEachAccountOnce() {
		Store.open("../example/data");
		form.open("ocbsoc_xsaleorder", SaleOrderEdit.class.getName(), 2301L);
		assertEquals(List.of(11003L, 11004L, 0L), form.getModel().getEntryEntity("plane_entry").stream()
				.map(r -> r.getLong("planentrysrcid1")).toList());
		form.set("approveqty", "12", 0);
		form.set("approveqty", "6", 2);
		// Rebate account: 120 less the 60 on the order. Goods supplement: a new row for 60. Prepayment: cleared.
		assertEquals(List.of("1001 B 60", "1001 A 60", "1176015964144286720 B 0", "1002 A 60"), receipts());
		form.set("approveqty", "12", 2);
		assertEquals("1002 A 120", receipts().get(3));
		assertEquals(4, receipts().size());
	}
}
