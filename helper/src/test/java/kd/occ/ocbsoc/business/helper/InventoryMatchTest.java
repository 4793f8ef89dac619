/*
 * Tests that buildInventoryParamByBill turns an order's rows into request objects keyed by
 * customerKey, and that inventoryMatch answers one request or a whole list. For a list it returns
 * a map keyed by the keys as strings, optionally kept to the given stock statuses. The second test
 * edits a loaded order so that it covers rows that are dropped, rows keyed by position, the status
 * filter, empty and null input, and a sale org with no requests.
 */
package kd.occ.ocbsoc.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** An order's rows matched against the shared inventory. */
class InventoryMatchTest {

	@BeforeEach
	void open() {
		// The data folder is opened again before every test, because the tests change loaded
		// orders in memory.
		Store.open("../example/data");
	}

	@Test
	void matchesEachRowOfAnOrder() {
		List<JSONObject> params = SaleOrderHelper.buildInventoryParamByBill(order(1001));
		// One request per row, keyed by the row ids and in row order.
		assertEquals(List.of(11001L, 11002L), keys(params));
		assertEquals(110102L, params.get(1).getLongValue("adminDivisionId"));
		// The second row's base quantity arrives as an int of 24.
		assertEquals(24, params.get(1).getIntValue("baseUnitQty"));
		JSONObject one = SaleOrderHelper.inventoryMatch(params.get(0));
		assertEquals("ENOUGH", one.getString("invstatus"));
		assertEquals(1001L, one.getJSONArray("warehouses").getJSONObject(0).getLongValue("warehouseId"));
		// A null status list keeps every request in the map.
		assertEquals(Set.of("11001", "11002"), SaleOrderHelper.inventoryMatch(params, null).keySet());
	}

	@Test
	void statusFilterAndRowsLeftOut() {
		DynamicObject order = order(2603);
		DynamicObjectCollection rows = order.getDynamicObjectCollection("itementry");
		// A base quantity of 500 is set on row 0 so that its status fails the ENOUGH filter below.
		rows.get(0).set("approvebaseqty", BigDecimal.valueOf(500));
		// With id 0, the row at index 1 is expected under key 2 rather than a row id.
		rows.get(1).set("id", 0L);
		// An empty delivery address drops this row from the requests entirely.
		rows.get(2).set("entryaddressid", "");
		List<JSONObject> params = SaleOrderHelper.buildInventoryParamByBill(order);
		// no region: no request; a new row is keyed by its position
		assertEquals(List.of(2641L, 2L), keys(params));
		// Of keys 2641 and 2, only 2 is expected to be ENOUGH, so only "2" is left.
		assertEquals(Set.of("2"), SaleOrderHelper.inventoryMatch(params, List.of("ENOUGH")).keySet());
		assertTrue(SaleOrderHelper.inventoryMatch(List.of(), null).isEmpty());
		// Empty and null input are expected to differ: an empty list gives an empty map, while a
		// null single request gives null.
		assertNull(SaleOrderHelper.inventoryMatch(null));
		// Under sale org 1012 the same order is expected to give no requests at all.
		order.set("saleorgid", 1012L);
		assertTrue(SaleOrderHelper.buildInventoryParamByBill(order).isEmpty());
	}

	private static List<Long> keys(List<JSONObject> params) {
		return params.stream().map(p -> p.getLong("customerKey")).toList();
	}

	private static DynamicObject order(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "ocbsoc_saleorder");
	}
}
