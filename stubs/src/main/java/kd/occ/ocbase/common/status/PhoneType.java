// Stand-in for the base module: which phone numbers a check accepts (ALL = mobile or landline).
package kd.occ.ocbase.common.status;

public enum PhoneType {
	ALL
}
