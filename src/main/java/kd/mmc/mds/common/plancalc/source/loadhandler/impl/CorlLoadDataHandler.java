/*
 * Builds demand rows from a customer requirement plan (mds_corl). Each plan entry points to a VRDS
 * version and carries a percentage propt. The VRDS detail rows of those versions, dated up to the
 * outlook date, are inner-joined to the entries and their quantities scaled by propt. The output
 * uses the same renamed columns as the VRDS loader, followed by the extAlias columns.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;

public class CorlLoadDataHandler implements LoadDataHandler {

    private final Object sourcenameId;
    private final Date outlookDate;
    private final List<String> extFields;
    private final List<String> extAlias;

    public CorlLoadDataHandler(Object sourcenameId, Date outlookDate, List<String> extFields,
                               List<String> extAlias) {
        this.sourcenameId = sourcenameId;
        this.outlookDate = outlookDate;
        this.extFields = extFields;
        this.extAlias = extAlias;
    }

    @Override
    public DataSetX loadData(JobSession session) {

        // Only the entry references are loaded here, to gather the distinct VRDS version ids used
        // in the detail-row filter. A version referenced by several entries appears once in the
        // set.
        DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(sourcenameId, "mds_corl", "id,entryentity,entryentity.srcvrnnum");
        DynamicObjectCollection entryentity = corl.getDynamicObjectCollection("entryentity");

        //vrds ID集合
        Set<Long> vrdsSet = entryentity.stream().map(m -> m.getLong("srcvrnnum.id")).collect(Collectors.toSet());

        // The same plan is queried again as flat rows, so each entry's version id and propt can
        // act as the right side of the join.
        QFilter qFilter = new QFilter("id", "=", sourcenameId);
        String corlSql = "id as corID,entryentity,entryentity.srcvrnnum,entryentity.propt";
        DataSet corlDataSet = QueryServiceHelper.queryDataSet("corlData", "mds_corl", corlSql, new QFilter[]{qFilter}, null);

        //第一步：先获取需要计算的来源VRDS数据
        QFilter vrdsIdFilter = new QFilter("fcvrnnum", "in", vrdsSet);
        vrdsIdFilter.and(new QFilter("detailentity.datenode", "<=", outlookDate));

        String sql = "id,fcvrnnum,detailentity.materialid,detailentity.baseunit,detailentity.datenode,detailentity.fcqty," +
                "detailentity.prodorg,detailentity.baseunit.precision,detailentity.baseunit.precisionaccount";
        //源数据加载预备扩展字段
        if (extFields != null && !extFields.isEmpty()) {
            String extFieldSql = String.join(",", extFields);
            sql = sql.concat(",").concat(extFieldSql);
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("sourceVrdsData",
                "mds_data", sql, new QFilter[]{vrdsIdFilter}, null);

        // A detail row is emitted once per entry that references its version. Two entries pointing
        // to the same version yield two rows, each scaled by its own propt.
        JoinDataSet joinDataSet = dataSet.join(corlDataSet, JoinType.INNER);
        joinDataSet.on("fcvrnnum", "entryentity.srcvrnnum");

        List<String> listField = new ArrayList<>(16);
        listField.add("id");
        listField.add("detailentity.materialid as fmaterialid");
        listField.add("detailentity.baseunit as fbaseunitid");
        listField.add("detailentity.datenode as fdatenode");
        // Example: an fcqty of 200 with a propt of 25 gives an ffcqty of 50.
        listField.add("detailentity.fcqty*entryentity.propt/100 as ffcqty");
        listField.add("detailentity.prodorg as fprodorg");
        listField.add("detailentity.baseunit.precision as fprecision");
        listField.add("detailentity.baseunit.precisionaccount as fprecisionaccount");

        listField.addAll(extAlias);

        // finish() materialises the joined result as a plain DataSet, which the job session then
        // takes as input.
        dataSet = joinDataSet.select(listField.toArray(new String[]{})).finish();

        DataSetInput dataSetInput = new DataSetInput(dataSet);
        return session.fromInput(dataSetInput);
    }
}
