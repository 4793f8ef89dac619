// Stand-in for the base module: the channels a user is authorized for (bos_user.channelentry).
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CUserHelper {

	// The channel property (e.g. "orderchannel.id") in the current user's channels.
	public static QFilter getAuthorizedChannelFilter(String channelProperty) {
		return new QFilter(channelProperty, "in", getAuthorizedChannelIdList());
	}

	public static List<Long> getAuthorizedChannelIdList() {
		return getAuthorizedChannelIdList(Store.getUserId());
	}

	public static List<Long> getAuthorizedChannelIdList(long userId) {
		DynamicObject user = Store.find("bos_user", userId);
		if (user == null) {
			return new ArrayList<>();
		}
		return user.getDynamicObjectCollection("channelentry").stream().map(r -> r.getLong("authchannel"))
				.filter(id -> id > 0L).collect(Collectors.toList());
	}
}
