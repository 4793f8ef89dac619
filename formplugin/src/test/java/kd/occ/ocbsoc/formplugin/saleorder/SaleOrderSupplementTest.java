/*
 * Checks the inventory query and item supplement buttons. The inventory query is refused on order
 * 1003; on 1001 it opens a modal query with the items of the selected rows and the stock org, and
 * the result comes back through a callback. The supplement is refused while the header lacks its
 * settle fields, and here setting the sale org and order channel fills them. The returned JSON
 * adds one item row per entry: each row keeps the returned item, puts the returned material in
 * materialid, and takes its quantity and line type from the entry.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** Inventory query and item supplement; the supplement row's material goes to materialid. */
class SaleOrderSupplementTest {

	private static final String PLUGIN = SaleOrderEdit.class.getName();

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
	}

	@Test
	void inventoryQueryIsBlockedBySupplierSetting() {
		form.open("ocbsoc_saleorder", PLUGIN, 1003L);
		form.op("invetoryquery");
		// Order 1003 is refused with a message.
		assertEquals("message: 当前库存不允许显示。", form.take().get(0));
		form.open("ocbsoc_saleorder", PLUGIN, 1001L);
		form.row("itementry", 0, 1);
		form.op("invetoryquery");
		String shown = form.take().get(0);
		// The query gets the items of rows 0 and 1 and stock org 1011.
		assertTrue(shown.startsWith("form ococic_entityinvquery Modal {itemIds=[1001, 1002], stockOrgIds=[1011]"));
		assertTrue(shown.endsWith("callback invetoryquery"));
	}

	@Test
	void supplementRowsKeepTheirItemAndTakeTheMaterial() {
		// A second item of the cola material.
		DynamicObject item = Store.copy(Store.find("ocdbd_iteminfo", 1001L));
		// A new id, 2390, with the same material as item 1001.
		item.set("id", 2390L);
		Store.put(item);
		// No sale org is given, so the settle fields are empty and the button is refused.
		form.openNew("ocbsoc_saleorder", PLUGIN, Map.of());
		form.click("additemsupplement");
		assertEquals("tip: 需要先填写结算组织、结算渠道、结算币别信息，请检查。", form.take().get(0));
		form.set("saleorgid", "1011", -1);
		form.set("orderchannelid", "1001", -1);
		form.click("additemsupplement");
		form.returnData("[{\"item\":2390,\"material\":1001,\"unitid\":1001,\"availableqty\":6,\"orderlinetypeid\":1003},"
				+ "{\"item\":1002,\"material\":1002,\"unitid\":1002,\"availableqty\":2,\"orderlinetypeid\":1002}]");
		// Rows 1 and 2 are the supplement rows, after row 0.
		List<DynamicObject> rows = form.getModel().getEntryEntity("itementry").subList(1, 3);
		assertEquals(List.of(2390L, 1002L), rows.stream().map(r -> r.getLong("itemid")).toList());
		// Item 2390 keeps its own id but takes material 1001.
		assertEquals(List.of(1001L, 1002L), rows.stream().map(r -> r.getLong("materialid")).toList());
		assertEquals(List.of(6, 2), rows.stream().map(r -> r.getBigDecimal("approveqty").intValue()).toList());
		assertEquals(List.of(1003L, 1002L), rows.stream().map(r -> r.getLong("orderlinetypeid")).toList());
	}
}
