// Stand-in for the base module: the inventory application's shared-inventory service, over the stock records (ococic_inventory).
package kd.occ.ococic.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;

public class SharedInventoryService {

	/**
	 * One result per request ({itemId, auxPtyID, baseUnitQty, customerKey, ...}): customerKey,
	 * entityInvStatus (on-hand qty), queryAllotStatus (qty less lockqty), invstatus (= entityInvStatus),
	 * each ENOUGH, NO_ENOUGH or NO_DISTRIBUTIONRULE (no stock record of the item), and warehouses:
	 * [{stockOrgId, warehouseId, qty}] that give the base qty from the sellable stock, in record order.
	 */
	public static List<JSONObject> matchDistributionWarehouse(List<JSONObject> params) {
		return params.stream().map(SharedInventoryService::match).collect(Collectors.toList());
	}

	private static JSONObject match(JSONObject param) {
		long itemId = param.getLongValue("itemId");
		long auxptyId = param.getLongValue("auxPtyID");
		List<DynamicObject> stocks = new ArrayList<>();
		for (DynamicObject stock : Store.rows("ococic_inventory")) {
			if (stock.getLong("item") == itemId && (auxptyId == 0 || stock.getLong("auxpty") == auxptyId)) {
				stocks.add(stock);
			}
		}
		BigDecimal need = param.getBigDecimal("baseUnitQty");
		need = need == null ? BigDecimal.ZERO : need;
		JSONObject result = new JSONObject();
		result.put("customerKey", param.getString("customerKey"));
		InventoryMatchStatusEnum entity = status(stocks, need, false);
		result.put("entityInvStatus", entity.name());
		result.put("invstatus", entity.name());
		result.put("queryAllotStatus", status(stocks, need, true).name());
		result.put("warehouses", allot(stocks, need));
		return result;
	}

	private static InventoryMatchStatusEnum status(List<DynamicObject> stocks, BigDecimal need, boolean sellable) {
		if (stocks.isEmpty()) {
			return InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE;
		}
		BigDecimal sum = stocks.stream().map(s -> sellable ? sellable(s) : s.getBigDecimal("qty"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		return sum.compareTo(need) >= 0 ? InventoryMatchStatusEnum.ENOUGH : InventoryMatchStatusEnum.NO_ENOUGH;
	}

	// On-hand qty less the locked qty.
	public static BigDecimal sellable(DynamicObject stock) {
		return stock.getBigDecimal("qty").subtract(stock.getBigDecimal("lockqty"));
	}

	private static JSONArray allot(List<DynamicObject> stocks, BigDecimal need) {
		JSONArray warehouses = new JSONArray();
		for (DynamicObject stock : stocks) {
			BigDecimal qty = sellable(stock).min(need);
			if (qty.signum() > 0) {
				JSONObject warehouse = new JSONObject();
				warehouse.put("stockOrgId", stock.getLong("org"));
				warehouse.put("warehouseId", stock.getLong("warehouse"));
				warehouse.put("qty", qty);
				warehouses.add(warehouse);
				need = need.subtract(qty);
			}
		}
		return warehouses;
	}
}
