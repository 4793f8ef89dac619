// Stand-in for the base module: checks the stock of sale-order lines through the shared-inventory service.
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ococic.service.SharedInventoryService;

public class SaleOrderMatchInventoryHelper {

	// One result per line with an item and a quantity (combined-goods parents left out); customerKey = line id.
	public static List<InventoryMatchResultVO> verifyInventoryEnoughByBill(List<DynamicObject> bills) {
		List<JSONObject> params = new ArrayList<>();
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection("itementry")) {
				JSONObject param = param(row);
				if (param != null) {
					params.add(param);
				}
			}
		}
		List<InventoryMatchResultVO> list = new ArrayList<>();
		for (JSONObject r : SharedInventoryService.matchDistributionWarehouse(params)) {
			list.add(toResult(r));
		}
		return list;
	}

	private static JSONObject param(DynamicObject row) {
		BigDecimal qty = row.getBigDecimal("approvebaseqty");
		qty = qty.signum() == 0 ? row.getBigDecimal("approveqty") : qty;
		if (row.getLong("itemid") == 0 || qty.signum() <= 0
				|| GoodsTypeEnum.COMBINEGOODS.getValue().equals(String.valueOf(row.getLong("itemid.itemtypeid")))) {
			return null;
		}
		return param(row, qty);
	}

	// The shared-inventory request for the line's item in the base qty; customerKey = line id.
	public static JSONObject param(DynamicObject row, BigDecimal baseQty) {
		JSONObject param = new JSONObject();
		param.put("itemId", row.getLong("itemid"));
		param.put("auxPtyID", row.getLong("auxptyid"));
		param.put("baseUnitQty", baseQty);
		param.put("customerKey", String.valueOf(row.getLong("id")));
		return param;
	}

	public static InventoryMatchResultVO toResult(JSONObject r) {
		return new InventoryMatchResultVO(r.getString("customerKey"),
				InventoryMatchStatusEnum.valueOf(r.getString("queryAllotStatus")),
				InventoryMatchStatusEnum.valueOf(r.getString("entityInvStatus")));
	}
}
