// Stand-in for the base module: channel authorizations, saleable items and warehouses for the sale order.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Convert;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaleOrderUtil {

	// The order channels (as "id") that the same supply serves: the sale org, the sale channel
	// when given, and the relation, over enabled authorizations.
	public static DynamicObjectCollection getChannelAuthColl(long saleOrgId, long orderChannelId, long saleChannelId,
			String relation) {
		QFilter filter = new QFilter("saleorg", "=", saleOrgId).and("supplyrelation", "=", relation).and("enable",
				"=", "1");
		if (saleChannelId > 0L) {
			filter.and("salechannel", "=", saleChannelId);
		}
		return QueryServiceHelper.query("ocdbd_channel_authorize", "orderchannel id", filter.toArray());
	}

	// The enabled authorization that matches the given conditions (null ones and an empty
	// relation left out), the default one first; null if none.
	public static DynamicObject getDefaultChannelAuthDynObj(Long saleOrgId, Long orderChannelId, Long saleChannelId,
			String relation) {
		return Store.rows("ocdbd_channel_authorize").stream()
				.filter(r -> "1".equals(r.getString("enable")) && is(r, "saleorg", saleOrgId)
						&& is(r, "orderchannel", orderChannelId) && is(r, "salechannel", saleChannelId)
						&& (relation == null || relation.isEmpty() || relation.equals(r.getString("supplyrelation"))))
				.min(Comparator.comparing((DynamicObject r) -> !r.getBoolean("isdefault"))).orElse(null);
	}

	private static boolean is(DynamicObject auth, String field, Long id) {
		return id == null || auth.getLong(field) == id;
	}

	// Enabled items outside the sale controls of the sale org for the order channel.
	public static List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
		Set<Long> controlled = Store.rows("ocdbd_salecontrol").stream()
				.filter(r -> r.getLong("saleorg") == saleOrgId
						&& DynamicObjectUtils.appliesTo(r, "orderchannel", orderChannelId))
				.map(r -> r.getLong("item")).collect(Collectors.toSet());
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(new QFilter("id", "not in", controlled));
		return filters;
	}

	// The item filter, and the item in audited status.
	public static List<QFilter> getItemStatusFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
		List<QFilter> filters = getItemFilter(saleOrgId, saleChannelId, orderChannelId);
		filters.add(new QFilter("status", "=", "C"));
		return filters;
	}

	// The order channels of the enabled authorizations of the sale org.
	public static Set<Long> getOrderChannelIdBySaleOrg(Object saleOrgId) {
		long orgId = Convert.toLong(saleOrgId);
		return Store.rows("ocdbd_channel_authorize").stream()
				.filter(r -> r.getLong("saleorg") == orgId && "1".equals(r.getString("enable")))
				.map(r -> r.getLong("orderchannel")).collect(Collectors.toSet());
	}

	public static Set<Long> getWarehouseIdByStockOrgId(long stockOrgId) {
		return Store.rows("bd_warehouse").stream().filter(r -> r.getLong("org") == stockOrgId)
				.map(r -> r.getLong("id")).collect(Collectors.toSet());
	}
}
