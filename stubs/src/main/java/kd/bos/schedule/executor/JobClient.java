// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Tasks;

public class JobClient {
	/** Starts the job's task class now on a worker thread; returns the task id. */
	public static String dispatch(JobInfo jobInfo) {
		return Tasks.start(jobInfo);
	}

	/** The task's record, or null for an unknown id. */
	public static TaskInfo queryTask(String taskId) {
		return Tasks.info(taskId);
	}
}
