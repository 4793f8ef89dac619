// Stand-in for the base module: pay status of a sale order (paystatus field).
package kd.occ.ocbase.common.status;

public enum SaleOrderReceStatus {
	NO_RECE("0"), ALREADY_RECE("1");

	private final String value;

	SaleOrderReceStatus(String value) {
		this.value = value;
	}

	public String getFlagStr() {
		return value;
	}
}
