/*
 * Batches go in through setoff, and waitForDone is called once at the end. After that the executor
 * is shut down and accepts no more batches. donecount and doneper are changed only by the one
 * worker thread, so they need no locking. getRuncount exposes the batch size, but setoff does not
 * enforce it.
 */
package kd.mmc.mds.common.setoff.fntask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.FNSetoffByMatid;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

/**
 * 按物料分批执行冲减
 *
 * Runs the material batches of one setting, one after another on a worker thread, so the caller
 * can build the next batch meanwhile, each with the caller's request context. Each finished batch adds
 * its share of maxper to the log's calculatepro; waitForDone waits for every batch, then throws the
 * failure of the first failed one.
 */
public class FNTask {

	private static final Log logger = LogFactory.getLog(FNTask.class);

	// 每批物料数
	private static final int RUNCOUNT = 1000;

	private final String taskid = UUID.randomUUID().toString();
	/**
	 * A single-thread executor runs batches one at a time in the order they were submitted. The
	 * daemon thread does not keep the JVM alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "FNTask");
		thread.setDaemon(true);
		return thread;
	});
	private final List<Future<?>> batches = new ArrayList<>();

	private final int maxper;
	private final int totalcount;
	private final Long mrpdateid;
	private final DynamicObject setoffset;
	private final DynamicObject setseq;
	private final Long setoffLogId;
	private final Long toolid;
	private final Set<Long> orderidlst;
	private final Set<Long> mdsidlist;
	private final Map<Long, Set<Long>> manumasterids;

	// 已完成的物料数与已加的进度（只在工作线程上改）
	private int donecount = 0;
	private int doneper = 0;

	public FNTask(int maxper, int totalcount, Long mrpdateid, DynamicObject setoffset, DynamicObject setseq, Long setoffLogId, Long toolid,
			Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids) {
		this.maxper = maxper;
		this.totalcount = totalcount;
		this.mrpdateid = mrpdateid;
		this.setoffset = setoffset;
		this.setseq = setseq;
		this.setoffLogId = setoffLogId;
		this.toolid = toolid;
		this.orderidlst = orderidlst;
		this.mdsidlist = mdsidlist;
		this.manumasterids = manumasterids;
	}

	public String taskid() {
		return taskid;
	}

	public int getRuncount() {
		return RUNCOUNT;
	}

	/**
	 * 提交一批物料
	 */
	public void setoff(List<Long> matids, Map<String, QFilter> materialQFilter) {
		// The context is read on the submitting thread and set on the worker before the set-off
		// runs, so the batch runs under the caller's context.
		RequestContext ctx = RequestContext.get();
		batches.add(executor.submit(() -> {
			RequestContext.set(ctx);
			new FNSetoffByMatid().setOffByMatidlst2(setoffset, setseq, mrpdateid, toolid, matids, orderidlst, mdsidlist, manumasterids,
					materialQFilter);
			// Progress is added only after a batch succeeds, so a failed batch adds none.
			addSpeed(matids.size());
		}));
	}

	/**
	 * 等待所有批次结束，有批次失败时抛出第一个失败批次的异常
	 */
	public void waitForDone() {
		// Batches already queued still run; only new submissions are refused.
		executor.shutdown();
		Throwable failure = null;
		for (Future<?> batch : batches) {
			try {
				batch.get();
			} catch (ExecutionException e) {
				// Keeps the first failure in submit order but still waits for every later batch.
				failure = failure == null ? e.getCause() : failure;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new KDBizException(e.getMessage());
			}
		}
		if (failure != null) {
			throw new KDBizException(failure.getMessage());
		}
	}

	private void addSpeed(int count) {
		donecount += count;
		// With maxper 40 and totalcount 2500, per is 16 after 1000 materials, 32 after 2000 and 40
		// after 2500. The long product avoids int overflow, and a totalcount of 0 or less gives
		// the full maxper at once.
		int per = totalcount <= 0 ? maxper : (int) Math.min(maxper, (long) maxper * donecount / totalcount);
		// Skips the database when progress has not grown by a whole step.
		if (per <= doneper) {
			return;
		}
		try {
			DynamicObject log = BusinessDataServiceHelper.loadSingle(setoffLogId, SetOffCommonUtil.MDS_SETOFFLOG);
			// Adds only the gain since the last save, so progress that others wrote to the same
			// log is kept; the total is capped at 100.
			BigDecimal bval = log.getBigDecimal("calculatepro").add(new BigDecimal(per - doneper));
			log.set("calculatepro", bval.min(new BigDecimal(100)));
			SaveServiceHelper.update(log);
			// doneper moves only after the save succeeds, so a failed save is made up at the next
			// batch with a larger difference.
			doneper = per;
		} catch (Exception e) {
			// A progress failure is only logged and does not fail the batch.
			logger.warn(e);
		}
	}
}
