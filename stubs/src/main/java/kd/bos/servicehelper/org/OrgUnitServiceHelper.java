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
		for (long p = parentOf(orgId); p != 0L && !ids.contains(p); p = parentOf(p)) {
			ids.add(p);
		}
		return ids;
	}

	private static long parentOf(long orgId) {
		DynamicObject org = Store.find("bos_org", orgId);
		return org == null ? 0L : org.getLong("parent");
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
