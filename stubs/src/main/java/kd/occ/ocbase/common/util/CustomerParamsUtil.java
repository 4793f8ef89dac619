// Stand-in for the base module: customer parameters of a sale org, read from its ocdbd_customerparam record.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Convert;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;

public class CustomerParamsUtil {

	public static ControlType getAllotControlType(long saleOrgId) {
		String type = param(saleOrgId).getString("allotcontroltype");
		return type.isEmpty() ? ControlType.NO_CONTROL : ControlType.valueOf(type);
	}

	public static InventoryMatchType getInventoryMatch(long saleOrgId) {
		String type = param(saleOrgId).getString("inventorymatch");
		return type.isEmpty() ? InventoryMatchType.NO_CONTROL : InventoryMatchType.valueOf(type);
	}

	// The order time windows (operation, begintimemillis, endtimemillis) of each org.
	public static Map<Object, List<DynamicObject>> getParamTimeEntityMap(Set<Object> saleOrgIds) {
		Map<Object, List<DynamicObject>> map = new HashMap<>();
		for (Object orgId : saleOrgIds) {
			map.put(orgId, new ArrayList<>(param(orgId).getDynamicObjectCollection("timeentity")));
		}
		return map;
	}

	// "1": the used amounts of receipt rows may be edited.
	public static String getRecUseType(Object saleOrgId) {
		return param(saleOrgId).getString("recusetype");
	}

	public static Map<Object, Boolean> isByOcbmall(Set<Object> saleOrgIds) {
		return flags(saleOrgIds, "isbyocbmall");
	}

	public static Map<Object, Boolean> isByOcbsoc(Set<Object> saleOrgIds) {
		return flags(saleOrgIds, "isbyocbsoc");
	}

	public static boolean isInventoryMatch(long saleOrgId) {
		return param(saleOrgId).getBoolean("isinventorymatch");
	}

	public static boolean isKneadPrice(Object saleOrgId) {
		return param(saleOrgId).getBoolean("iskneadprice");
	}

	private static Map<Object, Boolean> flags(Set<Object> saleOrgIds, String field) {
		Map<Object, Boolean> map = new HashMap<>();
		for (Object orgId : saleOrgIds) {
			map.put(orgId, param(orgId).getBoolean(field));
		}
		return map;
	}

	// An org without a record gets the defaults of an empty one.
	private static DynamicObject param(Object saleOrgId) {
		long orgId = Convert.toLong(saleOrgId);
		return DynamicObjectUtils.firstOrEmpty("ocdbd_customerparam", r -> r.getLong("org") == orgId);
	}
}
