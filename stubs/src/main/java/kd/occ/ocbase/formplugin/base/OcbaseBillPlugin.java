// Stand-in for the base module: the base of the module's bill plug-ins, short ways to the model and view.
package kd.occ.ocbase.formplugin.base;

import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Convert;
import kd.bos.host.FormControl;
import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;

public class OcbaseBillPlugin extends AbstractBillPlugIn {

	// Read by the sub-classes' propertyChanged; the base never changes it.
	public boolean triggerChangeEvent = true;

	private boolean fromImport;

	public Object getValue(String key) {
		return getModel().getValue(key);
	}

	public Object getValue(String key, int row) {
		return getModel().getValue(key, row);
	}

	public void setValue(String key, Object value) {
		getModel().setValue(key, value);
	}

	public void setValue(String key, Object value, int row) {
		getModel().setValue(key, value, row);
	}

	// fireEvent false: written without field events.
	public void setValue(String key, Object value, boolean fireEvent) {
		write(fireEvent, () -> getModel().setValue(key, value));
	}

	public void setValue(String key, Object value, int row, boolean fireEvent) {
		write(fireEvent, () -> getModel().setValue(key, value, row));
	}

	private void write(boolean fireEvent, Runnable set) {
		IDataModel model = getModel();
		if (!fireEvent) {
			model.beginInit();
		}
		try {
			set.run();
		} finally {
			if (!fireEvent) {
				model.endInit();
			}
		}
	}

	public void setItemValueByID(String key, Object id) {
		getModel().setValue(key, id);
	}

	public DynamicObject getF7Value(String key) {
		return (DynamicObject) getValue(key);
	}

	public DynamicObject getF7Value(String key, int row) {
		return (DynamicObject) getValue(key, row);
	}

	public Object getF7PKValue(String key) {
		return pk(getF7Value(key));
	}

	public Object getF7PKValue(String key, int row) {
		return pk(getF7Value(key, row));
	}

	public DynamicObject getEntryF7Value(String entry, String key, int row) {
		return getF7Value(key, row);
	}

	public Object getEntryF7PKValue(String entry, String key, int row) {
		return getF7PKValue(key, row);
	}

	private static Object pk(DynamicObject obj) {
		return obj == null ? null : obj.getPkValue();
	}

	public boolean getBooleanValue(String key) {
		return Convert.toBool(getValue(key));
	}

	public boolean getBooleanValue(String key, int row) {
		return Convert.toBool(getValue(key, row));
	}

	public Date getDateFieldValue(String key) {
		return (Date) getValue(key);
	}

	public String getStringValue(String key) {
		Object value = getValue(key);
		return value == null ? "" : value.toString();
	}

	public DynamicObject getRowInfo(String entry, int row) {
		return getModel().getEntryRowEntity(entry, row);
	}

	public int getRowIndex(PropertyChangedArgs e) {
		return e.getChangeSet()[0].getRowIndex();
	}

	// True from initImportData until the host ends the import, after afterImportData has returned.
	public boolean isFromImport() {
		return fromImport;
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		fromImport = true;
	}

	// Host: the import has ended.
	public void endImport() {
		fromImport = false;
	}

	// A bill not read from the database.
	public boolean isNewCreate() {
		return !getModel().getDataEntity().getDataEntityState().getFromDatabase();
	}

	public void setEnable(String... keys) {
		getView().setEnable(true, keys);
	}

	public void setUnEnable(String... keys) {
		getView().setEnable(false, keys);
	}

	public void setEnable(int row, String... keys) {
		getView().setEnable(true, row, keys);
	}

	public void setUnEnable(int row, String... keys) {
		getView().setEnable(false, row, keys);
	}

	public void setVisible(String... keys) {
		getView().setVisible(true, keys);
	}

	public void setDisVisible(String... keys) {
		getView().setVisible(false, keys);
	}

	public void setMustInput(String key, boolean mustInput) {
		((FormView) getView()).setMustInput(key, mustInput);
	}

	public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
		for (String key : keys) {
			this.<FormControl>getControl(key).addBeforeF7SelectListener(listener);
		}
	}

	public void addTabSelectListener(TabSelectListener listener, String... keys) {
		for (String key : keys) {
			this.<FormControl>getControl(key).addTabSelectListener(listener);
		}
	}

	public <T> T getControl(String key) {
		return getView().getControl(key);
	}

	public String getBillTypeFieldId() {
		return "billtypeid";
	}

	// Basedata used by the bill's sale organisation (the channels it sells through).
	public QFilter getCommonOwnerFitler() {
		return new QFilter("salerentry.saleorg", "=", getF7PKValue("saleorgid"));
	}

	public String getModelName() {
		return getModel().getDataEntityType().getName();
	}

	public Object getId() {
		return getModel().getDataEntity().getPkValue();
	}

	public Object getParamValue(String key) {
		return getView().getFormShowParameter().getCustomParam(key);
	}

	// The console has no page to redraw; the bill is shown on demand.
	public void reLoadPage() {
	}
}
