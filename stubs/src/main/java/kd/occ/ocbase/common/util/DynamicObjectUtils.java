// Stand-in for the base module: null-safe reads, record matching and copies of DynamicObjects.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public final class DynamicObjectUtils {
	private DynamicObjectUtils() {
	}

	public static List<DynamicObject> convertDynamicObjList(DynamicObject[] objs) {
		return objs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(objs));
	}

	public static List<DynamicObject> convertDynamicObjList(ExtendedDataEntity[] datas) {
		if (datas == null) {
			return new ArrayList<>();
		}
		return Arrays.stream(datas).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
	}

	/** The object's id, 0 for null. */
	public static long getPkValue(DynamicObject obj) {
		return getLong(obj, "id");
	}

	/** Id of the base data in the field, 0 when either is empty. */
	public static long getPkValue(DynamicObject obj, String field) {
		return getLong(obj, field);
	}

	public static long getDynamicObjectLPkValue(DynamicObject obj, String field) {
		return getPkValue(obj, field);
	}

	/** Primary key of the base data in the field, null when either is empty. */
	public static Object getPkId(DynamicObject obj, String field) {
		Object value = obj == null ? null : obj.get(field);
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	/** The field's primary key as text ("" when empty); a plain value is given as it is. */
	public static String getStrPkValue(DynamicObject obj, String field) {
		Object pk = getPkId(obj, field);
		return pk == null ? "" : pk.toString();
	}

	public static String getString(DynamicObject obj, String field) {
		return obj == null ? "" : obj.getString(field);
	}

	public static long getLong(DynamicObject obj, String field) {
		return obj == null ? 0L : obj.getLong(field);
	}

	public static boolean getBoolean(DynamicObject obj, String field) {
		return obj != null && obj.getBoolean(field);
	}

	/** A record whose field is empty (0) applies to any id, else to its own only. */
	public static boolean appliesTo(DynamicObject record, String field, long id) {
		long own = record.getLong(field);
		return own == 0L || own == id;
	}

	// The first record of the entity that the filter accepts; none gives an empty one (its defaults).
	static DynamicObject firstOrEmpty(String entity, Predicate<DynamicObject> filter) {
		return Store.rows(entity).stream().filter(filter).findFirst()
				.orElseGet(() -> new DynamicObject(Metadata.type(entity)));
	}

	public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
		copyPropertiesWithOutId(target, source, Collections.emptySet());
	}

	/** Copies every property but id and the ignored ones; entry rows are copied as new rows. */
	public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source, Set<String> ignoreKeys) {
		DynamicObjectType type = source.getDataEntityType();
		for (IDataEntityProperty prop : type.getProperties()) {
			String name = prop.getName();
			if (!"id".equals(name) && !ignoreKeys.contains(name)) {
				target.set(name, source.get(name));
			}
		}
		for (String entry : type.entries().keySet()) {
			if (!ignoreKeys.contains(entry)) {
				copyRows(target.getDynamicObjectCollection(entry), source.getDynamicObjectCollection(entry));
			}
		}
	}

	private static void copyRows(DynamicObjectCollection target, DynamicObjectCollection rows) {
		if (target == null || rows == null) {
			return;
		}
		target.clear();
		for (DynamicObject row : rows) {
			copyPropertiesWithOutId(target.addNew(), row, Collections.emptySet());
		}
	}
}
