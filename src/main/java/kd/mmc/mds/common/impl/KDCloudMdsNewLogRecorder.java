/*
 * Writes one calculation's run log to the scm database. initMDSRunLog inserts the log row and
 * keeps its new id in logId, createStepLog inserts numbered step rows under that id, and
 * updateResultLog closes the row. Call initMDSRunLog first: until then logId is 0, and steps and
 * the update would refer to id 0.
 */
package kd.mmc.mds.common.impl;

import java.sql.Timestamp;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * 供应组织分配的运行日志：一个物料一次计算在 mds_dpsplanexec 的日志分录（execlogeentry）中写一行，
 * 其步骤写在该行的子分录（steplogentry）中。
 */
public class KDCloudMdsNewLogRecorder {

	private static final DBRoute ROUTE = DBRoute.of("scm");

	private final Long execId;
	/**
	 * Epoch milliseconds, written as fstarttime.
	 */
	private final long startTime;
	private long logId;
	private int stepSeq;

	public KDCloudMdsNewLogRecorder(Long execId, long startTime) {
		this.execId = execId;
		this.startTime = startTime;
	}

	/**
	 * Adds the log row of this calculation, result "运行中" until updateResultLog.
	 */
	public void initMDSRunLog(String message) {
		logId = ID.genLongId();
		// The new row's fseq is the number of rows this execId already has, plus one; with 3 rows
		// present, the new one gets 4.
		Integer count = DB.query(ROUTE, "select count(*) from t_mds_dpsplanexeclog where fid=?", new Object[] { execId },
				rs -> rs.next() ? rs.getInt(1) : 0);
		DB.execute(ROUTE, "insert into t_mds_dpsplanexeclog (fentryid, fid, fseq, fmessage, fstarttime, fresult) values (?,?,?,?,?,?)",
				new Object[] { logId, execId, count + 1, message, new Timestamp(startTime),
						ResManager.loadKDString("运行中", "KDCloudMdsNewLogRecorder_0", "mmc-mds-common", new Object[0]) });
	}

	/**
	 * Adds one step line under the log row.
	 */
	public void createStepLog(boolean flag, String message, String s2, String s3) {
		// stepSeq starts at 0 for each recorder, so the first step gets fseq 1, the second 2, and
		// so on.
		stepSeq++;
		DB.execute(ROUTE, "insert into t_mds_dpsplanexecstep (fentryid, fid, fseq, fstepmsg, fsteptime) values (?,?,?,?,?)",
				new Object[] { ID.genLongId(), logId, stepSeq, message, new Timestamp(System.currentTimeMillis()) });
	}

	public void updateResultLog(String status, String errorinfo) {
		// Sets fresult, ferrorinfo and fendtime on the row with id logId, storing the status text
		// as given.
		DB.execute(ROUTE, "update t_mds_dpsplanexeclog set fresult=?, ferrorinfo=?, fendtime=? where fentryid=?",
				new Object[] { status, errorinfo, new Timestamp(System.currentTimeMillis()), logId });
	}
}
