/*
 * Chooses how plan source data is loaded for a calculation bill and returns it as a DataSetX. load
 * reads the bill from cache and derives the outlook cut-off date. It resolves the referenced
 * source id, then hands these to the VRDS, customer-plan or set-off loader selected by the bill's
 * sourcetype. The chosen handler's loadData builds the rows with the shared column names.
 */
package kd.mmc.mds.common.plancalc.source;

import java.util.Date;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.CorlLoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.SetoffLoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.VrdsLoadDataHandler;
import kd.mmc.mds.common.util.DateUtil;

/**
 * @Description: 计划数据生成（VMI虚约、客户要货计划表、业务预测维护单）
 */
public class SourceDataSetBuilder {

    public static DataSetX load(JobSession session, Object id, String entityName, List<String> extFields, List<String> extAlias) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
        String sourcetype = dynamicObject.getString("sourcetype");

        LoadDataHandler load = null;

        // The cut-off is the current time plus outlookperiod days; for example, 30 gives a date 30
        // days from now. Loaders keep only rows dated on or before it.
        int outlookperiod = dynamicObject.getInt("outlookperiod");
        // 根据展望期的天数，获取截止的计算日期
        Date outlookDate = DateUtil.dateAddDays(new Date(), outlookperiod);

        Object sourcenameId = 0L;
        // mds_rplancal bills reference their source through sourcename, and every other entity
        // through forecast.
        if("mds_rplancal".equals(entityName)){
            sourcenameId = dynamicObject.getDynamicObject("sourcename").getPkValue();
        }else {
            sourcenameId = dynamicObject.getDynamicObject("forecast").getPkValue();
        }

        // The set-off loader receives the whole bill instead of sourcenameId, because it reads
        // sourcename and setoffverid itself. Any sourcetype outside the three listed raises a
        // business exception before a loader is built.
        if ("mds_vrds".equals(sourcetype)) {
            // VRDS源数据集
            load = new VrdsLoadDataHandler(sourcenameId, outlookDate, extFields);
        } else if ("mds_corl".equals(sourcetype)) {
            //客户要货计划数据
            load = new CorlLoadDataHandler(sourcenameId, outlookDate, extFields, extAlias);
        } else if ("mds_setoffsetting".equals(sourcetype)) {
            //业务预测冲减原因设置
            load = new SetoffLoadDataHandler(dynamicObject, outlookDate);
        } else {
            throw new KDBizException(ResManager.loadKDString("查询来源数据异常。","SourceDataSetBuilder_0","mmc-mds-common",  new Object[0]));
        }
        return load.loadData(session);
    }
}
