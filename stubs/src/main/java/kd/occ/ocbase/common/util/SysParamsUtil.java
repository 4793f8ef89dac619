// Stand-in for the base module: system parameters, read from the first ocdbd_sysparam record.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class SysParamsUtil {

	// Which order sources check the item status ("0" portal, "2" order form), e.g. "0,2".
	public static String getItemStatusControl() {
		return param().getString("itemstatuscontrol");
	}

	// The org pattern of a sale region.
	public static Object getOrgPatternId() {
		return param().getLong("orgpattern");
	}

	// Whether an approved quantity of zero is allowed.
	public static boolean isOrderQtyZero() {
		return param().getBoolean("isorderqtyzero");
	}

	public static boolean isOrderQuantityStrongControl() {
		return param().getBoolean("isorderqtystrongcontrol");
	}

	public static boolean isUseRebateAmount() {
		return param().getBoolean("isuserebateamount");
	}

	// No record gives the defaults of an empty one.
	private static DynamicObject param() {
		return DynamicObjectUtils.firstOrEmpty("ocdbd_sysparam", r -> true);
	}
}
