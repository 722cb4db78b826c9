// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;

/**
 * Runs one task the way the scheduler does:
 * {@code Host [--user=ID] [--org=ID] [file.sql ...] <task class> [key=value ...]}.
 * Runs the SQL files, sets the request context (default user 1, org 100), dispatches the task class
 * with the params (whole numbers become Long, true/false Boolean, the rest String), waits, and prints
 * the progress texts and the end state. Exit code 0 when the task completed, else 1.
 */
public class Host {
	public static void main(String[] args) {
		String user = "1", taskClass = null;
		long org = 100L;
		Map<String, Object> params = new HashMap<>();
		for (String a : args) {
			if (a.startsWith("--user=")) {
				user = a.substring(7);
			} else if (a.startsWith("--org=")) {
				org = Long.parseLong(a.substring(6));
			} else if (taskClass == null && a.toLowerCase().endsWith(".sql")) {
				Store.runScript(a);
			} else if (taskClass == null) {
				taskClass = a;
			} else {
				int eq = a.indexOf('=');
				if (eq < 0) {
					throw new IllegalArgumentException("param is not key=value: " + a);
				}
				params.put(a.substring(0, eq), value(a.substring(eq + 1)));
			}
		}
		if (taskClass == null) {
			System.err.println("usage: Host [--user=ID] [--org=ID] [file.sql ...] <task class> [key=value ...]");
			System.exit(2);
		}
		RequestContext rc = new RequestContext();
		rc.setUserId(user);
		rc.setOrgId(org);
		RequestContext.set(rc);
		JobInfo job = new JobInfo();
		job.setId("HOST-" + taskClass);
		job.setNumber(job.getId());
		job.setName(taskClass);
		job.setJobType(JobType.REALTIME);
		job.setTaskClassname(taskClass);
		job.setRunByUserId(rc.getCurrUserId());
		job.setRunByOrgId(org);
		job.setParams(params);
		String taskId = JobClient.dispatch(job);
		TaskInfo info = Tasks.await(taskId, 0L);
		for (String p : Tasks.progress(taskId)) {
			System.out.println("progress: " + p);
		}
		System.out.println("state: " + info.getStatus() + (info.getFailureReason() == null ? "" : ": " + info.getFailureReason()));
		System.exit(TaskInfo.COMPLETED.equals(info.getStatus()) ? 0 : 1);
	}

	private static Object value(String s) {
		if (s.matches("-?\\d{1,18}")) {
			return Long.valueOf(s);
		}
		if ("true".equals(s) || "false".equals(s)) {
			return Boolean.valueOf(s);
		}
		return s;
	}
}
