// Stand-in for the base module: emptiness checks, import data and operation helpers.
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CommonUtils {
	private static final String IMPORT_PROP = "importprop";

	private CommonUtils() {
	}

	/** null, blank text, an empty collection, map or array. */
	public static boolean isNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return value.toString().isBlank();
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		return value.getClass().isArray() && Array.getLength(value) == 0;
	}

	public static OperateOption getOperateOption() {
		return OperateOption.create();
	}

	/**
	 * An imported base data value as a map with "importprop" naming the key it is given by:
	 * a map keeps its keys (id, then number, then name, else its first key); a number is an id, text a number.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> format4ImportAndApi(Object value) {
		Map<String, Object> map = new HashMap<>();
		if (value instanceof Map) {
			map.putAll((Map<String, Object>) value);
		} else if (value != null) {
			map.put(value instanceof Number ? "id" : "number", value);
		}
		if (!map.containsKey(IMPORT_PROP)) {
			map.put(IMPORT_PROP, importProp(map));
		}
		return map;
	}

	private static String importProp(Map<String, Object> map) {
		for (String key : new String[] { "id", "number", "name" }) {
			if (!isNull(map.get(key))) {
				return key;
			}
		}
		return map.isEmpty() ? null : map.keySet().iterator().next();
	}

	/** True when the import data gives a value for the key (for a map, any non-empty value). */
	public static boolean isNotEmptyByImport(Map<String, Object> sourceData, String key) {
		Object value = sourceData == null ? null : sourceData.get(key);
		if (value instanceof Map) {
			return ((Map<?, ?>) value).entrySet().stream()
					.anyMatch(e -> !IMPORT_PROP.equals(e.getKey()) && !isNull(e.getValue()));
		}
		return !isNull(value);
	}

	/**
	 * The base data for an imported value: the first record of the entity that matches the filters.
	 * With useCache the result (found or not) is kept in the caller's cache under the entity and filters.
	 */
	public static DynamicObject getBaseDataFromCacheByImport(Map<String, Object> sourceData, String key, String entity,
			String selectFields, QFilter[] filters, boolean useCache, Map<String, Object> cache) {
		String cacheKey = entity + ":" + Arrays.toString(filters);
		boolean cached = useCache && cache != null;
		if (cached && cache.containsKey(cacheKey)) {
			return (DynamicObject) cache.get(cacheKey);
		}
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, selectFields == null ? "id" : selectFields,
				filters);
		if (cached) {
			cache.put(cacheKey, obj);
		}
		return obj;
	}

	/** The objects that neither result holds an error (not a warning) for. */
	public static List<DynamicObject> getOperateSuccessDynObjList(OperationResult result, OperationResult other,
			List<DynamicObject> objs) {
		Set<String> failed = Stream.of(result, other).filter(Objects::nonNull)
				.flatMap(r -> r.getAllErrorInfo().stream()).filter(e -> e.getLevel() != ErrorLevel.Warning)
				.map(e -> String.valueOf(e.getPkValue())).collect(Collectors.toSet());
		return objs.stream().filter(o -> !failed.contains(String.valueOf(o.getPkValue()))).collect(Collectors.toList());
	}

	/** A custom parameter the form was opened with, as text ("" if none). */
	public static String getStringCustomParamValue(IFormView view, String key) {
		Object value = view.getFormShowParameter().getCustomParam(key);
		return value == null ? "" : value.toString();
	}
}
