// Stand-in for the base module: inventory match outcome of one order line.
package kd.occ.ocbase.common.enums.ococic;

public enum InventoryMatchStatusEnum {
	ENOUGH, NO_ENOUGH, NO_DISTRIBUTIONRULE
}
