// Stand-in for the base module: data status of base data and bills (A draft, B submitted, C audited).
package kd.occ.ocbase.common.enums;

public enum StatusEnum {
	DRAFT("A"), SUBMIT("B"), AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
