// Stand-in for the host platform: runs an entity's operation on bills without a form.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs,
			OperateOption option) {
		return Operations.execute(entity, operateKey, objs, option, null);
	}
}
