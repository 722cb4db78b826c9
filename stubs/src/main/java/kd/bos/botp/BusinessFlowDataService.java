// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.botp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.standin.Store;

/** Bill links (source bill -> target bill) kept in bos_billlink (t_bos_billlink). */
public class BusinessFlowDataService {
	/** The bills generated from the given source bills, by target entity. */
	public Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] ids) {
		Map<String, HashSet<Long>> r = new LinkedHashMap<>();
		for (Long id : ids) {
			for (Map<String, Object> row : Store.query("select ftargetentity, ftargetid from t_bos_billlink"
					+ " where fsourceentity = ? and fsourceid = ? order by fid", entityNumber, id)) {
				r.computeIfAbsent((String) row.get("ftargetentity"), k -> new HashSet<>()).add(((Number) row.get("ftargetid")).longValue());
			}
		}
		return r;
	}
}
