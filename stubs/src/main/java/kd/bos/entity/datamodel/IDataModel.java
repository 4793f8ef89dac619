// Stand-in for the host platform: the data model of a form over one bill.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntries);

	DynamicObjectType getDataEntityType();

	void beginInit();

	void endInit();

	boolean getDataChanged();

	void setDataChanged(boolean changed);

	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObjectCollection getEntryEntity(String entry);

	int getEntryRowCount(String entry);

	DynamicObject getEntryRowEntity(String entry, int row);

	int getEntryCurrentRowIndex(String entry);

	void setEntryCurrentRowIndex(String entry, int row);

	int createNewEntryRow(String entry);

	int[] batchCreateNewEntryRow(String entry, int count);

	void insertEntryRow(String entry, int row);

	void deleteEntryRows(String entry, int[] rows);

	void deleteEntryData(String entry);
}
