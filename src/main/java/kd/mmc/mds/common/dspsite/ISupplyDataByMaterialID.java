package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * 按物料取一种供应类型的供应数据。实现类由 {@link DPSSiteConst#getSupplyDataMap()} 按类型名反射创建，需要公共无参构造。
 */
public interface ISupplyDataByMaterialID {

	/**
	 * Returns the supply rows of the material, each with the keys ORG, BASEQTY, TYPE, PRIORITY
	 * (the given priority), treeentryentity.planendtime (epoch ms or null), billno and seq.
	 */
	List<JSONObject> getData(DPSSiteMaterialBO bo, Long materialid, Long basedataid, int priority);

	/**
	 * Reads the supply entity from the scheme's data snapshot, or live when the scheme has none.
	 */
	static DataSet loadSupplyData(DPSSiteMaterialBO bo, String entity, String selectFields, QFilter[] filters) {
		DataSet dataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(), entity, selectFields, filters);
		if (dataSet == null) {
			dataSet = QueryServiceHelper.queryDataSet("DPSSiteSupplyData", entity, selectFields, filters, null);
		}
		return dataSet;
	}

	static JSONObject createSupplyRow(String type, int priority, Long org, BigDecimal baseqty, Date planendtime,
			String billno, Integer seq) {
		JSONObject supply = new JSONObject();
		supply.put("ORG", org);
		supply.put("BASEQTY", baseqty);
		supply.put("TYPE", type);
		supply.put("PRIORITY", priority);
		supply.put("treeentryentity.planendtime", planendtime == null ? null : planendtime.getTime());
		supply.put("billno", billno);
		supply.put("seq", seq);
		return supply;
	}
}
