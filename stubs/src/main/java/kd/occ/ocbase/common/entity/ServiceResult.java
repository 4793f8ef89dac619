// Stand-in for the base module: outcome of a service call for one bill.
package kd.occ.ocbase.common.entity;

public class ServiceResult {
	private final boolean success;
	private final Object billId;
	private final String errorMsg;

	public ServiceResult(boolean success, Object billId, String errorMsg) {
		this.success = success;
		this.billId = billId;
		this.errorMsg = errorMsg;
	}

	public boolean isSuccess() { return success; }
	public Object getBillId() { return billId; }
	public String getErrorMsg() { return errorMsg; }
}
