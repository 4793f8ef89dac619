// Stand-in for the base module: promotion discount type (channel deploy parameter).
package kd.occ.ocbase.common.enums;

public enum PromotionDiscounTypeEnum {
	CUSOMTER_PROMOTIONDISCOUNT("1"), COMPANY_PROMOTIONDISCOUNT("2");

	private final String value;

	PromotionDiscounTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
