// Stand-in for the base module: what a stock shortage does (customer parameter).
package kd.occ.ocbase.common.enums.custparam;

public enum InventoryMatchType {
	ERROR, WARNNING, NO_CONTROL
}
