// Stand-in for the base module: salers of a customer channel, from ocdbd_customersaler records.
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Convert;
import kd.bos.host.Store;

public class CustomerSalerUtil {

	// Salers of the order channel; a record naming a sale channel applies to that one only.
	public static List<Object> queryCustomerSalerPK(Object orderChannelId, Object saleChannelId) {
		long channelId = Convert.toLong(orderChannelId);
		long saleId = Convert.toLong(saleChannelId);
		return Store.rows("ocdbd_customersaler").stream()
				.filter(r -> r.getLong("channel") == channelId && DynamicObjectUtils.appliesTo(r, "salechannel", saleId))
				.map(r -> (Object) r.getLong("saler")).collect(Collectors.toList());
	}
}
