// Stand-in for the base module: what a balance shortage does (money-use setting).
package kd.occ.ocbase.common.enums.occba;

public enum ControlTypeEnum {
	CANCEL, WARNNING
}
