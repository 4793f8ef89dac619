// Stand-in for the base module: a validator that hands all its bills to save, submit or audit by operate key.
package kd.occ.ocbase.common.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BatchFastValidator extends AbstractValidator {

	@Override
	public void validate() {
		switch (getOperateKey()) {
			case "save" -> save(getDataEntities());
			case "submit" -> submit(getDataEntities());
			case "audit" -> audit(getDataEntities());
			default -> {
			}
		}
	}

	public void save(ExtendedDataEntity[] dataEntities) {
	}

	public void submit(ExtendedDataEntity[] dataEntities) {
	}

	public void audit(ExtendedDataEntity[] dataEntities) {
	}

	// A list page marks its operations with this option; forms and services do not.
	public boolean isFromListPage() {
		return getOption().containsVariable("fromlistpage");
	}
}
