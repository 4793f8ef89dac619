// Stand-in for the host platform: the organisation tree (bos_org records linked by parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {

	// The parents of the org up to the root, nearest first (one tree, whatever the view).
	public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
		List<Long> ids = new ArrayList<>();
		DynamicObject org = Store.find("bos_org", orgId);
		while (org != null && org.getLong("parent") != 0L && !ids.contains(org.getLong("parent"))) {
			ids.add(org.getLong("parent"));
			org = Store.find("bos_org", org.getLong("parent"));
		}
		return ids;
	}

	// The org itself or its nearest parent that is a company: {id, number, name}; empty if none.
	public static Map<String, Object> getCompanyByOrg(long orgId, boolean includeSelf, boolean checkParent) {
		Map<String, Object> company = new HashMap<>();
		List<Long> chain = new ArrayList<>(List.of(orgId));
		chain.addAll(getAllSuperiorOrgs("01", orgId));
		for (long id : chain) {
			DynamicObject org = Store.find("bos_org", id);
			if (org != null && org.getBoolean("iscompany")) {
				company.put("id", id);
				company.put("number", org.getString("number"));
				company.put("name", org.getString("name"));
				break;
			}
		}
		return company;
	}
}
