/*
 * Drives the item rows of the sale-order edit plugin on a new order with sales org 1011, bill type
 * 100000 and a fixed order date, mostly after channel 1001 is set. rows() reads chosen fields of
 * every itementry row, giving base data as its key and decimals as plain text, so whole rows can
 * be compared with lists. Some tests change a system parameter or an inventory record through
 * Store.copy and Store.put between edits. The plugin's next reaction then reflects the changed
 * record.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/** Picking items (combinations), quantities and units; a row's date runs the inventory match. */
class SaleOrderItemTest {

	private final FormRunner form = new FormRunner();

	@BeforeEach
	void open() {
		Store.open("../example/data");
		form.openNew("ocbsoc_saleorder", SaleOrderEdit.class.getName(),
				Map.of("saleorgid", "1011", "billtypeid", "100000", "orderdate", "2026-12-17"));
	}

	private DynamicObject row(int i) {
		return form.getModel().getEntryRowEntity("itementry", i);
	}

	private static String num(DynamicObject obj, String field) {
		return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
	}

	// The given fields of the item rows, one list a row.
	private List<List<Object>> rows(String... fields) {
		return form.getModel().getEntryEntity("itementry").stream()
				.map(r -> List.of(fields).stream().map(f -> (Object) (r.get(f) instanceof DynamicObject d
						? d.getPkValue() : r.get(f) instanceof BigDecimal b ? num(r, f) : r.get(f))).toList())
				.toList();
	}

	@Test
	void pickItemsOneARowWithMaterialTaxAndPrice() {
		// The item F7 is refused before a channel is set, and the unit F7 is refused before an
		// item is set.
		assertNull(form.f7("itemid", 0));
		form.set("orderchannelid", "1001", -1);
		assertNull(form.f7("unit", 0));
		form.take();
		// Each picked item fills its own row. The net price is the tax price divided by one plus
		// the rate: 120 / 1.09 gives 110.0917 and 10 / 1.13 gives 8.8496.
		form.select("itemid", List.of(1002L, 1001L), 0);
		assertEquals(List.of(List.of(1002L, 1002L, 1002L, 1002L, "9", "120", "110.0917"),
				List.of(1001L, 1001L, 1001L, 1001L, "13", "10", "8.8496")),
				rows("itemid", "materialid", "unit", "taxrateid", "taxrate", "taxprice", "price"));
		form.take();
		form.f7("unit", 0);
		form.f7("assistunitid", 0);
		form.f7("taxrateid", 0);
		List<String> lists = form.take();
		assertEquals(List.of("[1001, 1002]", "[1003]", "[1001, 1002]"),
				lists.stream().map(l -> l.replaceAll(".*-> ", "")).toList());
		form.set("taxrateid", "1001", 0);
		assertEquals("13", num(row(0), "taxrate"));
		// Without an order date the tax-rate F7 is refused with a tip to choose the order date
		// first.
		form.set("orderdate", "", -1);
		form.take();
		assertNull(form.f7("taxrateid", 0));
		assertEquals("tip: 请先选择订单日期。", form.take().get(0));
	}

	@Test
	void combinationExpandsIntoChildRowsThatFollowTheParent() {
		form.set("orderchannelid", "1001", -1);
		// The pack item 1004 keeps row 0, and its children follow it and point at its id. Item
		// 1003, picked as well, lands after them as a stand-alone row.
		form.select("itemid", List.of(1004L, 1003L), 0);
		long parent = row(0).getLong("id");
		assertEquals(List.of(List.of(1004L, 0L, "0", "50"), List.of(1001L, parent, "2", "15"),
				List.of(1003L, parent, "1", "20"), List.of(1003L, 0L, "0", "15")),
				rows("itemid", "combineparentid", "subitemqty", "taxprice"));
		assertEquals(1001L, row(2).getLong("auxptyid"));
		// Pack quantity 2 scales the child quantities to 4 and 2. The pack tax price of 60 is
		// split in proportion to the child prices: 2 × 15 + 1 × 20 = 50, so each child price is
		// scaled by 60 / 50 = 1.2, giving 18 and 24.
		form.set("approveqty", "2", 0);
		form.set("taxprice", "60", 0);
		assertEquals(List.of(List.of("2", "60"), List.of("4", "18"), List.of("2", "24"), List.of("0", "15")),
				rows("approveqty", "taxprice"));
		// Only child rows count toward the total: 4 × 18 + 2 × 24 = 120. Plans are made for item
		// rows 2 and 3.
		assertEquals("120", num(form.getModel().getDataEntity(), "sumreceivableamount"));
		assertEquals(List.of("2_1", "3_1"), form.getModel().getEntryEntity("plane_entry").stream()
				.map(r -> r.getString("sub_rownumber1")).toList());
		// Replacing the pack by a plain item removes its child rows.
		form.set("itemid", "1001", 0);
		assertEquals(List.of(List.of(1001L), List.of(1003L)), rows("itemid"));
	}

	@Test
	void quantitiesFollowUnitsAndTheOrderQuantityRule() {
		form.set("orderchannelid", "1001", -1);
		form.select("itemid", List.of(1002L, 1001L), 0);
		form.take();
		// Quantity 1 is refused because it is not more than 2. Quantity 3 passes but reports short
		// saleable quantity and short stock; it gives 36 base, 18 assist and an amount of 3 × 120
		// = 360.
		form.set("approveqty", "1", 0);
		form.set("approveqty", "3", 0);
		assertEquals(List.of("tip: 第1行商品批准数量需大于2(Box)。", "message: 第1行商品可销量不足。第1行商品即时库存不足。"),
				form.take());
		assertEquals(List.of("3", "36", "18", "360"),
				rows("approveqty", "approvebaseqty", "approveassistqty", "taxamount").get(0));
		// Clearing the unit leaves unit 1001. With that unit, 3 gives 3 base and 1.5 assist, and
		// both plan units follow the unit.
		form.set("unit", "1001", 0);
		form.set("unit", "", 0);
		assertEquals(List.of(1001L, "3", "1.5"), rows("unit", "approvebaseqty", "approveassistqty").get(0));
		assertEquals(List.of(1001L, 1001L), List.of(row(0).getDynamicObjectCollection("subentryentity").get(0)
				.getLong("sub_unitid"), form.getModel().getEntryRowEntity("plane_entry", 0).getLong("sub_unitid1")));
		// An assist quantity of 6 gives 12 approved, and an assist requested quantity of 4 gives 8
		// requested, both in the same unit.
		form.set("approveassistqty", "6", 0);
		form.set("assistreqqty", "4", 0);
		assertEquals(List.of("12", "12", "8", "8"), rows("approveqty", "approvebaseqty", "reqqty", "reqbaseqty").get(0));
		// Quantity 200 is not a multiple of 6, so the tip suggests 204, the next multiple. The 200
		// is still split into plans of 80, 50, 40 and 30.
		form.set("approveqty", "200", 1);
		assertEquals("tip: 第2行商品批准数量需为6(Piece)的倍数。当前购买数量建议为204", form.take().get(0));
		assertEquals(List.of("80", "50", "40", "30"), planQtys(1));
		DynamicObject param = Store.copy(Store.find("ocdbd_sysparam", 1001L));
		param.set("isorderqtystrongcontrol", true);
		Store.put(param);
		// With strong order-quantity control turned on, 4 is rounded up to 6. That gives an amount
		// of 6 × 10 = 60 and a single plan of 6.
		form.set("approveqty", "4", 1);
		assertEquals(List.of("6", "60"), rows("approveqty", "taxamount").get(1));
		assertEquals(List.of("6"), planQtys(1));
	}

	private List<String> planQtys(int row) {
		return row(row).getDynamicObjectCollection("subentryentity").stream().map(p -> num(p, "sub_qty")).toList();
	}

	@Test
	void rowDateChangeRunsTheInventoryMatch() {
		form.set("orderchannelid", "1001", -1);
		form.select("itemid", List.of(1001L), 0);
		form.set("approveqty", "120", 0);
		// Locking 90 of the stock before the row date changes makes the rerun inventory match
		// report short saleable quantity. The 120 is split over plans of 10, 50, 40 and 20.
		DynamicObject stock = Store.copy(Store.find("ococic_inventory", 1001L));
		stock.set("lockqty", 90);
		Store.put(stock);
		form.take();
		form.set("entryrequestdate", "2026-12-28", 0);
		assertEquals(List.of("message: 第1行商品可销量不足。"), form.take());
		assertEquals(List.of("10", "50", "40", "20"), planQtys(0));
	}
}
