// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;

/**
 * The BOM expansion service over the stand-in BOM entity pdm_mftbom (entry "entry": entrymaterial,
 * entrymaterialattr, entrytype). For each request it finds the BOM of the material usable by the org
 * (createorg empty or that org) - of the given version, else one with no version or a version valid on
 * searchDate, lowest id first - and expands it level by level; purchased components ("10040") are not
 * expanded. The tree rows go to cache region "mmc-fmm-bomsearch" under the data key of the answer.
 */
public class BomSearch {
	private static final String REGION = "mmc-fmm-bomsearch";
	private static final String PURCHASED = "10040";

	public static String expandForMulType(String requests) {
		JSONArray answers = new JSONArray();
		JSONArray reqs = JSONArray.parseArray(requests);
		for (int i = 0; i < reqs.size(); i++) {
			JSONObject req = reqs.getJSONObject(i);
			Long material = req.getLong("materialid");
			Long org = req.getLong("org");
			Date date = req.getDate("searchDate") == null ? new Date() : req.getDate("searchDate");
			JSONObject answer = new JSONObject();
			Long top = findBom(material, req.getLong("version"), org, date);
			if (top == null) {
				answer.put("success", false);
				answer.put("msg", "no BOM for material " + material + " in org " + org);
			} else {
				String key = UUID.randomUUID().toString();
				CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).put(key,
						expand(material, top, org, date, req.getBooleanValue("purchaseexpand")).toString());
				answer.put("success", true);
				answer.put("dataKey", key);
			}
			answers.add(answer);
		}
		return answers.toString();
	}

	private static JSONArray expand(Long material, Long bomId, Long org, Date date, boolean purchaseExpand) {
		JSONArray rows = new JSONArray();
		Set<Long> expanded = new HashSet<>();
		expanded.add(material);
		Deque<Object[]> level = new ArrayDeque<>();
		level.add(new Object[] { material, bomId });
		for (int depth = 1; !level.isEmpty(); depth++) {
			Deque<Object[]> next = new ArrayDeque<>();
			for (Object[] parent : level) {
				for (Map<String, Object> e : Store.query("select fentrymaterial, fentrymaterialattr, fentrytype"
						+ " from t_pdm_mftbomentry where fid = ? order by fseq", parent[1])) {
					Long child = e.get("fentrymaterial") == null ? null : ((Number) e.get("fentrymaterial")).longValue();
					String attr = (String) e.get("fentrymaterialattr");
					JSONObject row = new JSONObject();
					row.put("materialId", parent[0]);
					row.put("entrymaterialId", child);
					row.put("level", String.valueOf(depth));
					row.put("id", String.valueOf(parent[1]));
					row.put("entrymaterialattr", attr);
					row.put("entrytype", e.get("fentrytype"));
					rows.add(row);
					if (child != null && (purchaseExpand || !PURCHASED.equals(attr)) && expanded.add(child)) {
						Long childBom = findBom(child, null, org, date);
						if (childBom != null) {
							next.add(new Object[] { child, childBom });
						}
					}
				}
			}
			level = next;
		}
		return rows;
	}

	private static Long findBom(Long material, Long version, Long org, Date date) {
		List<Map<String, Object>> boms = Store.query("select b.fid, b.fversion, b.fcreateorg, v.feffectdate, v.finvaliddate"
				+ " from t_pdm_mftbom b left join t_bd_bomversion_new v on v.fid = b.fversion where b.fmaterial = ? order by b.fid",
				material);
		for (Map<String, Object> b : boms) {
			long createOrg = b.get("fcreateorg") == null ? 0L : ((Number) b.get("fcreateorg")).longValue();
			long ver = b.get("fversion") == null ? 0L : ((Number) b.get("fversion")).longValue();
			if (createOrg != 0L && !Long.valueOf(createOrg).equals(org)) {
				continue;
			}
			if (version != null ? ver == version : ver == 0L || valid(b, date)) {
				return ((Number) b.get("fid")).longValue();
			}
		}
		return null;
	}

	private static boolean valid(Map<String, Object> bom, Date date) {
		Date from = (Date) bom.get("feffectdate"), to = (Date) bom.get("finvaliddate");
		return (from == null || !from.after(date)) && (to == null || !to.before(date));
	}
}
