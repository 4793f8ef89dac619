// Stand-in for the host platform: the property of an entry.
package kd.bos.entity.property;

public class EntryProp {

	private final String name;

	public EntryProp(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
