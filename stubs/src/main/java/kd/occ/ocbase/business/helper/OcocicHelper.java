// Stand-in for the base module: opens the inventory query (ococic_entityinvquery) with the stock records it asks for.
package kd.occ.ocbase.business.helper;

import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.occ.ococic.service.SharedInventoryService;

public class OcocicHelper {

	public static void showEntityInvetoryQuery(IFormView view, Object plugin, String actionId, Set<Long> itemIds,
			Set<Long> stockOrgIds, Set<Long> warehouseIds, long saleOrgId, long saleChannelId, long orderChannelId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ococic_entityinvquery");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("itemIds", itemIds);
		parameter.setCustomParam("stockOrgIds", stockOrgIds);
		parameter.setCustomParam("warehouseIds", warehouseIds);
		parameter.setCustomParam("saleOrgId", saleOrgId);
		parameter.setCustomParam("saleChannelId", saleChannelId);
		parameter.setCustomParam("orderChannelId", orderChannelId);
		parameter.setCustomParam("inventory", stocks(itemIds, stockOrgIds, warehouseIds));
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		view.showForm(parameter);
	}

	// Stock records of the items, within the stock orgs and warehouses when any is given (0 = none).
	private static JSONArray stocks(Set<Long> itemIds, Set<Long> stockOrgIds, Set<Long> warehouseIds) {
		JSONArray rows = new JSONArray();
		for (DynamicObject stock : Store.rows("ococic_inventory")) {
			if (itemIds.contains(stock.getLong("item")) && within(stockOrgIds, stock.getLong("org"))
					&& within(warehouseIds, stock.getLong("warehouse"))) {
				JSONObject row = new JSONObject();
				row.put("item", stock.getLong("item"));
				row.put("org", stock.getLong("org"));
				row.put("warehouse", stock.getLong("warehouse"));
				row.put("qty", stock.getBigDecimal("qty"));
				row.put("sellableqty", SharedInventoryService.sellable(stock));
				rows.add(row);
			}
		}
		return rows;
	}

	private static boolean within(Set<Long> ids, long id) {
		return ids.stream().allMatch(x -> x == 0) || ids.contains(id);
	}
}
