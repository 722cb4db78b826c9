/*
 * Builds demand rows from forecast report lines (mds_fnreport) belonging to the bill's set-off
 * setting. It keeps lines with a set-off quantity of 0, a non-zero forecast quantity and a
 * forecast date up to the outlook date, optionally limited to one set-off version. It uses execqty
 * as the quantity and truncates dates to the day. It adds constant org and config columns so the
 * rows carry the fields the quota step selects.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;
import kd.mmc.mds.mservice.algox.DayTransformMapFunction;

public class SetoffLoadDataHandler implements LoadDataHandler {

    private DynamicObject dynamicObject;
    private Date outlookDate;

    public SetoffLoadDataHandler(DynamicObject dynamicObject, Date outlookDate) {
        this.dynamicObject = dynamicObject;
        this.outlookDate = outlookDate;
    }

    @Override
    public DataSetX loadData(JobSession session) {
        // Both are read from the bill. setoffverid may be empty, while sourcename is dereferenced
        // directly.
        Object sourcenameId = dynamicObject.getDynamicObject("sourcename").getPkValue();
        DynamicObject setoffverid = dynamicObject.getDynamicObject("setoffverid");

        QFilter qFilter = new QFilter("setid", "=", sourcenameId);
        qFilter.and(new QFilter("setoffqty", "=", 0)); // 0不冲减
        qFilter.and(new QFilter("forecastqty", "!=", 0));
        qFilter.and(new QFilter("fordate", "<=", outlookDate));

        // When setoffverid is empty, the lines of every set-off version of the setting are loaded.
        if(setoffverid != null){
            qFilter.and(new QFilter("setoffverid", "=", setoffverid.getPkValue()));
        }

        // execqty becomes ffcqty, and units and precisions come from the material's base unit. No
        // extension fields are added, unlike the other loaders.
        DataSet dataSet = QueryServiceHelper.queryDataSet("fnReport", "mds_fnreport",
                "id,materialid as fmaterialid,"
                        + "materialid.baseunit as fbaseunitid,"
                        + "fordate as fdatenode,"
                        + "execqty as ffcqty,"
                        + "materialid.baseunit.precision as fprecision,"
                        + "materialid.baseunit.precisionaccount as fprecisionaccount",
                new QFilter[]{qFilter}, null);

        DataSetInput dataSetInput = new DataSetInput(dataSet);
        DataSetX dataSetX = session.fromInput(dataSetInput);

        // 日期转换到天
        dataSetX = dataSetX.map(new DayTransformMapFunction(dataSetX.getRowMeta(), "fdatenode"));

        // fprodorg and fconfigid are both added as 0L on every row, since report lines carry no
        // organisation or configuration.
        DataType dataType = DataType.LongType;
        dataSetX = dataSetX.addFields(new Field[]{new Field("fprodorg", dataType),
                new Field("fconfigid", dataType)}, new Object[]{0L, 0L});

        return dataSetX;
    }
}
