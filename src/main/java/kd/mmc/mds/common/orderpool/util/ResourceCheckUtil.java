/*
 * Checks, for a set of "materialId&&configuredcodeId&&orgId" keys, whether each finished material
 * has the production resources it needs, and returns readable error messages grouped per org,
 * material and configured-code triple. resourceCheck first picks each material's latest effective
 * BOM version. getProConfigListMaterial then expands every BOM through the BOMSearchService, walks
 * each tree with checkBomEntryData, checks component routes and records errors into the shared
 * results map through updateResult. resourceCheck then queries plans, attributes and routes of the
 * top materials per org, checks them, and fills the %s in each message with the material number
 * and name. Keys whose BOM expansion fails are removed from the caller's set, so the later checks
 * skip them.
 */
package kd.mmc.mds.common.orderpool.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.orderpool.entity.OrgMaterialConfiguredcode;

/**
 * Holder of static helpers; only resourceCheck is public, and every other method feeds it.
 */
public class ResourceCheckUtil {

	private static final Log log = LogFactory.getLog(ResourceCheckUtil.class);
	/**
	 * Separates the fields of the input keys and of the composite org&&material and child&&parent
	 * lookup keys; String.split takes it as a regex, where & has no special meaning.
	 */
	private static final String _SPLIT_ = "&&";
	private static final String PROP_ID = "id";

	/**
	 * 返回的资源校验数据，包含组织，整机物料，配置号，物料错误。资源信息仅存返回
	 * 
	 * @param materialConfiguredcodeorgs
	 * @return
	 */
	public static Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> resourceCheck(
			Set<String> materialConfiguredcodeorgs) {

		// 返回的资源报错数据
		Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> results = new HashMap<>();

		// 编码 orgId&&materialId,物料计划
		Map<String, Long> materialPlanInfoMap = new HashMap<String, Long>(materialConfiguredcodeorgs.size());

		// 编码 orgId&&materialId,物料工艺路线
		Map<String, Long> materialRoutesMap = new HashMap<String, Long>(materialConfiguredcodeorgs.size());

		// omc,整机物料BOM
		Map<OrgMaterialConfiguredcode, Long> bomMap = new HashMap<OrgMaterialConfiguredcode, Long>(
				materialConfiguredcodeorgs.size());

		// orgId,物料,物料属性
		Map<Long, Map<Long, String>> materialattrMap = new HashMap<Long, Map<Long, String>>(
				materialConfiguredcodeorgs.size());

		// Distinct top material ids, used only to look up their current BOM versions.
		Set<Long> materialids = new HashSet<>(16);

		for (String materialorgConfiguredcode : materialConfiguredcodeorgs) {

			// Each input element is materialId&&configuredcodeId&&orgId, e.g. "100&&200&&300"
			// gives material 100, configured code 200 and org 300; a non-numeric part makes
			// Long.valueOf throw.
			String[] split = materialorgConfiguredcode.split(_SPLIT_);

			Long materialId = Long.valueOf(split[0]);

			materialids.add(materialId);

		}

		// Materials with no currently effective BOM version are absent here, so their expansion
		// request carries a null version.
		Map<Long, Long> matBOMVers = getMarerialBOMVersion(materialids);

		// 查出有效配置单的整机物料
		try (TraceSpan span = Tracer.create("kd.mmc.mds.opplugin.orderpool.OrderPoolRresourceCheckOp.checkDataBom.getProConfigListMaterial",
				"getProConfigListMaterial");) {
			// Must run before the plan and route checks: it fills results with BOM errors and
			// removes every key whose expansion failed or came back empty from
			// materialConfiguredcodeorgs, so those keys get no plan, attribute or route checks
			// below.
			bomMap.putAll(getProConfigListMaterial(materialConfiguredcodeorgs, results, matBOMVers));
		}

		Map<Long, String> entrymaterialFullconfigMap = new HashMap<>(100);

		// Groups top materials by full-config flag ("Y" or "N") and then by org, so the plan,
		// attribute and route queries run once per group and org instead of once per key.
		Map<String, Map<Long, List<Long>>> orgMaterialMap = new HashMap<>(16);

		// Configured-code ids per org, used to restrict the route query of the "Y" group to those
		// codes.
		Map<Long, List<Long>> orgConfs = new HashMap<>(16);

		// 根据组织分组，整机物料
		for (String materialorgConfiguredcode : materialConfiguredcodeorgs) {

			String[] split = materialorgConfiguredcode.split(_SPLIT_);

			Long materialId = Long.valueOf(split[0]);

			Long configuredcodeId = Long.valueOf(split[1]);

			Long proorgId = Long.valueOf(split[2]);

			String fullconfig = entrymaterialFullconfigMap.get(materialId);

			if (fullconfig != null && "Y".equals(fullconfig)) {

				List<Long> confs = orgConfs.computeIfAbsent(proorgId, k -> new ArrayList<Long>(16));

				confs.add(configuredcodeId);

				Map<Long, List<Long>> orgMaterial = orgMaterialMap.computeIfAbsent(fullconfig, k -> new HashMap<>(16));

				List<Long> matIds = orgMaterial.computeIfAbsent(proorgId, k -> new ArrayList<Long>(16));

				matIds.add(materialId);

			} else {

				Map<Long, List<Long>> orgMaterial = orgMaterialMap.computeIfAbsent("N", k -> new HashMap<>(16));

				List<Long> matIds = orgMaterial.computeIfAbsent(proorgId, k -> new ArrayList<Long>(16));

				matIds.add(materialId);

			}

		}

		// 查询物料计划信息
		for (Map.Entry<String, Map<Long, List<Long>>> orgMaterial : orgMaterialMap.entrySet()) {

			String key = orgMaterial.getKey();

			for (Map.Entry<Long, List<Long>> entry : orgMaterial.getValue().entrySet()) {

				// Stays null for the "N" group, so its route query has no configured-code
				// restriction.
				QFilter qFilter = null;

				Long orgId = entry.getKey();

				if ("Y".equals(key)) {

					// 全配置
					List<Long> confs = orgConfs.get(orgId);

					qFilter = new QFilter("configcode", "in", confs);

				}

				List<Long> materialIds = entry.getValue();

				// 查询物料计划
				Map<String, Long> materialPlanInfo = OrderPoolUtil.getMftInfoData(materialIds, orgId, "id,masterid",
						"mpdm_materialplan", null);

				// Plan and route entries are looked up with org&&material keys, matching
				// materialKey below, so merging all orgs into one map keeps them apart.
				materialPlanInfoMap.putAll(materialPlanInfo);

				// 查询物料属性
				Map<Long, String> materialattr = getMaterialMftInfo(materialIds, orgId, "bd_materialmftinfo");

				// Stored per org, because the same material can carry a different attribute in
				// each org.
				materialattrMap.put(orgId, materialattr);

				// 查询物料工艺路线
				Map<String, Long> routes = OrderPoolUtil.getBaseData(materialIds, orgId, "id,material", "pdm_route",
						qFilter);

				materialRoutesMap.putAll(routes);

			}

		}

		// 校验整机物料
		for (String materialorgConfiguredcode : materialConfiguredcodeorgs) {

			String[] split = materialorgConfiguredcode.split(_SPLIT_);

			Long materialId = Long.valueOf(split[0]);

			Long configuredcodeId = Long.valueOf(split[1]);

			Long proorgId = Long.valueOf(split[2]);

			OrgMaterialConfiguredcode omc = new OrgMaterialConfiguredcode(proorgId, materialId, configuredcodeId);

			// Every remaining triple gets an entry even without errors; entries already created by
			// getProConfigListMaterial are extended, not replaced.
			Map<Long, Set<String>> materialErrors = results.computeIfAbsent(omc, k -> new HashMap<>());

			Map<Long, String> materialattr = materialattrMap.get(proorgId);

			Set<String> errors = materialErrors.computeIfAbsent(materialId, k -> new HashSet<>());

			// 计算标识 组织,物料
			String materialKey = proorgId + _SPLIT_ + materialId;

			// 校验物料计划
			Long materialPlanId = materialPlanInfoMap.get(materialKey);

			// Checked before the attribute test, so a material with attribute 10040 still reports
			// a missing plan.
			if (materialPlanId == null) {

				String errorInfo = ResManager.loadKDString("整机物料%s 不存在物料计划信息。",
						"ProroductionPoolQueryPlugin_9", "mmc-mds-formplugin");

				errors.add(errorInfo);

			}

			// A material with attribute 10040 skips the BOM and route checks below; a material
			// with no attribute row goes through them.
			if (materialattr != null && "10040".equals(materialattr.get(materialId))) {

				// 外购的只验证物料计划
				continue;

			}

			// bomMap holds the BOM id of the root rows of the expanded tree; a key whose tree had
			// no root row has no entry and reports a missing BOM, as does id 0.
			Long bomId = bomMap.get(omc);

			if (bomId == null || bomId.equals(0L)) {

				String errorInfo = ResManager.loadKDString("整机物料%s 不存在BOM信息。",
						"ProroductionPoolQueryPlugin_10", "mmc-mds-formplugin");

				errors.add(errorInfo);

			}

			// 校验物料工艺路线
			Long routeId = materialRoutesMap.get(materialKey);

			// Uses the same key as the plan lookup, e.g. org 300 and material 100 give "300&&100".
			if (routeId == null) {

				String errorInfo = ResManager.loadKDString("整机物料%s 不存在工艺路线。",
						"ProroductionPoolQueryPlugin_16", "mmc-mds-formplugin");

				errors.add(errorInfo);

			}

		}

		// Holds only the messages whose placeholder could be filled; each triple still gets an
		// entry, which may be empty.
		Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> omcErrorMap = new HashMap<>();

		// 翻译物料名称
		Set<Long> materialIds = new HashSet<>(100);

		// Collects every material id with an entry, including components that only have empty
		// error sets, so a single load fetches all names.
		for (Map<Long, Set<String>> materialIdErrors : results.values()) {

			materialIds.addAll(materialIdErrors.keySet());

		}

		// An id not returned here yields null below, and that material's messages are dropped.
		Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material",
				"id,number,name", new QFilter[] { new QFilter("id", "in", materialIds) });

		for (Map.Entry<OrgMaterialConfiguredcode, Map<Long, Set<String>>> resultEntry : results.entrySet()) {

			OrgMaterialConfiguredcode omc = resultEntry.getKey();

			Map<Long, Set<String>> value = resultEntry.getValue();

			Map<Long, Set<String>> errorMaps = new HashMap<>(100);

			for (Map.Entry<Long, Set<String>> entry : value.entrySet()) {

				Set<String> errors = new HashSet<>(100);

				Long materialId = entry.getKey();

				Set<String> errorvalues = entry.getValue();

				DynamicObject material = materials.get(materialId);

				for (String error : errorvalues) {

					// Only templates with exactly one %s that is not at the end are filled:
					// "整机物料%s 不存在BOM信息。" splits into 2 pieces and is formatted.
					if (error.split("%s").length == 2 && material != null
							&& material.getLocaleString("name").getLocaleValue() != null) {

						// The cut is applied to the template before formatting, so the final text
						// can exceed 450 characters by the inserted number and name.
						if (error.length() > 450) {
							error = error.substring(0, 450);
						}

						String materiInfoStr = String.format("%s %s", material.getString("number"),
								material.getLocaleString("name").getLocaleValue());

						// Inserts "number name"; e.g. number M-01 and name Engine turn the
						// template above into "整机物料M-01 Engine 不存在BOM信息。".
						error = String.format(error, materiInfoStr);

					}

					if (error.indexOf("%s") != -1) {

						// 未能填入物料信息的错误不返回
						continue;

					}

					errors.add(error);

					// errors is one set per material, so the repeated put only stores the same set
					// again; a material whose messages are all dropped gets no entry.
					errorMaps.put(materialId, errors);

				}

			}

			Map<Long, Set<String>> omcErrors = omcErrorMap.computeIfAbsent(omc, k -> new HashMap<>());

			if (errorMaps != null && !errorMaps.isEmpty()) {

				omcErrors.putAll(errorMaps);

			}

		}

		return omcErrorMap;
	}

	/**
	 * 查询物料最新bom
	 * 
	 * @param materialids
	 * @return
	 */
	private static Map<Long, Long> getMarerialBOMVersion(Set<Long> materialids) {

		// Null or empty input returns an empty map without querying.
		if (materialids == null || materialids.isEmpty()) {

			return new HashMap<>(0);

		}

		Map<Long, Long> matBOMVers = new HashMap<>(materialids.size());

		Map<Long, Date> matDates = new HashMap<>(materialids.size());

		List<QFilter> qFilters = new ArrayList<>(3);

		Date now = new Date();

		// Keeps only versions in effect now: effectdate not after, and invaliddate not before, the
		// current time.
		qFilters.add(new QFilter("material", "in", materialids));

		qFilters.add(new QFilter("effectdate", "<=", now));

		qFilters.add(new QFilter("invaliddate", ">=", now));

		// The try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ResourceCheckUtil.class.getName(), "bd_bomversion_new",
				"id,material,effectdate", qFilters.toArray(new QFilter[3]), null);) {

			Iterator<Row> iter = dataSet.iterator();

			while (iter.hasNext()) {

				Row row = iter.next();

				long materialId = row.getLong("material");

				// Rows without a material (id 0) are ignored.
				if (materialId == 0) {

					continue;

				}

				Date effectdate = row.getDate("effectdate");

				long bomVerId = row.getLong("id");

				// On a material's first row both defaults equal that row, so the compare gives 0
				// and the else branch stores it. A later row replaces it only if its effectdate is
				// strictly later: for versions 11 and 12 with effectdates d1 < d2, 12 wins in
				// either order; on a tie the row read first stays.
				Date lastDate = matDates.getOrDefault(materialId, effectdate);

				long lastomVerId = matBOMVers.getOrDefault(materialId, bomVerId);

				if (effectdate.compareTo(lastDate) > 0) {

					matDates.put(materialId, effectdate);

					matBOMVers.put(materialId, bomVerId);

				} else {

					matDates.put(materialId, lastDate);

					matBOMVers.put(materialId, lastomVerId);

				}

			}

		}

		// Maps each material id to the id of its most recently effective BOM version.
		return matBOMVers;

	}

	/**
	 * 获取整机的必要资源错误信息数据
	 * 
	 * @param materialConfiguredcodeorgs
	 * @param results
	 * @param matBOMVers
	 * @return 整机物料的bomid
	 */
	private static Map<OrgMaterialConfiguredcode, Long> getProConfigListMaterial(
			Set<String> materialConfiguredcodeorgs, Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> results,
			Map<Long, Long> matBOMVers) {

		// 存储整机物料的bomid
		Map<OrgMaterialConfiguredcode, Long> bomMap = new HashMap<>(16);

		// The expansion service leaves each tree in this distributed cache and returns only a
		// dataKey; getJsonResult reads the tree and removes the entry.
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("mmc-fmm-bomsearch");

		// One request object per input key, built in set iteration order; results are matched back
		// by position.
		JSONArray jsonArr = new JSONArray();
		for (String materialorgConfiguredcode : materialConfiguredcodeorgs) {
			String[] split = materialorgConfiguredcode.split(_SPLIT_);
			JSONObject param = new JSONObject();
			param.put("searchDate", new Date());
			Long materialid = Long.valueOf(split[0]);
			param.put("materialid", materialid);
			param.put("expandConfig", 1637711947497568256L); // 展开配置单
			Long versionId = matBOMVers.get(materialid);
			param.put("version", versionId);
			param.put("org", Long.valueOf(split[2]));
			param.put("showtype", "A");
			param.put("purchaseexpand", false);
			param.put("num", 1);
			jsonArr.add(param);
		}

		// One batch call covers all keys; the reply is a JSON array string with one object per
		// request, read below for success, msg and dataKey.
		String expandResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
				"bomExpandForMulType", new Object[] { jsonArr.toString() });

		JSONArray rs = JSONObject.parseArray(expandResult);

		// Iterates the same set again so the i-th result pairs with the i-th key; it.remove() acts
		// on the caller's set, which therefore must be mutable.
		Iterator<String> it = materialConfiguredcodeorgs.iterator();

		int resultIndex = 0;

		// 存储整机物料对应的所有组件物料
		Map<OrgMaterialConfiguredcode, List<Long>> omcMaterials = new HashMap<>(materialConfiguredcodeorgs.size());

		while (it.hasNext()) {

			Map<Long, Set<String>> map = new HashMap<>(16);

			String next = it.next();

			String[] split = next.split(_SPLIT_);

			OrgMaterialConfiguredcode omc = new OrgMaterialConfiguredcode(Long.valueOf(split[2]),
					Long.valueOf(split[0]), Long.valueOf(split[1]));

			// resultIndex advances for every key, including removed ones, so positions stay
			// aligned.
			JSONObject obj = rs.getJSONObject(resultIndex++);

			// A failed expansion removes the key, records the BOM-empty error under the top
			// material and skips the tree checks without reading the cache.
			if (!obj.getBoolean("success")) {

				log.warn(obj.getString("msg"));

				it.remove();

				String errorInfo = ResManager.loadKDString("物料%s BOM展开为空。",
						"ProroductionPoolQueryPlugin_20", "mmc-mds-formplugin");

				Set<String> errors = map.computeIfAbsent(Long.valueOf(split[0]), k -> new HashSet<>());

				errors.add(errorInfo);

				updateResult(omc, map, results);

				continue;

			}

			// Reading also deletes the cache entry, so each dataKey can be read only once.
			JSONArray json = getJsonResult(cache, obj);

			if (json.isEmpty()) {

				it.remove();

				log.warn("物料:" + Long.valueOf(split[0]) + ",配置号:" + Long.valueOf(split[1]) + ",BOM展开为空");

				String errorInfo = ResManager.loadKDString("物料%s BOM展开为空。",
						"ProroductionPoolQueryPlugin_20", "mmc-mds-formplugin");

				Set<String> errors = map.computeIfAbsent(Long.valueOf(split[0]), k -> new HashSet<>());

				errors.add(errorInfo);

				updateResult(omc, map, results);

				continue;

			}

			// Id of the root material, set by rows with level "1"; if several exist the last one
			// read wins, and if none exists it stays 0 and the lookup below finds nothing.
			Long topMaterialId = 0l;

			// materialId,物料的子节点动态属性列表
			Map<Long, List<JSONObject>> pidDatas = new HashMap<>(json.size());

			// entrymaterialId_materialId,材料节点属性为10040 外采的，向下的子阶不进行验证了。
			Map<String, JSONObject> idDatas = new HashMap<>(json.size());

			// Child material ids of all rows, used to fetch their zhny_case values in one query.
			Set<Long> entrymaterialIds = new HashSet<>(json.size());

			// Each row is an edge: materialId is the parent, entrymaterialId the child, and id the
			// BOM the row belongs to.
			for (int i = 0; i < json.size(); i++) {

				JSONObject treeentryentity = (JSONObject) json.get(i);

				Long materialId = treeentryentity.getLong("materialId");

				Long entrymaterialId = treeentryentity.getLong("entrymaterialId");

				String level = treeentryentity.getString("level");

				List<JSONObject> datas = pidDatas.computeIfAbsent(materialId, k -> new ArrayList<>());

				// Keyed child&&parent, e.g. child 7 under parent 5 gives "7&&5"; a later row with
				// the same pair overwrites the earlier one.
				idDatas.put(entrymaterialId + _SPLIT_ + materialId, treeentryentity);

				datas.add(treeentryentity);

				if ("1".equals(level)) {

					topMaterialId = treeentryentity.getLong("materialId");

				}

				entrymaterialIds.add(entrymaterialId);

			}

			MainEntityType materialType = EntityMetadataCache.getDataEntityType("bd_material");

			// zhny_case is read only when bd_material has that property; otherwise the case map
			// stays empty and checkBomEntryData skips every B-type component.
			IDataEntityProperty zhny_caseprop = materialType.findProperty("zhny_case");

			Map<Long, String> entrymaterialCaseMap = new HashMap<>(json.size());

			if (null != zhny_caseprop) {

				Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material",
						"id,zhny_case", new QFilter[] { new QFilter("id", "in", entrymaterialIds) });

				for (DynamicObject data : materials.values()) {

					entrymaterialCaseMap.put(data.getLong("id"), data.getString("zhny_case"));

				}

			}

			// 对于json数据按照topMaterialId, 按照父子节点关系，一层层向底层穿透，直到找出所有不包含在map的....

			List<JSONObject> datas = pidDatas.get(topMaterialId);

			List<String> nodeids = new ArrayList<>(idDatas.size());

			// With no rows under the root, the key gets no BOM id and no tree errors here, and
			// resourceCheck then reports a missing BOM.
			if (datas == null || datas.size() == 0) {

				continue;

			}

			// 存储bom展开的组件物料用来校验工艺路线
			Set<Long> materialIdSets = new HashSet<>(100);

			// Seeds the walk with the root's direct children; each row overwrites bomMap, so the
			// id of the last row is kept as the top BOM id.
			for (JSONObject data : datas) {

				String materialId = data.getString("materialId");

				String entrymaterialId = data.getString("entrymaterialId");

				nodeids.add(entrymaterialId + _SPLIT_ + materialId);

				String superbomid = data.getString("id");

				// 存储整机物料的bomid
				bomMap.put(omc, Long.valueOf(superbomid));

			}

			// Walks the tree level by level, adding component errors to map and route-check
			// candidates to materialIdSets.
			checkBomEntryData(pidDatas, idDatas, nodeids, map, materialIdSets, entrymaterialCaseMap);

			List<Long> materialIds = new ArrayList<>(materialIdSets);

			omcMaterials.put(omc, materialIds);

			// Merges this key's tree errors into results; route errors are merged later by a
			// second updateResult call.
			updateResult(omc, map, results);

		}

		// 查询组件物料的工艺路线
		Map<Long, Set<Long>> orgmaterialIdMaps = new HashMap<>(100);

		Set<Long> materialSets = new HashSet<>(100);

		// 按照组织分组
		for (Map.Entry<OrgMaterialConfiguredcode, List<Long>> omcMaterial : omcMaterials.entrySet()) {

			List<Long> materials = omcMaterial.getValue();

			OrgMaterialConfiguredcode omc = omcMaterial.getKey();

			Long orgId = omc.getOrgId();

			Set<Long> materialIds = orgmaterialIdMaps.computeIfAbsent(orgId, k -> new HashSet<>());

			materialIds.addAll(materials);

			materialSets.addAll(materials);

		}

		// Each org's route query uses the union of all orgs' components, not only that org's set;
		// the org part of the key keeps the lookups apart.
		List<Long> materialIds = new ArrayList<>(materialSets);

		// With no component to check, the route queries are skipped.
		if (materialSets.isEmpty()) {

			return bomMap;

		}

		Map<String, Long> routes = new HashMap<>(100);

		for (Map.Entry<Long, Set<Long>> orgmaterialId : orgmaterialIdMaps.entrySet()) {

			Long orgId = orgmaterialId.getKey();

			Map<String, Long> orgRoutes = OrderPoolUtil.getBaseData(materialIds, orgId, "id,material", "pdm_route",
					null);

			routes.putAll(orgRoutes);

		}

		// 按照整机物料判断组件物料是否存在工艺路线
		for (Map.Entry<OrgMaterialConfiguredcode, List<Long>> omcMaterial : omcMaterials.entrySet()) {

			List<Long> materialIdLists = omcMaterial.getValue();

			OrgMaterialConfiguredcode omc = omcMaterial.getKey();

			Long orgId = omc.getOrgId();

			Map<Long, Set<String>> errormap = new HashMap<>(16);

			for (Long materialkey : materialIdLists) {

				Long routeId = routes.get(orgId + _SPLIT_ + materialkey);

				// Only components collected by checkBomEntryData (attribute 10030) reach here;
				// each missing org&&material route adds one error.
				if (routeId == null) {

					String errorInfo = ResManager.loadKDString("组件物料%s 不存在工艺路线。",
							"ProroductionPoolQueryPlugin_17", "mmc-mds-formplugin");

					Set<String> errors = errormap.computeIfAbsent(materialkey, k -> new HashSet<>());

					errors.add(errorInfo);

				}

			}

			updateResult(omc, errormap, results);

		}

		return bomMap;

	}

	/**
	 * 获取BOM展开服务的数据结果，并清理缓存
	 * 
	 * @param cache
	 * @param obj
	 * @return
	 */
	private static JSONArray getJsonResult(DistributeSessionlessCache cache, JSONObject obj) {

		String jsonStr = (String) cache.get(obj.getString("dataKey"));

		JSONArray json = JSONObject.parseArray(jsonStr);

		cache.remove(obj.getString("dataKey"));

		return json;

	}

	/**
	 * 递归查询bom物料的资源异常信息
	 * 
	 * @param pidDatas       materialId,物料的子节点动态属性列表
	 * @param idDatas        entrymaterialId_materialId,材料节点属性为10040
	 *                       外采的，向下的子阶不进行验证了。
	 * @param nodeids        id列表即 entrymaterialId+_SPLIT+materialId
	 * @param map            资源异常存储
	 * @param materialIds    需要校验工艺路线的materialIds
	 * @param entrymaterialCaseMap
	 */
	private static void checkBomEntryData(Map<Long, List<JSONObject>> pidDatas, Map<String, JSONObject> idDatas,
			List<String> nodeids, Map<Long, Set<String>> map, Set<Long> materialIds,
			Map<Long, String> entrymaterialCaseMap) {

		// Ends the recursion when a level has no nodes.
		if (nodeids == null || nodeids.size() == 0) {

			return;

		}

		// 下一层节点 entrymaterialId+_SPLIT+materialId
		List<String> childnodeids = new ArrayList<>(nodeids.size());

		for (String nodeid : nodeids) {

			JSONObject idData = idDatas.get(nodeid);

			// Nodes with attribute 10040 are neither checked nor expanded, so their whole subtree
			// is skipped.
			String materialattr = idData.getString("entrymaterialattr");

			if ("10040".equals(materialattr)) {

				continue;

			}

			String entrymaterialIdStr = idData.getString("entrymaterialId");

			Long entrymaterialId = Long.valueOf(entrymaterialIdStr);

			String entrytype = idData.getString("entrytype"); // 标准件 B ，第一物料 C

			String materialCase = entrymaterialCaseMap.get(entrymaterialId);

			// Collected for the route check before the B-type skip, so a skipped standard part
			// with attribute 10030 still gets its route checked.
			if ("10030".equals(materialattr)) {

				materialIds.add(entrymaterialId);

			}

			// A B-type entry is checked only when its zhny_case is set and is not N.
			if ("B".equals(entrytype) && (StringUtils.isBlank(materialCase) || "N".equals(materialCase))) {

				// 标准件以及非产品不验证
				continue;

			}

			// Creates the error set even when no error follows, so every checked component appears
			// in map, possibly with an empty set.
			Set<String> errors = map.computeIfAbsent(entrymaterialId, k -> new HashSet<>());

			// A component's children are the rows whose parent is that component, so the same list
			// is used wherever the component appears in the tree.
			List<JSONObject> pidData = pidDatas.get(entrymaterialId);

			if (pidData == null || pidData.isEmpty()) {

				String errorInfo = ResManager.loadKDString("组件物料%s 不存在BOM信息。",
						"ProroductionPoolQueryPlugin_14", "mmc-mds-formplugin");

				errors.add(errorInfo);

				continue;

			}

			// Children are queued as child&&parent keys for the next level; children with
			// attribute 10040 are left out up front.
			for (JSONObject data : pidData) {

				String entryentrymaterialId = data.getString("entrymaterialId");

				String attr = data.getString("entrymaterialattr");

				if ("10040".equals(attr)) {

					continue;

				}

				childnodeids.add(entryentrymaterialId + _SPLIT_ + entrymaterialId);

			}

		}

		// One recursive call per tree level, so the recursion depth equals the tree depth.
		checkBomEntryData(pidDatas, idDatas, childnodeids, map, materialIds, entrymaterialCaseMap);

	}

	/**
	 * 更新资源异常处理结果
	 * 
	 * @param omc
	 * @param map
	 * @param results
	 */
	private static void updateResult(OrgMaterialConfiguredcode omc, Map<Long, Set<String>> map,
			Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> results) {

		// Adds messages to existing sets instead of replacing them, so several calls for the same
		// key accumulate and duplicate messages collapse.
		Map<Long, Set<String>> errorMap = results.computeIfAbsent(omc, k -> new HashMap<>(16));

		for (Map.Entry<Long, Set<String>> errorentry : map.entrySet()) {

			Long key = errorentry.getKey();

			Set<String> errors = errorentry.getValue();

			Set<String> errorSet = errorMap.computeIfAbsent(key, k -> new HashSet<>());

			errorSet.addAll(errors);

		}

	}

	/**
	 * 获取物料属性字段值
	 * 
	 * @param materialIds
	 * @param orgId
	 * @param entityNumber
	 * @return
	 */
	private static Map<Long, String> getMaterialMftInfo(List<Long> materialIds, Long orgId, String entityNumber) {

		Map<Long, String> materialMftInfo = new HashMap<Long, String>(materialIds.size());

		Map<Long, Map<Long, String>> materialInfoMap = new HashMap<>(materialIds.size());

		// Selects rows for the given master ids with status C and enable 1, within the base-data
		// scope of the org.
		QFilter qFilterMater = new QFilter("masterid", "in", materialIds);

		QFilter qFilterStatus = new QFilter("status", "=", "C");

		QFilter qFilterEnable = new QFilter("enable", "=", "1");

		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);

		QFilter qFilterAttr = null;

		// Reads all matching rows and groups the attributes per material by creating org.
		DataSet dataset = QueryServiceHelper.queryDataSet(OrderPoolUtil.class.getName(), entityNumber,
				"id,masterid,createorg,materialattr",
				new QFilter[] { qFilterMater, qFilterStatus, qFilterOrg, qFilterEnable, qFilterAttr }, null);

		// The try-with-resources closes the query result after reading.
		try (DataSet materialDataset = dataset;) {

			while (materialDataset.hasNext()) {

				Row row = materialDataset.next();

				Long createorgid = row.getLong("createorg");

				Long materialId = row.getLong("masterid");

				String materialattr = row.getString("materialattr");

				Map<Long, String> materialattrMap = materialInfoMap.computeIfAbsent(materialId,
						k -> new HashMap<Long, String>(16));

				materialattrMap.put(createorgid, materialattr);

			}

		}

		for (Map.Entry<Long, Map<Long, String>> materialattrMap : materialInfoMap.entrySet()) {

			Long materialId = materialattrMap.getKey();

			Map<Long, String> materialattrs = materialattrMap.getValue();

			// Prefers the attribute recorded under the requested org.
			String materialattr = materialattrs.get(orgId);

			// Otherwise takes the value of the last entry the HashMap iteration visits, which has
			// no defined order; e.g. rows from orgs 1 and 2 and a request for org 3 give either of
			// their two values.
			if (StringUtils.isBlank(materialattr) && materialattrs.size() > 0) {

				for (Map.Entry<Long, String> entry : materialattrs.entrySet()) {

					materialattr = entry.getValue();

				}

			}

			// Materials with no matching row are absent, so the caller's get returns null for
			// them.
			materialMftInfo.put(materialId, materialattr);

		}

		return materialMftInfo;

	}

}
