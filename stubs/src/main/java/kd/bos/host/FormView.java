// Stand-in for the host platform: the view of a form, recording what it shows.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;

// Records tips, messages, confirm boxes and shown forms; delivers the confirm and close callbacks to the
// plug-in that asked.
public class FormView implements IFormView {

	private record Confirm(ConfirmCallBackListener listener, String customValue) {
	}

	private final List<String> shown;
	private final FormShowParameter parameter;
	private final FormModel model;
	private final AbstractBillPlugIn plugin;
	private final Map<String, FormControl> controls = new HashMap<>();
	private final Map<String, FormView> views = new HashMap<>();
	private final Map<String, String> cache = new HashMap<>();
	private final Map<String, Boolean> states = new TreeMap<>();
	private final Deque<Confirm> confirms = new ArrayDeque<>();
	private final Deque<FormShowParameter> forms = new ArrayDeque<>();
	private final IPageCache pageCache = new IPageCache() {
		public String get(String key) {
			return cache.get(key);
		}

		public void put(String key, String value) {
			cache.put(key, value);
		}

		public void remove(String key) {
			cache.remove(key);
		}
	};

	// model and plugin are null for a shown form without a bill.
	public FormView(List<String> shown, FormShowParameter parameter, FormModel model, AbstractBillPlugIn plugin) {
		this.shown = shown;
		this.parameter = parameter;
		this.model = model;
		this.plugin = plugin;
	}

	public void show(String line) {
		shown.add(line);
	}

	public AbstractBillPlugIn getPlugin() {
		return plugin;
	}

	@Override
	public FormModel getModel() {
		return model;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getControl(String key) {
		return (T) controls.computeIfAbsent(key, k -> new FormControl(this, k));
	}

	public Iterable<FormControl> controls() {
		return controls.values();
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public IFormView getView(String pageId) {
		return views.get(pageId);
	}

	@Override
	public void sendFormAction(IFormView view) {
		// Nothing to send: the console has no client.
	}

	// Host: a data event (afterCreateNewData, afterLoadData, afterCopyData...) runs without field or row events.
	public void dataEvent(Consumer<EventObject> event) {
		model.beginInit();
		try {
			event.accept(new EventObject(model));
		} finally {
			model.endInit();
		}
	}

	// Host: shows the stored bill of that id anew (afterLoadData, afterBindData).
	public void load(Object id) {
		DynamicObject stored = Store.find(model.getEntity(), id);
		if (stored != null) {
			model.setDataEntity(Store.copy(stored));
			dataEvent(plugin::afterLoadData);
			plugin.afterBindData(new EventObject(this));
		}
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	// beforeDoOperation (cancellable), the operation, afterDoOperation, then its messages.
	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		OperationResult result = new OperationResult();
		if (plugin == null) {
			show("operation " + operateKey + " on " + parameter.getFormId());
			return result;
		}
		AbstractOperate operate = new AbstractOperate(operateKey, option) {
		};
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		plugin.beforeDoOperation(before);
		if (before.isCancel()) {
			result.setCancel(true);
			show("operation " + operateKey + " cancelled");
			return result;
		}
		DynamicObject[] bills = { model.getDataEntity() };
		result = Operations.execute(model.getEntity(), operateKey, bills, option, this);
		plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
		result.getAllErrorInfo().forEach(e -> show(e.getLevel() + ": " + e.getMessage()));
		if (!result.isSuccess()) {
			show("operation " + operateKey + " failed");
		} else if (result.isShowMessage()) {
			show("operation " + operateKey + " done");
		}
		return result;
	}

	// Host: deletes the selected rows of the entry (else its current row) through the model.
	public void deleteEntry(String entry) {
		FormControl grid = getControl(entry);
		int[] rows = grid.getSelectRows();
		grid.selectRows(new int[0]);
		model.deleteEntryRows(entry, rows.length > 0 ? rows : new int[] { model.getEntryCurrentRowIndex(entry) });
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			states.put("enable " + key, enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			states.put("enable " + key + " " + row, enable);
		}
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			states.put("visible " + key, visible);
		}
	}

	public void setMustInput(String key, boolean mustInput) {
		states.put("mustinput " + key, mustInput);
	}

	// Host: rows of the entry are gone; their own states go with them, later rows' states move up.
	void rowsRemoved(String entry, int[] rows) {
		Map<String, Boolean> moved = new TreeMap<>();
		states.entrySet().removeIf(s -> {
			String[] k = s.getKey().split(" ");
			if (k.length != 3 || !entry.equals(model.entryOf(k[1]))) {
				return false;
			}
			int row = Integer.parseInt(k[2]);
			if (Arrays.binarySearch(rows, row) < 0) {
				moved.put(k[0] + " " + k[1] + " " + (row - Arrays.stream(rows).filter(r -> r < row).count()), s.getValue());
			}
			return true;
		});
		states.putAll(moved);
	}

	// A row's own state wins over the field's.
	public boolean isEnabled(String key, int row) {
		Boolean b = states.get("enable " + key + " " + row);
		return b == null ? state("enable " + key, true) : b;
	}

	public boolean isVisible(String key) {
		return state("visible " + key, true);
	}

	public boolean isMustInput(String key) {
		return state("mustinput " + key, false);
	}

	private boolean state(String key, boolean byDefault) {
		Boolean b = states.get(key);
		return b == null ? byDefault : b;
	}

	// The states set so far, e.g. "enable taxprice 2=false".
	public Map<String, Boolean> states() {
		return states;
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener) {
		showConfirm(message, "", options, type, listener, null, null);
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener) {
		showConfirm(message, detail, options, type, listener, null, null);
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener, Object buttonNames, String customValue) {
		confirms.push(new Confirm(listener, customValue));
		String id = listener == null ? "" : " " + listener.getCallBackId();
		String more = detail == null || detail.isEmpty() ? "" : " (" + detail + ")";
		show("confirm" + id + " " + options + ": " + message + more);
	}

	// Host: answers the last confirm box; false when none is open.
	public boolean answer(boolean yes) {
		Confirm confirm = confirms.poll();
		if (confirm == null) {
			return false;
		}
		ConfirmCallBackListener l = confirm.listener();
		if (l != null) {
			MessageBoxResult result = yes ? MessageBoxResult.Yes : MessageBoxResult.No;
			((AbstractBillPlugIn) l.getPlugin())
					.confirmCallBack(new MessageBoxClosedEvent(l.getCallBackId(), result, confirm.customValue()));
		}
		return true;
	}

	@Override
	public void showForm(FormShowParameter p) {
		forms.push(p);
		views.put(p.getPageId(), new FormView(shown, p, null, null));
		show("form " + p);
	}

	// Host: the last shown form that waits with a close callback, or null.
	public FormShowParameter waitingForm() {
		for (FormShowParameter p : forms) {
			if (p.getCloseCallBack() != null) {
				return p;
			}
		}
		return null;
	}

	// Host: closes a shown form with that return data.
	public void close(FormShowParameter p, Object data) {
		forms.remove(p);
		views.remove(p.getPageId());
		closed(p.getCloseCallBack(), data);
	}

	public void closed(CloseCallBack callBack, Object data) {
		ClosedCallBackEvent e = new ClosedCallBackEvent(callBack.getActionId(), data);
		((AbstractBillPlugIn) callBack.getPlugin()).closedCallBack(e);
	}

	@Override
	public void showMessage(String message) {
		show("message: " + message);
	}

	@Override
	public void showTipNotification(String message) {
		show("tip: " + message);
	}

	@Override
	public void updateView(String key) {
		// Nothing to redraw: the console prints on demand.
	}

	@Override
	public void updateView(String key, int row) {
		// Nothing to redraw: the console prints on demand.
	}
}
