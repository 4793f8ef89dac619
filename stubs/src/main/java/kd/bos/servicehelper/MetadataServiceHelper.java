// Stand-in for the host platform: entity types.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class MetadataServiceHelper {

	public static DynamicObjectType getDataEntityType(String entity) {
		return Metadata.type(entity);
	}
}
