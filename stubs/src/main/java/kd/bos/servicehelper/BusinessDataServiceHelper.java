// Stand-in for the host platform: loads copies of the store's objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	// Each stored object once, however often its id is given.
	public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
		List<DynamicObject> list = new ArrayList<>();
		for (Object id : Arrays.stream(ids).distinct().toArray()) {
			DynamicObject obj = loadSingle(id, type.getName());
			if (obj != null) {
				list.add(obj);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	// Basedata set as objects are read again from the store (as ids, resolved on each get).
	public static void loadRefence(Object[] objs, Object type) {
		for (Object obj : objs) {
			Store.walk((DynamicObject) obj, BusinessDataServiceHelper::refresh);
		}
	}

	private static void refresh(DynamicObject obj) {
		DynamicObjectType type = obj.getDataEntityType();
		for (String field : type.fieldNames()) {
			if (type.refEntity(field) != null) {
				obj.set(field, obj.getLong(field));
			}
		}
	}

	public static DynamicObject loadSingle(Object id, String entity) {
		DynamicObject obj = Store.find(entity, id);
		return obj == null ? null : Store.copy(obj);
	}

	// The first stored object that matches every filter; all fields are loaded.
	public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
		for (DynamicObject obj : Store.rows(entity)) {
			if (QueryServiceHelper.matches(obj, filters, Map.of())) {
				return Store.copy(obj);
			}
		}
		return null;
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(Metadata.type(entity));
	}
}
