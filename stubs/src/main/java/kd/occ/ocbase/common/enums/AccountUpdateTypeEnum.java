// Stand-in for the base module: how an account record changes a rebate account.
package kd.occ.ocbase.common.enums;

public enum AccountUpdateTypeEnum {
	amountOccupy, amountRelease, useAmount, useAmountRelease;

	public String getValue() {
		return name();
	}
}
