// Stand-in for the base module: order-quantity rules (minimum and multiple), read from ocdbd_orderquantity records.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.host.Store;

public class OrderQuantityUtil {

	// {"minqty", "qty" (the multiple)} of the rule for the item and unit, null if none. A rule
	// without channel or auxiliary property applies to all; one that names them comes first.
	public static Map<String, BigDecimal> getOrderQuantityRlue(long saleOrgId, long orderChannelId, long itemId,
			long unitId, long auxPtyId, IPageCache pageCache) {
		DynamicObject rule = Store.rows("ocdbd_orderquantity").stream()
				.filter(r -> r.getLong("saleorg") == saleOrgId && r.getLong("item") == itemId
						&& r.getLong("unit") == unitId && DynamicObjectUtils.appliesTo(r, "orderchannel", orderChannelId)
						&& DynamicObjectUtils.appliesTo(r, "auxpty", auxPtyId))
				.min(Comparator.comparing((DynamicObject r) -> r.getLong("orderchannel") == 0L)
						.thenComparing(r -> r.getLong("auxpty") == 0L))
				.orElse(null);
		if (rule == null) {
			return null;
		}
		Map<String, BigDecimal> map = new HashMap<>();
		map.put("minqty", rule.getBigDecimal("minqty"));
		map.put("qty", rule.getBigDecimal("qty"));
		return map;
	}
}
