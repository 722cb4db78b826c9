// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.api;

/** One run of a job: its state, last progress and failure. */
public class TaskInfo {
	public static final String SCHEDULED = "SCHEDULED", RUNNING = "RUNNING", COMPLETED = "COMPLETED", FAILED = "FAILED";

	private final String id;
	private final JobInfo jobInfo;
	private volatile String status = SCHEDULED;
	private volatile int progress;
	private volatile String failureReason;

	public TaskInfo(String id, JobInfo jobInfo) {
		this.id = id;
		this.jobInfo = jobInfo;
	}

	public String getId() {
		return id;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isTaskEnd() {
		return COMPLETED.equals(status) || FAILED.equals(status);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}
}
