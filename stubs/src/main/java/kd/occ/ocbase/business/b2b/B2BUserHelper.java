// Stand-in for the base module: the portal login of the current user (bos_user.loginchannel, loginsupplyrelation).
package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class B2BUserHelper {

	public static long getLoginChannelId() {
		return login("loginchannel");
	}

	// The login's channel authorization (ocdbd_channel_authorize) id.
	public static long getLoginSupplyRelationId() {
		return login("loginsupplyrelation");
	}

	private static long login(String field) {
		DynamicObject user = Store.find("bos_user", Store.getUserId());
		return user == null ? 0L : user.getLong(field);
	}
}
