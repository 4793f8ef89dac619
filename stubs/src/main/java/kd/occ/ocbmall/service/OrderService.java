// Stand-in for the base module: the mall's order service: cart lines (ocbmall_cart) and marketable goods.
package kd.occ.ocbmall.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.SaleOrderUtil;

public class OrderService {

	// Cart lines: id, item, auxpty (ids) and qty.
	public static DynamicObjectCollection getCartData(QFilter filter) {
		return QueryServiceHelper.query("ocbmall_cart", "id,item,auxpty,qty", filter.toArray());
	}

	// Audited, enabled items of the filter outside the sale controls of the sale org for the order channel; none
	// unless the order channel is authorized by the sale org and channel.
	public static DynamicObjectCollection getMarketableGoods(long saleOrgId, long saleChannelId, long orderChannelId,
			QFilter filter) {
		DynamicObjectCollection items = new DynamicObjectCollection(Metadata.type("ocdbd_iteminfo"), null);
		if (ChannelAuthService.getChannelAuth(orderChannelId, saleChannelId, saleOrgId) == null) {
			return items;
		}
		List<QFilter> filters = SaleOrderUtil.getItemStatusFilter(saleOrgId, saleChannelId, orderChannelId);
		filters.add(filter);
		for (DynamicObject item : Store.rows("ocdbd_iteminfo")) {
			if (filters.stream().allMatch(f -> f.test(item))) {
				items.add(Store.copy(item));
			}
		}
		return items;
	}

	// Removes the user's cart lines of the list.
	public static void deleteCart(long userId, List<Long> cartIds) {
		for (DynamicObject line : Store.rows("ocbmall_cart")) {
			if (line.getLong("user") == userId && cartIds.contains(line.getLong("id"))) {
				Store.delete("ocbmall_cart", line.getLong("id"));
			}
		}
	}
}
