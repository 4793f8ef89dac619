// Stand-in for the host platform: drives a form as a user would and records what the forms showed.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

// The console's commands; what the forms showed is kept for the console to print and for tests to check.
public class FormRunner {

	private final List<String> shown = new ArrayList<>();
	private FormView view;

	// What the forms showed since the last call, in order; then forgotten.
	public List<String> take() {
		List<String> lines = new ArrayList<>(shown);
		shown.clear();
		return lines;
	}

	public FormView getView() {
		return view;
	}

	public FormModel getModel() {
		return view.getModel();
	}

	// params: a header field of the entity gets that value first; any other key is a custom parameter.
	public void openNew(String entity, String pluginClass, Map<String, String> params) {
		DynamicObject bill = newBill(entity);
		Map<String, Object> custom = new LinkedHashMap<>();
		params.forEach((k, v) -> {
			if (bill.getDataEntityType().fieldType(k) != null) {
				bill.set(k, v);
			} else {
				custom.put(k, v);
			}
		});
		view = form(entity, pluginClass, bill, custom);
		view.dataEvent(view.getPlugin()::afterCreateNewData);
		bind();
	}

	public void open(String entity, String pluginClass, Object id) {
		view = form(entity, pluginClass, stored(entity, id), Map.of());
		view.dataEvent(view.getPlugin()::afterLoadData);
		bind();
		getModel().setDataChanged(false);
	}

	// A copy of a stored bill: new ids, draft and open, no bill number, no promotion time stamp.
	public void copy(String entity, String pluginClass, Object id) {
		DynamicObject bill = stored(entity, id);
		Store.walk(bill, o -> o.set("id", 0L));
		bill.getDataEntityState().setFromDatabase(false);
		setIfDeclared(bill, "billno", "");
		setIfDeclared(bill, "billstatus", "A");
		setIfDeclared(bill, "closestatus", "A");
		setIfDeclared(bill, "promotionupatetime", null);
		view = form(entity, pluginClass, bill, Map.of());
		view.dataEvent(view.getPlugin()::afterCopyData);
		bind();
	}

	private static DynamicObject newBill(String entity) {
		DynamicObject bill = new DynamicObject(Metadata.type(entity));
		setIfDeclared(bill, "billstatus", "A");
		return bill;
	}

	private static void setIfDeclared(DynamicObject bill, String field, Object value) {
		if (bill.getDataEntityType().fieldType(field) != null) {
			bill.set(field, value);
		}
	}

	// A copy of the stored bill.
	private static DynamicObject stored(String entity, Object id) {
		DynamicObject bill = Store.find(entity, id);
		if (bill == null) {
			throw new IllegalArgumentException("No " + entity + " " + id);
		}
		return Store.copy(bill);
	}

	private FormView form(String entity, String pluginClass, DynamicObject bill, Map<String, Object> params) {
		AbstractBillPlugIn plugin = instance(pluginClass);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(entity);
		parameter.setCustomParams(params);
		FormView form = new FormView(shown, parameter, new FormModel(entity, bill, plugin), plugin);
		plugin.setView(form);
		plugin.registerListener(new EventObject(form));
		return form;
	}

	private void bind() {
		view.getPlugin().afterBindData(new EventObject(view));
	}

	@SuppressWarnings("unchecked")
	private static <T> T instance(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + className, e);
		}
	}

	// The row a user works on: row < 0 means the entry's current row; a given row becomes current.
	private int focus(String entry, int row) {
		if (entry == null) {
			return -1;
		}
		if (row < 0) {
			return getModel().getEntryCurrentRowIndex(entry);
		}
		getModel().setEntryCurrentRowIndex(entry, row);
		return row;
	}

	// What a user types: a blank text clears the field, basedata takes an id. Locked fields refuse it.
	public void set(String field, String text, int row) {
		FormModel model = getModel();
		String entry = model.entryOf(field);
		row = focus(entry, row);
		if (entry != null && (row < 0 || row >= model.getEntryRowCount(entry))) {
			view.show("set " + field + ": no row " + row);
		} else if (!view.isEnabled(field, row)) {
			view.show("set " + field + ": locked");
		} else if (!model.setValue(field, value(model.typeOf(entry).fieldType(field), text), row, true)) {
			view.show("set " + field + ": " + text + " is not allowed");
		}
	}

	private static Object value(String fieldType, String text) {
		if (text != null && !text.isBlank()) {
			return text.trim();
		}
		return "text".equals(fieldType) ? "" : null;
	}

	// beforeF7Select to the field's listeners; the list's parameter, or null when refused.
	public ListShowParameter f7(String field, int row) {
		FormModel model = getModel();
		String entry = model.entryOf(field);
		row = focus(entry, row);
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_listf7");
		list.setBillFormId(model.typeOf(entry).refEntity(field));
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(model.property(entry, field), row, list);
		FormControl control = view.getControl(field);
		new ArrayList<>(control.f7Listeners).forEach(l -> l.beforeF7Select(e));
		if (e.isCancel()) {
			view.show("f7 " + field + ": refused");
			return null;
		}
		list = (ListShowParameter) e.getFormShowParameter();
		view.show("f7 " + field + ": " + list + " -> " + choices(list));
		return list;
	}

	// The ids the F7 list offers: the stored rows that pass its filters.
	private static List<Long> choices(ListShowParameter list) {
		return matching(list.getBillFormId(), list.getListFilterParameter().getQFilters()).stream()
				.map(o -> o.getLong("id")).toList();
	}

	private static List<DynamicObject> matching(String entity, List<QFilter> filters) {
		return Store.rows(entity).stream().filter(o -> filters.stream().allMatch(f -> f.test(o))).toList();
	}

	// The F7 list returns the chosen ids: to its close callback when one is set, else into the field.
	public void select(String field, List<Long> ids, int row) {
		row = focus(getModel().entryOf(field), row);
		ListShowParameter list = f7(field, row);
		if (list == null) {
			return;
		}
		List<Long> offered = choices(list);
		List<Long> missing = ids.stream().filter(id -> !offered.contains(id)).toList();
		if (!missing.isEmpty()) {
			view.show("select " + field + ": not in the list " + missing);
		} else if (list.getCloseCallBack() != null) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			ids.forEach(id -> rows.add(new ListSelectedRow(id)));
			view.closed(list.getCloseCallBack(), rows);
		} else {
			set(field, ids.isEmpty() ? "" : ids.get(0).toString(), row);
		}
	}

	public void addRow(String entry) {
		view.show("row " + entry + " " + getModel().createNewEntryRow(entry) + " added");
	}

	public void deleteRows(String entry, int... rows) {
		getModel().deleteEntryRows(entry, rows);
	}

	// Selects the rows; the first becomes current and is clicked.
	public void row(String entry, int... rows) {
		FormControl grid = view.getControl(entry);
		grid.selectRows(rows);
		grid.entryRowClick(rows[0]);
	}

	// beforeItemClick to every item click listener of the toolbars (once each).
	public void click(String itemKey) {
		Set<Object> listeners = new LinkedHashSet<>();
		view.controls().forEach(c -> listeners.addAll(c.itemClickListeners));
		BeforeItemClickEvent e = new BeforeItemClickEvent(itemKey);
		for (Object l : listeners) {
			((AbstractBillPlugIn) l).beforeItemClick(e);
		}
		if (e.isCancel()) {
			view.show("click " + itemKey + ": cancelled");
		}
	}

	public void cell(String entry, String field, int row) {
		focus(entry, row);
		CellClickEvent e = new CellClickEvent(field, row);
		FormControl grid = view.getControl(entry);
		new ArrayList<>(grid.cellClickListeners).forEach(l -> l.cellClick(e));
	}

	// Every tab control that has listeners tells them the tab page is selected.
	public void tab(String tabKey) {
		TabSelectEvent e = new TabSelectEvent(tabKey);
		List<FormControl> tabs = new ArrayList<>();
		view.controls().forEach(c -> {
			if (!c.tabSelectListeners.isEmpty()) {
				tabs.add(c);
			}
		});
		for (FormControl c : tabs) {
			new ArrayList<>(c.tabSelectListeners).forEach(l -> l.tabSelected(e));
		}
	}

	public OperationResult op(String operateKey) {
		return view.invokeOperation(operateKey);
	}

	public void confirm(boolean yes) {
		if (!view.answer(yes)) {
			view.show("no confirm box is open");
		}
	}

	// Closes the last shown form that waits: a JSON array becomes rows of the form's entity when it has
	// metadata, anything else stays JSON.
	public void returnData(String json) {
		FormShowParameter form = view.waitingForm();
		if (form == null) {
			view.show("no form waits for return data");
			return;
		}
		Object data = JSON.parse(json);
		DynamicObjectType type = Metadata.type(form.getFormId());
		if (data instanceof JSONArray rows && !type.fieldNames().isEmpty()) {
			DynamicObjectCollection coll = new DynamicObjectCollection(type, null);
			for (Object row : rows) {
				DynamicObject obj = new DynamicObject(type);
				((JSONObject) row).forEach(obj::set);
				coll.add(obj);
			}
			data = coll;
		}
		view.close(form, data);
	}

	// A new bill of the current form's entity and plug-in, filled from the file's record through the import
	// events. Basedata values are ids or {"<field>": value} of the referenced record.
	public void importBill(String file) throws IOException {
		JSONObject source = JSON.parseObject(Files.readString(Path.of(file)), Feature.OrderedField);
		String entity = getModel().getEntity();
		FormView form = form(entity, view.getPlugin().getClass().getName(), newBill(entity), Map.of());
		AbstractBillPlugIn plugin = form.getPlugin();
		plugin.initImportData(new InitImportDataEventArgs());
		form.dataEvent(plugin::afterCreateNewData);
		BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(source);
		plugin.beforeImportData(before);
		if (before.isCancel()) {
			form.show("import refused");
			before.getCancelMessages().forEach(m -> form.show("  " + m));
			return;
		}
		view = form;
		importValues(source, -1);
		if (before.isFireAfterImportData()) {
			plugin.afterImportData(new ImportDataEventArgs());
		}
		if (plugin instanceof OcbaseBillPlugin base) {
			base.endImport();
		}
	}

	// Plain values first, then the rows of each entry.
	private void importValues(Map<String, Object> values, int row) {
		FormModel model = getModel();
		values.forEach((key, v) -> {
			if (!(v instanceof List)) {
				model.setValue(key, importValue(model.typeOf(model.entryOf(key)).refEntity(key), v), row);
			}
		});
		values.forEach((key, v) -> {
			if (v instanceof List<?> rows) {
				for (Object r : rows) {
					@SuppressWarnings("unchecked")
					Map<String, Object> fields = (Map<String, Object>) r;
					importValues(fields, model.createNewEntryRow(key));
				}
			}
		});
	}

	private static Object importValue(String refEntity, Object v) {
		if (refEntity == null || !(v instanceof Map<?, ?> ref) || ref.isEmpty()) {
			return v;
		}
		Map.Entry<?, ?> by = ref.entrySet().iterator().next();
		String field = by.getKey().toString();
		String wanted = String.valueOf(by.getValue());
		return Store.rows(refEntity).stream().filter(o -> wanted.equals(String.valueOf(o.get(field)))).findFirst()
				.map(DynamicObject::getPkValue).orElse(null);
	}

	// The stored rows of the entity that pass the list plug-in's filters; then a row double-clicked, if given.
	public List<DynamicObject> list(String entity, String pluginClass, Object doubleClicked) {
		AbstractListPlugin plugin = instance(pluginClass);
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(entity);
		plugin.setView(new FormView(shown, parameter, null, null));
		SetFilterEvent e = new SetFilterEvent();
		plugin.setFilter(e);
		List<DynamicObject> rows = matching(entity, e.getQFilters());
		shown.add("list " + entity + " filter " + e.getQFilters() + ": " + rows.size() + " rows");
		rows.forEach(o -> shown.add("  " + o.getPkValue() + " " + text(o.get("billno"))));
		if (doubleClicked != null) {
			plugin.listRowDoubleClick(new ListRowClickEvent(plugin, doubleClicked));
		}
		return rows;
	}

	public void user(long userId) {
		Store.setUserId(userId);
	}

	// The header's values, locked, hidden and must-input keys, or the rows of an entry (with their cells' colours);
	// empty values are left out.
	public String show(String entry) {
		FormModel model = getModel();
		StringBuilder out = new StringBuilder();
		if (entry == null) {
			DynamicObject bill = model.getDataEntity();
			out.append("id: ").append(bill.getPkValue()).append('\n');
			values(bill, "", "\n", out);
			bill.getDataEntityType().entries().keySet()
					.forEach(e -> out.append(e).append(": ").append(model.getEntryRowCount(e)).append(" rows\n"));
			view.states().forEach((k, v) -> {
				if (Boolean.TRUE.equals(v) == k.startsWith("mustinput")) {
					out.append(k.replace("enable ", "locked ").replace("visible ", "hidden ")).append('\n');
				}
			});
		} else {
			DynamicObjectCollection rows = model.getEntryEntity(entry);
			for (int i = 0; i < rows.size(); i++) {
				out.append('[').append(i).append("] id: ").append(rows.get(i).getPkValue());
				values(rows.get(i), ", ", "", out);
				((FormControl) view.getControl(entry)).getForeColors(i)
						.forEach((f, c) -> out.append(", ").append(f).append(" colour: ").append(c));
				out.append('\n');
			}
		}
		return out.toString();
	}

	private static void values(DynamicObject obj, String before, String after, StringBuilder out) {
		for (String field : obj.getDataEntityType().fieldNames()) {
			String text = text(obj.get(field));
			if (!text.isEmpty()) {
				out.append(before).append(field).append(": ").append(text).append(after);
			}
		}
	}

	private static String text(Object v) {
		if (v instanceof DynamicObject ref) {
			Object name = ref.get("number") != null ? ref.get("number") : ref.get("name");
			return ref.getPkValue() + (name == null || "".equals(name) ? "" : " " + name);
		}
		if (v instanceof BigDecimal d) {
			return d.signum() == 0 ? "" : d.stripTrailingZeros().toPlainString();
		}
		if (v instanceof Date d) {
			String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
			return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
		}
		return v == null || Boolean.FALSE.equals(v) || Integer.valueOf(0).equals(v) || Long.valueOf(0L).equals(v)
				? "" : v.toString();
	}
}
