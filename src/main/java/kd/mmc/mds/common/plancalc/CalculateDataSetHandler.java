/*
 * Runs a forecast summary calculation as an AlgoX job and stores the result as the detail rows of
 * the target version's forecast data record. calculate builds the pipeline: it loads source rows
 * for the calculation document, optionally folds dates into week or month periods, then either
 * aggregates and applies quotas or keeps a fixed column set, and optionally merges the version's
 * existing rows. writeToPreVersion commits the session, reads the output back, and replaces the
 * detail table rows in one transaction. buildInsertSql and insertToFcdatatsentry produce and run
 * the batched inserts, all through the shared "pur" route.
 */
package kd.mmc.mds.common.plancalc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.quota.QuotaDataHandler;
import kd.mmc.mds.common.plancalc.source.SourceDataSetBuilder;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.mservice.algox.AddEntryidMapFunction;
import kd.mmc.mds.mservice.algox.MonthTransformMapFunction;
import kd.mmc.mds.mservice.algox.WeekTransformMapFunction;

public class CalculateDataSetHandler {
    private static final Log log = LogFactory.getLog(CalculateDataSetHandler.class);
    /**
     * The delete and the batch inserts both go through this route, so they join the same
     * transaction opened in writeToPreVersion.
     */
    private static final DBRoute pur = new DBRoute("pur");
    /**
     * Fixed query fields; any calculation field not in this list is treated as an extra field that
     * has to be added to the source query.
     */
    private static final String[] selectFields =
            {"id", "materialid", "datenode", "fcqty", "prodorg", "baseunit", "precisionaccount", "precision"};

    /**
     * 预测汇总计算
     *
     * @param id          计算单据id
     * @param entityName  计算单据实体标识
     * @param changeWay   1：仅更新增加
     * @param isquota     是否配额
     */
    public static void calculate(Object id, String entityName, String changeWay, boolean isquota){
        log.info("CalculateDataSetHandler-AlgoX计算开始");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
        // 1. 构建作业会话
        JobSession session = AlgoX.createSession("MdsCalculateJobSession", "MdsCalculateJobSessionTitle");
        //默认取计划
        String verType = "0";
        // verType is "1" for mds_rplancal and "0" for every other entity; it chooses which field
        // sets PlanDataFieldsSetter returns.
        if("mds_rplancal".equals(entityName)){
            verType = "1";
        }
        // 2. 来源数据DataSetX
        log.info("CalculateDataSetHandler-AlgoX来源数据查询");
        // 获取反查来源字段与别名关系
        Map<String, String> backFieldRelAlias = PlanDataFieldsSetter.getBackFieldRelAlias(verType);
        // 获取所有计算字段
        List<String> calcFields = PlanDataFieldsSetter.getCalcFields(verType);
        // 获取需要追加的计算字段：计算字段中除固定查询字段外的部分
        List<String> selectFieldsList = Arrays.asList(selectFields);
        // For example, if calcFields were [materialid, fcqty, projectno], then addFields would be
        // [projectno].
        List<String> addFields = calcFields.stream().filter(f -> !selectFieldsList.contains(f)).collect(Collectors.toList());
        // 获取需要追加的查询字段
        List<String> extFields= backFieldRelAlias.entrySet().stream().filter(f -> addFields.contains(f.getKey()))
                .map(o -> " ".concat("detailentity").concat(".").concat(o.getKey()).concat(" as ").concat(o.getValue())).collect(Collectors.toList());
        // 获取需要追加的字段别名
        List<String> extAlias = backFieldRelAlias.entrySet().stream().filter(f -> addFields.contains(f.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());
        // 来源类型为mds_setoffsetting时不追加字段
        DynamicObject setDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
        // extFields holds full select expressions ("detailentity.key as alias") and extAlias holds
        // only the aliases, both taken from the same filtered map in the same order.
        String sourcetype = setDynamicObject.getString("sourcetype");
        // Emptying both lists here also removes the extra columns from every later select,
        // grouping key and write, because extAlias is reused downstream.
        if("mds_setoffsetting".equals(sourcetype)){
            extFields.clear();
            extAlias.clear();
        }
        DataSetX dataSetX = SourceDataSetBuilder.load(session, id, entityName, extFields, extAlias);
        // 3. 获取周期相关字段
        DynamicObject fcvrnnum = dynamicObject.getDynamicObject("predversion");
        // 4. 根据目标版本获取对应的预测数据id
        DynamicObject mdsData = QueryServiceHelper.queryOne("mds_data", "id", new QFilter[]{new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue())});
        // Stops before anything is written when the target version has no mds_data record, since
        // its id is the fid of every written row.
        if(mdsData == null) {
            throw new KDBizException(ResManager.loadKDString("目标版本对应数据为空。", "CalculateDataSetHandler_0", "mmc-mds-common", new Object[0]));
        }
        // 5. 周期维度周、月汇总
        String cycletype = fcvrnnum.getString("cytype");
        // cytype "1" maps each fdatenode to its week and "3" to its month, anchored on dayofweek;
        // rows in the same period then share a node and are merged by the later groupings; other
        // values keep the dates unchanged.
        if ("1".equals(cycletype)) {
            String dayofweek = fcvrnnum.getString("dayofweek");
            log.info("CalculateDataSetHandler-AlgoX周汇聚");
            dataSetX = dataSetX.map(new WeekTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));
        } else if ("3".equals(cycletype)) {
            String dayofweek = fcvrnnum.getString("dayofweek");
            log.info("CalculateDataSetHandler-AlgoX月汇聚");
            dataSetX = dataSetX.map(new MonthTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));
        }
        // 6. 配额
        if (isquota) {
            log.info("CalculateDataSetHandler-AlgoX配额");
            List<String> fixedQuotaField = Arrays.asList("fmaterialid",
                    "fbaseunitid",
                    "fprecision",
                    "fprecisionaccount",
                    "fprodorg",
                    "fdatenode");
            List<String> quotaFields  = new ArrayList<>(16);
            quotaFields.addAll(fixedQuotaField);
            quotaFields.addAll(extAlias);
            // The precision columns are part of the key here, so rows that differ only in
            // precision stay apart until the grouping in writeToPreVersion.
            Grouper grouper = dataSetX.groupBy(quotaFields.toArray(new String[0]));
            // max("id") keeps one source id per group, so an id column survives the aggregation.
            dataSetX = grouper.sum("ffcqty").max("id");
            // 7. 配额计算
            DataSetX quoDataSetX = QuotaDataHandler.loadMaterialQuotaDataSetX(session);
            dataSetX = QuotaDataHandler.calculateQuotaData(dataSetX, quoDataSetX, dynamicObject, extAlias);
        } else {
            List<String> fixedField = Arrays.asList("id",
                    "fmaterialid",
                    "fbaseunitid",
                    "fdatenode",
                    "ffcqty",
                    "fprodorg");
            List<String> listField = new ArrayList<>(16);
            listField.addAll(fixedField);
            listField.addAll(extAlias);
            // The column order here (id, material, unit, date, qty, org, extras) matches the fixed
            // select in getPredversionDataSetX, which the union there relies on.
            dataSetX = dataSetX.select(listField.toArray(new String[0]));
        }
        // 8. 仅更新增加
        if ("1".equals(changeWay)) {
            log.info("CalculateDataSetHandler-AlgoX仅更新增加");
            dataSetX = getPredversionDataSetX(session, dataSetX, dynamicObject, extFields);
        }
        writeToPreVersion(session, dataSetX, mdsData.getLong("id"), extAlias);
        log.info("CalculateDataSetHandler-AlgoX计算结束");
    }

    /**
     * Groups the rows to one per material, unit, org, date node and extra alias, adds fid and
     * fentryid, runs the job, and replaces every detail row with this fid. For example, two rows
     * with the same key and quantities 5 and 7 become one row with 12.
     */
    public static void writeToPreVersion(JobSession session, DataSetX dataSetX, Long preVersionDataId,List<String> extAlias) {
        log.info("CalculateDataSetHandler-AlgoX入库开始");
        List<String> fixedField = Arrays.asList("fmaterialid",
                "fbaseunitid",
                "fprodorg",
                "fdatenode");
        List<String> writeFields = new ArrayList<>(16);
        writeFields.addAll(fixedField);
        writeFields.addAll(extAlias);
        Grouper grouper = dataSetX.groupBy(writeFields.toArray(new String[0]));
        dataSetX = grouper.sum("ffcqty");
        // fid is the same for every row (the forecast data id); fentryid starts at 0 and is filled
        // in by the map below.
        Field[] fields = {new Field("fid", DataType.LongType), new Field("fentryid", DataType.LongType)};
        Object[] objects = {preVersionDataId, 0L};
        dataSetX = dataSetX.addFields(fields, objects);
        // 生成分录id
        dataSetX = dataSetX.map(new AddEntryidMapFunction(dataSetX.getRowMeta(),"fentryid"));
        // The output has to be registered before commit, because commit runs the job; its id is
        // then used to read the result back.
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        String outputId = output.getId();
        dataSetX.output(output);
        try {
            // Waits up to 30 minutes for the job; any failure is rethrown unchanged and nothing is
            // written to the table.
            session.commit(30, TimeUnit.MINUTES);
        } catch (Exception e) {
            throw e;
        }
        try (DataSet dataSet = session.readDataSet(outputId)) {
            // 分录时间节点数量限制为150列
            int columnSize = dataSet.copy().count("fdatenode", true);	// 去重计数
            // With 151 distinct date nodes this throws before the delete, so the version keeps its
            // old rows.
            if (columnSize > 150) {
                throw new KDBizException(ResManager.loadKDString("分录时间节点大于150列。", "CalculateDataSetHandler_1", "mmc-mds-common", new Object[0]));
            }
            // Column names come from the output row meta, so extra aliases become table columns of
            // the same name.
            String insertSql = buildInsertSql(dataSet.getRowMeta());// 拼接insert的sql语句
            // 清除旧分录数据和插入新数据放入同一事务中
            try (TXHandle handle = TX.required()) {
                try {
                    log.info("CalculateDataSetHandler-AlgoX开始清除后台表数据");
                    String clearSql = "delete from t_mds_fcdatadtlent where fid=?";
                    DB.execute(pur, clearSql, new Object[] { preVersionDataId });
                    log.info("CalculateDataSetHandler-AlgoX清除后台表数据结束");
                    log.info("CalculateDataSetHandler-AlgoX开始插入后台表数据");
                    insertToFcdatatsentry(dataSet, insertSql);
                    log.info("CalculateDataSetHandler-AlgoX插入后台表数据结束");
                } catch (Throwable e) {
                    // Marking rollback undoes the delete too, so a failed insert never leaves the
                    // version empty.
                    handle.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Loads the target version's existing detail rows and unions them with dataSetX. The extFields
     * here are the full "detailentity.key as alias" expressions, so they are appended to the
     * select as they are.
     */
    public static DataSetX getPredversionDataSetX(JobSession session, DataSetX dataSetX, DynamicObject dynamicObject, List<String> extFields) {
        // 目标版本id
        Object predversionId = dynamicObject.getDynamicObject("predversion").getPkValue();
        // 1.查询目标版本下物料不为0且时间节点不为空的预测数据
        QFilter qFilterPre = new QFilter("fcvrnnum", "=", predversionId);
        // Rows with material 0 or no date node are left out, so they are not carried into the
        // rewritten data.
        qFilterPre.and(new QFilter("detailentity.materialid", "!=", 0L));
        qFilterPre.and(new QFilter("detailentity.datenode", "is not null", null));
        //查询固定字段
        String sql = "id,detailentity.materialid as fmaterialid,detailentity.baseunit as fbaseunitid,detailentity.datenode as fdatenode,detailentity.fcqty as ffcqty,detailentity.prodorg as fprodorg";
        // 追加自定义字段
        if(extFields != null && !extFields.isEmpty()) {
            String extFieldSql = String.join(",", extFields);
            sql = sql.concat(",").concat(extFieldSql);
        }
        DataSet predversionDataSet = QueryServiceHelper.queryDataSet("predversionData", "mds_data", sql, new QFilter[]{qFilterPre}, null);
        DataSetInput dataSetInput = new DataSetInput(predversionDataSet, predversionDataSet.getRowMeta());
        DataSetX predversionDatasetx = session.fromInput(dataSetInput);
        // 已有数据与本次计算数据合并
        return predversionDatasetx.union(dataSetX);
    }
    /**
     * With fields fid and fentryid this gives "insert into t_mds_fcdatadtlent (fid,fentryid)
     * values (?,?)", one placeholder for each field in row-meta order.
     */
    private static String buildInsertSql(RowMeta rowMeta){
        String sql = "insert into t_mds_fcdatadtlent (%s) values (%s)";
        StringBuilder fieldSql = new StringBuilder();
        StringBuilder paramsSql = new StringBuilder();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            // Adds a separator before every field except the first, so there is no leading or
            // trailing comma.
            if(fieldSql.length() > 0){
                fieldSql.append(",");
                paramsSql.append(",");
            }
            fieldSql.append(field.getName());
            paramsSql.append("?");
        }
        return String.format(sql,fieldSql,paramsSql);
    }

    /**
     * Binds values in the same field order as buildInsertSql and sends them in batches of 10000;
     * 25000 rows go out as two full batches inside the loop and a final 5000 after it.
     */
    private static void insertToFcdatatsentry(DataSet dataSet,String insertSql){
        RowMeta meta = dataSet.getRowMeta();
        Field[] fields = meta.getFields();
        List<Object[]> paramsList = new ArrayList<Object[]>(16);
        for (Row row : dataSet) {
            List<Object> params = new ArrayList<Object>(16);
            for (Field field : fields) {
                // Values are read by alias, while the insert column list uses field names.
                params.add(row.get(field.getAlias()));
            }
            paramsList.add(params.toArray(new Object[0]));
            if(paramsList.size() >= 10000){
                dBexecuteBatch(pur, insertSql, paramsList);
                paramsList.clear();
            }
        }
        // Sends the remaining rows; an empty dataSet sends no batch at all.
        if(paramsList.size()>0){
            DB.executeBatch(pur, insertSql, paramsList);
        }
    }

    private static void dBexecuteBatch(DBRoute pur, String insertSql, List<Object[]> paramsList) {
        DB.executeBatch(pur, insertSql, paramsList);
    }
}
