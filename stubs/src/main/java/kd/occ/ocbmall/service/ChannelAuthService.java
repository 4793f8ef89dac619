// Stand-in for the base module: the mall's channel authorization service (ocdbd_channel_authorize records).
package kd.occ.ocbmall.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChannelAuthService {

	// The first enabled authorization of the order channel, for the sale channel and sale org when given (> 0).
	public static DynamicObject getChannelAuth(long orderChannelId, long saleChannelId, long saleOrgId) {
		QFilter filter = new QFilter("orderchannel", "=", orderChannelId).and("enable", "=", "1");
		if (saleChannelId > 0) {
			filter.and("salechannel", "=", saleChannelId);
		}
		if (saleOrgId > 0) {
			filter.and("saleorg", "=", saleOrgId);
		}
		return BusinessDataServiceHelper.loadSingle("ocdbd_channel_authorize", "id", filter.toArray());
	}
}
