// Stand-in for the host platform: the state of a DynamicObject.
package kd.bos.dataentity.entity;

public class DataEntityState {

	private boolean fromDatabase;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}
}
