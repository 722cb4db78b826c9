// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.ExceptionUtils;

/** The stand-in scheduler's task records: runs tasks on worker threads, keeps their progress texts. */
public class Tasks {
	private static final Log log = LogFactory.getLog(Tasks.class);
	private static final Map<String, Run> RUNS = new LinkedHashMap<>();
	private static final ThreadLocal<Run> CURRENT = new ThreadLocal<>();

	private static class Run {
		final TaskInfo info;
		final List<String> progress = new ArrayList<>();
		Thread thread;

		Run(TaskInfo info) {
			this.info = info;
		}
	}

	/** Records a task for the job and starts its class on a new thread; a missing class fails the task at once. */
	public static String start(JobInfo job) {
		String id = String.valueOf(ID.genLongId());
		Run run = new Run(new TaskInfo(id, job));
		synchronized (RUNS) {
			RUNS.put(id, run);
		}
		AbstractTask task;
		try {
			task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			fail(run, "task class not found or not a task: " + job.getTaskClassname());
			return id;
		}
		RequestContext ctx = RequestContext.get();
		if (job.getRunByUserId() != 0 || ctx == null) {
			ctx = new RequestContext();
			ctx.setUserId(String.valueOf(job.getRunByUserId()));
			ctx.setOrgId(job.getRunByOrgId());
		}
		RequestContext runCtx = ctx;
		Map<String, Object> params = new HashMap<>(job.getParams() == null ? Map.of() : job.getParams());
		run.thread = new Thread(() -> {
			RequestContext.set(runCtx);
			CURRENT.set(run);
			run.info.setStatus(TaskInfo.RUNNING);
			try {
				task.execute(runCtx, params);
				run.info.setStatus(TaskInfo.COMPLETED);
			} catch (Throwable e) {
				log.warn("task " + id + " failed", e);
				fail(run, e.getMessage() != null ? e.getMessage() : ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}, "task-" + id);
		run.thread.start();
		return id;
	}

	private static void fail(Run run, String reason) {
		run.info.setFailureReason(reason);
		run.info.setStatus(TaskInfo.FAILED);
	}

	/** Called by AbstractTask.feedbackProgress on the task's thread. */
	public static void feedback(int percent, String desc) {
		Run run = CURRENT.get();
		if (run == null) {
			return;
		}
		synchronized (run.progress) {
			run.progress.add(desc);
		}
		run.info.setProgress(percent);
	}

	private static Run run(String taskId) {
		synchronized (RUNS) {
			return RUNS.get(taskId);
		}
	}

	public static TaskInfo info(String taskId) {
		Run run = run(taskId);
		return run == null ? null : run.info;
	}

	/** Waits until the task ended (or the timeout passed) and returns its record. */
	public static TaskInfo await(String taskId, long timeoutMillis) {
		Run run = run(taskId);
		if (run == null) {
			return null;
		}
		if (run.thread != null) {
			try {
				run.thread.join(timeoutMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return run.info;
	}

	/** The progress texts the task fed back, in order. */
	public static List<String> progress(String taskId) {
		Run run = run(taskId);
		if (run == null) {
			return new ArrayList<>();
		}
		synchronized (run.progress) {
			return new ArrayList<>(run.progress);
		}
	}

	/** Every task dispatched so far, in dispatch order (callers that ignore dispatch's result find theirs here). */
	public static List<TaskInfo> all() {
		synchronized (RUNS) {
			List<TaskInfo> r = new ArrayList<>();
			RUNS.values().forEach(x -> r.add(x.info));
			return r;
		}
	}
}
