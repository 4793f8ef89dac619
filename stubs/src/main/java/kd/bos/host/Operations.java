// Stand-in for the host platform: runs an entity's operation on bills.
package kd.bos.host;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;

// Kind and validators come from the entity's metadata. With a form, also the kinds that need one (deleteentry,
// refresh, moving among the stored bills).
public final class Operations {

	private Operations() {
	}

	// view is null when no form runs the operation. A key without metadata is its own kind.
	public static OperationResult execute(String entity, String key, DynamicObject[] bills, OperateOption option,
			FormView view) {
		JSONObject op = Metadata.operation(entity, key);
		String kind = op == null ? key : op.getString("kind");
		OperationResult result = new OperationResult();
		if (op != null && !validate(op.getJSONArray("validators"), key, bills, option, result)) {
			return result;
		}
		switch (kind) {
			case "save" -> store(bills, null, null, view);
			case "submit", "audit", "unsubmit", "unaudit" -> store(bills, "billstatus", status(kind), view);
			case "bizclose" -> store(bills, "closestatus", "B", view);
			case "bizunclose" -> store(bills, "closestatus", "A", view);
			case "deleteentry" -> {
				if (view != null) {
					view.deleteEntry(op.getString("entry"));
				}
			}
			case "refresh" -> {
				if (view != null) {
					view.load(bills[0].getPkValue());
				}
			}
			case "first", "last", "next", "previous" -> {
				if (view != null) {
					move(entity, kind, bills[0].getLong("id"), view);
				}
			}
			default -> {
			}
		}
		return result;
	}

	private static String status(String kind) {
		return switch (kind) {
			case "submit" -> "B";
			case "audit" -> "C";
			default -> "A";
		};
	}

	// Runs every validator; false when any gave an error or a fatal error.
	private static boolean validate(JSONArray validators, String key, DynamicObject[] bills, OperateOption option,
			OperationResult result) {
		if (validators == null) {
			return true;
		}
		ExtendedDataEntity[] data = Arrays.stream(bills).map(ExtendedDataEntity::new)
				.toArray(ExtendedDataEntity[]::new);
		ValidateContext context = new ValidateContext();
		for (Object name : validators) {
			AbstractValidator validator = newValidator(name.toString());
			validator.initialize(data, key, option, context);
			validator.validate();
		}
		context.getValidateResults().getAllErrorInfo().forEach(result::addErrorInfo);
		return context.getValidateResults().errorSize() == 0;
	}

	private static AbstractValidator newValidator(String className) {
		try {
			return (AbstractValidator) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create validator " + className, e);
		}
	}

	// Sets the field (when given), the modifier and time where declared, and stores each bill.
	private static void store(DynamicObject[] bills, String field, String value, FormView view) {
		for (DynamicObject bill : bills) {
			if (field != null) {
				bill.set(field, value);
			}
			if (bill.getDataEntityType().fieldType("modifier") != null) {
				bill.set("modifier", Store.getUserId());
				bill.set("modifytime", new Date());
			}
			Store.put(bill);
		}
		if (view != null) {
			view.getModel().setDataChanged(false);
		}
	}

	// Shows the first, last, next or previous stored bill by id; stays when there is none.
	private static void move(String entity, String kind, long current, FormView view) {
		List<Long> ids = Store.rows(entity).stream().map(o -> o.getLong("id")).sorted().toList();
		Long to = switch (kind) {
			case "first" -> ids.isEmpty() ? null : ids.get(0);
			case "last" -> ids.isEmpty() ? null : ids.get(ids.size() - 1);
			case "next" -> ids.stream().filter(id -> id > current).findFirst().orElse(null);
			default -> ids.stream().filter(id -> id < current).reduce((a, b) -> b).orElse(null);
		};
		if (to != null && to != current) {
			view.load(to);
		}
	}
}
