// Stand-in for the base module: balance check result of an order (PAYMENT = the balance covers it).
package kd.occ.ocbase.common.enums;

public enum RecCheckStatusEnum {
	PAYMENT, NO_PAYMENT
}
