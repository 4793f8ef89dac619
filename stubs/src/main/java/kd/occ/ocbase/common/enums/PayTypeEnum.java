// Stand-in for the base module: pay type of an order or channel (paytype field).
package kd.occ.ocbase.common.enums;

public enum PayTypeEnum {
	ONLY_CASH("A"), CHARGE_SALES("B");

	private final String value;

	PayTypeEnum(String value) {
		this.value = value;
	}

	public String getFlagStr() {
		return value;
	}
}
