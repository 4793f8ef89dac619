// Stand-in for the base module: the current user and a user's department (bos_user.dept).
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserUtil {

	public static long getCurrUserId() {
		return Store.getUserId();
	}

	public static List<Long> getAdminOrgIDs(Object userId) {
		List<Long> ids = new ArrayList<>();
		Object dept = getDefaultAdminOrgID(userId);
		if (dept != null) {
			ids.add((Long) dept);
		}
		return ids;
	}

	// The user's department id, null if none.
	public static Object getDefaultAdminOrgID(Object userId) {
		DynamicObject user = Store.find("bos_user", userId);
		long dept = user == null ? 0L : user.getLong("dept");
		return dept > 0L ? dept : null;
	}
}
