// Stand-in for the host platform: what a form is opened with.
package kd.bos.form;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;

public class FormShowParameter {

	private final String pageId = UUID.randomUUID().toString();
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new LinkedHashMap<>();
	private String formId;
	private OperationStatus status;
	private CloseCallBack closeCallBack;

	public String getPageId() {
		return pageId;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams.putAll(params);
	}

	@Override
	public String toString() {
		String style = openStyle.toString();
		return formId + (style.isEmpty() ? "" : " " + style) + (status == null ? "" : " " + status)
				+ (customParams.isEmpty() ? "" : " " + brief(customParams))
				+ (closeCallBack == null ? "" : " callback " + closeCallBack.getActionId());
	}

	// Data objects are printed as their ids.
	private static Map<String, Object> brief(Map<String, Object> params) {
		Map<String, Object> out = new LinkedHashMap<>();
		params.forEach((k, v) -> out.put(k,
				v instanceof Collection<?> c ? c.stream().map(FormShowParameter::id).toList() : id(v)));
		return out;
	}

	private static Object id(Object v) {
		return v instanceof DynamicObject obj ? obj.getPkValue() : v;
	}
}
