// Stand-in for the base module: item types; the value is the id of the item type record.
package kd.occ.ocbase.common.enums;

public enum GoodsTypeEnum {
	COMBINEGOODS("2");

	private final String value;

	GoodsTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
