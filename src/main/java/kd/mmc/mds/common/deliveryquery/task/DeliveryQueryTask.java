/*
 * Runs one delivery-plan query scheme as a scheduled task and replaces that scheme's rows in
 * t_mds_deliverydata with fresh results. The scheme is loaded from the "setid" parameter. The task
 * stops with result B unless status is "C" and enable is "1", or if building a DeliveryQueryManger
 * from the scheme throws. Otherwise one transaction deletes the old rows, batch-inserts the
 * queried rows and writes lastruntime with result A. Progress goes out at 0, 50 and 100.
 */
package kd.mmc.mds.common.deliveryquery.task;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;

/**
 *@description: 发货计划查询任务
 */
public class DeliveryQueryTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DeliveryQueryTask.class);

	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("开始执行发货查询任务", "DeliveryQueryTask_0", "mmc-mds-common", new Object[0]), (Object)null);
		// Taken once, so lastruntime and every inserted frundate carry the same timestamp.
		Date rundate = new Date();
        
		Object setid = params.get("setid");
		DynamicObject setObj =
	                BusinessDataServiceHelper.loadSingle(setid, "mds_deliveryqueryset");
		String enable = setObj.getString("enable");
		String status = setObj.getString("status");
		// Both conditions must hold to run. On failure the task records result B and returns
		// without throwing.
		if(!"C".equals(status) || !"1".equals(enable)) {
			setObj.set("lastruntime", rundate);
			setObj.set("result","B");
			SaveServiceHelper.update(setObj);	
			feedbackProgress(100,ResManager.loadKDString("发货查询方案非审核且可用。", "DeliveryQueryTask_1",
		                              "mmc-mds-common", new Object[0]), (Object)null);
			logger.info("发货查询方案非审核且可用。");
			return;
		}
		
		DeliveryQueryManger deliveryQueryManger;
        try {
        	deliveryQueryManger = DeliveryQueryManger.createByDynamicObject(setObj);
        } catch(KDBizException e) {
    		String err = e.getMessage();
			setObj.set("lastruntime", rundate);
			setObj.set("result","B");
			SaveServiceHelper.update(setObj);	
			feedbackProgress(100,err,(Object)null);
			return;
        }
        feedbackProgress(50,
                ResManager.loadKDString("取数完成，入库开始", "DeliveryQueryTask_2",
                                      "mmc-mds-common", new Object[0]), (Object)null);
        // The dataset is iterated entirely inside this block, before the algo context is closed.
        try(AlgoContext algoContext = Algo.newContext()){
            DataSet dataSet = deliveryQueryManger.queryDeliverySet();
            List<Object[]> sqlParams = new LinkedList<>();
            String sql = "insert into t_mds_deliverydata(fid, fdeliveryquerysetid, fstockorg, fmateriel, fdeliverytype, fdeliverydate, frundate, fqty, funit, fbilltype) values (?,?,?,?,?,?,?,?,?,?)";
            // The delete, all inserts and the result update run in one transaction, so a failure
            // leaves the previous rows for this scheme in place.
            try(TXHandle h = TX.required()){
              try {
            	String deleteSql = "delete from t_mds_deliverydata where fdeliveryquerysetid=?";
            	// Old rows are removed by the scheme id parameter, while the new rows take their
            	// fdeliveryquerysetid from the dataset's deliveryqueryset column.
            	DB.execute(DBRoute.of("scm"), deleteSql, new Object[]{setid});
            	int size = 0;
                for(Row row : dataSet){
                    size ++;
                    Object materiel = row.getLong("materiel");
                    Object stockorg = row.getLong("stockorg");
                    Object qty = row.get("qty");
                    Object deliverydate = row.getDate("deliverydate");
                    Object billtype = row.get("billtype");
                    Object deliverytype = row.get("deliverytype");
                    Object deliveryqueryset = row.get("deliveryqueryset");
                    Object baseunit = row.get("unit");
                    // Values must follow the column order of the insert statement. Each row gets a
                    // freshly generated id.
                    Object[] val = {
                    		ID.genLongId(),
                    		deliveryqueryset,
    						stockorg,
    						materiel,
    						deliverytype,
    						deliverydate,
    						rundate,
    						qty,
    						baseunit,
    						billtype
    				};
                    sqlParams.add(val);
                    // Flushes every 100000 rows to bound memory. For example, 250000 rows go out
                    // as batches of 100000 and 100000 here, and the last 50000 go out after the
                    // loop.
                    if(size >= 100000){
                        dbExecuteBatch(sql,sqlParams);
                        sqlParams.clear();
                        size = 0;
                    }
                }
                if(sqlParams.size() > 0){
                    dbExecuteBatch(sql,sqlParams);
                }
                // Sits inside the same try block, so a failing save also marks the inserts for
                // rollback.
                setObj.set("lastruntime", rundate);
    			setObj.set("result","A");
    			SaveServiceHelper.update(setObj);	
              } catch(Throwable e) {
                // Marks the transaction for rollback and rethrows, so nothing commits and the
                // scheduler sees the error.
                h.markRollback();
                throw e;
              }
            }
        }
        feedbackProgress(100,
                ResManager.loadKDString("入库完成，任务结束", "DeliveryQueryTask_3",
                                      "mmc-mds-common", new Object[0]), (Object)null);
	}
	

    /**
     * Uses the same "scm" route as the delete, so both run under the transaction opened in
     * execute.
     */
    private void dbExecuteBatch(String sql, List<Object[]> paramsList){
        DBRoute route = DBRoute.of("scm");
        DB.executeBatch(route, sql, paramsList);
    }

}
