/*
 * Loads approved, enabled material quotas and applies them to planned demand rows.
 * loadMaterialQuotaDataSetX turns the quota headers and their allocation entries into a
 * distributed DataSetX. calculateQuotaData takes that set together with a demand set carrying the
 * f-prefixed columns built by the source loaders. It passes the quotas through a resolver bounded
 * by the outlook date, then joins them to demand on material and date node. Finally it maps
 * quantities by quota share and reduces rows per material, date node and extension fields. The
 * quota set should come from the first method, because the join and select use its column names.
 */
package kd.mmc.mds.common.plancalc.quota;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.mservice.algox.QuotaMapFunction;
import kd.mmc.mds.mservice.algox.QuotaReduceGroupFunction;
import kd.mmc.mds.mservice.algox.QuotaResolveMapFunction;

public class QuotaDataHandler {

    /**
     * Keeps only quotas whose type is bd_material, with status C and enable 1. quotamod is divided
     * by 100 inside the query, so a stored 40 reaches the map step as 0.4.
     */
    public static DataSetX loadMaterialQuotaDataSetX(JobSession session){
        QFilter qFilter = new QFilter("quotatype", "=", "bd_material");
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));

        String quotaSql = "id as quotaId,quotatype,material,effectdate,losedate,status,enable,"
                + "entryentity,entryentity.allocateorg,entryentity.quotamod/100 as quotamod";
        DataSet quotaDataSet = QueryServiceHelper.queryDataSet("quotaData", "mds_quotadata", quotaSql, new QFilter[]{qFilter}, null);
        DataSetInput dataSetInput = new DataSetInput(quotaDataSet, quotaDataSet.getRowMeta());
        return session.fromInput(dataSetInput);
    }


    /**
     * dynamicObject is the calculation bill that supplies dummysite and outlookperiod. Every name
     * in extAlias must already be a column of dataSetX, because it is both selected and grouped
     * on.
     */
    public static DataSetX calculateQuotaData(DataSetX dataSetX,DataSetX quoDataSetX,DynamicObject dynamicObject, List<String> extAlias){

        DynamicObject dummysite = dynamicObject.getDynamicObject("dummysite");
        int outlookperiod = dynamicObject.getInt("outlookperiod");
        // 根据展望期的天数，获取截止的计算日期
        Date outlookDate = DateUtil.dateAddDays(new Date(), outlookperiod);

        long defaultOrg = 0;
        // Quota rows are replaced by whatever the resolver emits for their effectdate/losedate
        // window, bounded by today plus outlookperiod days. The join below matches on effectdate,
        // so demand can only pair with rows this step produces.
        quoDataSetX = quoDataSetX.flatMap(new QuotaResolveMapFunction(quoDataSetX.getRowMeta(), "effectdate", "losedate", outlookDate));

        JoinDataSetX joinDataSetX;
        // With no dummy site, the inner join drops demand rows that have no quota. With a dummy
        // site, the left join keeps them, and the site id is passed to QuotaMapFunction as
        // defaultOrg, which otherwise stays 0.
        if(dummysite == null){
            joinDataSetX = dataSetX.join(quoDataSetX);
        }else {
            joinDataSetX = dataSetX.leftJoin(quoDataSetX);
            defaultOrg = dummysite.getLong("id");
        }

        if(joinDataSetX != null){
            // Both keys must match: the material, and a demand date node equal to a resolved quota
            // effectdate.
            joinDataSetX = joinDataSetX.on("fmaterialid", "material");
            joinDataSetX = joinDataSetX.on("fdatenode", "effectdate");

            // ffcqty is selected twice. The map step rewrites ffcqty, while totalQty keeps the
            // unscaled demand quantity for the reduce step.
            List<String> fixedField = Arrays.asList("quotaId", "effectdate",  "losedate", "id",
                    "fmaterialid", "fbaseunitid", "fdatenode", "ffcqty", "quotamod",
                    "entryentity.allocateorg as fprodorg", "fprecision", "fprecisionaccount","ffcqty as totalQty");
            List<String> listField = new ArrayList<>(16);
            listField.addAll(fixedField);
            listField.addAll(extAlias);

            dataSetX = joinDataSetX.select(listField.toArray(new String[] {}));

            // A row is dropped only when its quantity is 0 and it has no allocation org, for
            // example an unmatched left-join row with zero demand.
            dataSetX = dataSetX.filter(" ffcqty <> 0 or fprodorg <> null ");

            // 乘以配额，并按小数位数处理
            dataSetX = dataSetX.map(new QuotaMapFunction(dataSetX.getRowMeta(),
                    "ffcqty", "quotamod","fprodorg", "fprecision", "fprecisionaccount",defaultOrg));

            //在配额分配组织字段上按物料、日期等分类并处理數據
            List<String> groupFields = new ArrayList<>(16);
            groupFields.add("fmaterialid");
            groupFields.add("fdatenode");
            groupFields.addAll(extAlias);
            String[] groupBy = groupFields.toArray(new String[] {});
            // Each group holds the per-org rows of one material on one date node with the same
            // extension values.
            dataSetX = dataSetX.groupBy(groupBy).reduceGroup(new QuotaReduceGroupFunction(dataSetX.getRowMeta(),extAlias));

        }
        return dataSetX;
    }
}
