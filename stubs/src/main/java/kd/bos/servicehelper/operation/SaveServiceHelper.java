// Stand-in for the host platform: writes objects to the store (no validation).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

	public static void save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			Store.put(obj);
		}
	}
}
