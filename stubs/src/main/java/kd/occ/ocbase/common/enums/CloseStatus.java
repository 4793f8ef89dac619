// Stand-in for the base module: close status of a bill (closestatus field); toString gives the stored value.
package kd.occ.ocbase.common.enums;

public enum CloseStatus {
	NORMAL("A"), CLOSED("B");

	private final String value;

	CloseStatus(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
