// Stand-in for the base module: sale order bill status (same letters as StatusEnum).
package kd.occ.ocbase.common.status;

public enum SaleOrderStatus {
	DRAFT("A"), SUBMIT("B");

	private final String value;

	SaleOrderStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
