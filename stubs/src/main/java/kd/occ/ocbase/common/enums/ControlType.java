// Stand-in for the base module: control of a customer parameter check (allot control type).
package kd.occ.ocbase.common.enums;

public enum ControlType {
	WARNNING, NO_CONTROL
}
