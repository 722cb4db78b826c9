/*
 * Loads the detail rows of a single VRDS version from mds_data, up to the outlook date. Columns
 * are renamed to the shared f-prefixed names that the quota calculation selects, and any extension
 * fields are appended. A single query with no join or scaling is used, so quantities are passed on
 * as stored.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;

public class VrdsLoadDataHandler implements LoadDataHandler {


    private final Object sourcenameId;
    private final Date outlookDate;
    private final List<String> extFields;

    public VrdsLoadDataHandler(Object sourcenameId, Date outlookDate, List<String> extFields) {
        this.sourcenameId = sourcenameId;
        this.outlookDate = outlookDate;
        this.extFields = extFields;
    }

    @Override
    public DataSetX loadData(JobSession session) {
        // Rows are matched on the version id and limited to detail dates on or before the outlook
        // cut-off.
        QFilter qFilter = new QFilter("fcvrnnum", "=", sourcenameId);
        qFilter.and(new QFilter("detailentity.datenode", "<=", outlookDate));

        String sql = "id,detailentity.materialid as fmaterialid,"
                + "detailentity.baseunit as fbaseunitid,"
                + "detailentity.datenode as fdatenode,"
                + "detailentity.fcqty as ffcqty,"
                + "detailentity.prodorg as fprodorg,"
                + "detailentity.baseunit.precision as fprecision,"
                + "detailentity.baseunit.precisionaccount as fprecisionaccount";

        //源数据加载预备扩展字段
        if (extFields != null && !extFields.isEmpty()) {
            String extFieldSql = String.join(",", extFields);
            sql = sql.concat(",").concat(extFieldSql);
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("sourceVrdsData",
                "mds_data", sql,new QFilter[]{qFilter}, null);

        DataSetInput dataSetInput = new DataSetInput(dataSet);
        return session.fromInput(dataSetInput);
    }
}
