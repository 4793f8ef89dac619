// Stand-in for the host platform: the F7 list of a basedata field is about to open.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/**
 * Before an F7 list opens: field, row, replaceable show parameter, and a cancel flag.
 */
public class BeforeF7SelectEvent {

	private final IDataEntityProperty property;
	private final int row;
	private FormShowParameter formShowParameter;
	private boolean cancel;

	public BeforeF7SelectEvent(IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
		this.property = property;
		this.row = row;
		this.formShowParameter = formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public void setFormShowParameter(FormShowParameter formShowParameter) {
		this.formShowParameter = formShowParameter;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
