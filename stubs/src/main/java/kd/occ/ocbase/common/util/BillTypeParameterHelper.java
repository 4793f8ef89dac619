// Stand-in for the base module: the parameters of a bill type (bos_billtypeparameter records).
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BillTypeParameterHelper {

	// customerowner, tradetype, businesstype of the bill type of the entity; null if none.
	public static DynamicObject getBillTypeParameter(String entity, long billTypeId) {
		return Store.rows("bos_billtypeparameter").stream()
				.filter(r -> r.getLong("billtype") == billTypeId
						&& entity.equals(r.getString("billtype.billformid")))
				.findFirst().orElse(null);
	}

	public static DynamicObject getBillTypeParameterByConstants(String entity, long billTypeId) {
		return getBillTypeParameter(entity, billTypeId);
	}
}
