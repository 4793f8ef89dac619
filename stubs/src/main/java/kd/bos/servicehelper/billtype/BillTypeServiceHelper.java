// Stand-in for the host platform: the bill types (bos_billtype records) of an entity.
package kd.bos.servicehelper.billtype;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BillTypeServiceHelper {

	// Bill type id (Long) -> bill type, for the types whose billformid is the entity.
	public static Map<Object, DynamicObject> getBillTypeObject(String entity) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject billType : Store.rows("bos_billtype")) {
			if (entity.equals(billType.getString("billformid"))) {
				map.put(billType.getPkValue(), billType);
			}
		}
		return map;
	}
}
