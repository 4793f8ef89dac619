/*
 * Checks the receive fields of each row on order 1001. A receive channel fills the row's address,
 * contact, phone and channel warehouse, and a receive address fills the contact details. Phone
 * input is trimmed and checked. The F7 lists offer only the ids allowed by the order channel,
 * receive channel, bill type and user. The f7 helper drains messages, opens a list and returns the
 * ids printed after the last arrow.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** Receive channel, address, phone and channel warehouse of a row, and their lists. */
class SaleOrderReceiveTest {

	private static final String PLUGIN = SaleOrderEdit.class.getName();

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
	}

	private DynamicObject row(int i) {
		return form.getModel().getEntryRowEntity("itementry", i);
	}

	// The ids the field's list offers, as printed.
	private String f7(String field, int row) {
		// Drains messages so get(0) is the line for this lookup.
		form.take();
		form.f7(field, row);
		String line = form.take().get(0);
		// Adding 4 skips the four characters of the arrow separator.
		return line.substring(line.lastIndexOf(" -> ") + 4);
	}

	@Test
	void receiveChannelBringsItsAddressAndErpWarehouse() {
		// Bill type 100002 narrows the channel warehouse list, as the list test below shows.
		form.set("billtypeid", "100002", -1);
		form.set("entryreceivechannelid", "1006", 0);
		DynamicObject r = row(0);
		assertEquals(List.of(1003L, "Sun", "13800000003", "310101", "5 Store Lane", 1003L),
				List.of(r.getLong("entryreceiveaddressid"), r.get("entrycontactname"), r.get("entrytelephone"),
						r.get("entryaddressid"), r.get("entrydetailaddress"), r.getLong("channelwarehouseid")));
		// Switching to channel 1005 clears the address and warehouse that came from the old
		// channel.
		form.set("entryreceivechannelid", "1005", 0);
		assertNull(row(0).get("entryreceiveaddressid"));
		assertNull(row(0).get("channelwarehouseid"));
	}

	@Test
	void addressAndPhoneOfARow() {
		form.set("entryreceiveaddressid", "1002", 0);
		assertEquals(List.of("Zhao", "13800000002", "8 East Street"),
				List.of(row(0).get("entrycontactname"), row(0).get("entrytelephone"), row(0).get("entrydetailaddress")));
		form.take();
		// The check runs on the trimmed text, and the tip names the row by sequence 2, one above
		// the index.
		form.set("entrytelephone", " 123 ", 1);
		assertTrue(form.take().get(0).startsWith("tip: 分录序号为“2”中的电话"));
		// A valid number is stored trimmed.
		form.set("entrytelephone", " 13900000009 ", 1);
		assertEquals(List.of(), form.take());
		assertEquals("13900000009", row(1).get("entrytelephone"));
	}

	@Test
	void listsFollowOrderChannelReceiveChannelAndBillType() {
		assertEquals("[1001, 1002]", f7("entryreceiveaddressid", 0));
		assertEquals("[1001, 1002]", f7("channelwarehouseid", 0));
		form.set("billtypeid", "100002", -1);
		assertEquals("[1001]", f7("channelwarehouseid", 0));
		// The other user's receive channel list holds only 1001, and the value 1005, which is not
		// in it, ends up as 1001.
		form.user(1002L);
		assertEquals("[1001]", f7("entryreceivechannelid", 0));
		form.set("entryreceivechannelid", "1005", 0);
		assertEquals(1001L, row(0).getLong("entryreceivechannelid"));
		form.openNew("ocbsoc_saleorder", PLUGIN, Map.of("saleorgid", "1011"));
		form.take();
		// A new bill with no order channel refuses the receive channel list, and with no receive
		// channel it refuses the address list.
		assertNull(form.f7("entryreceivechannelid", 0));
		assertNull(form.f7("entryreceiveaddressid", 0));
		assertEquals(List.of("tip: 请先选择订货渠道。", "f7 entryreceivechannelid: refused", "tip: 请先选择收货渠道。",
				"f7 entryreceiveaddressid: refused"), form.take());
	}
}
