// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** The job a page started, with the caption of its progress form. */
public class JobFormInfo {
	private final JobInfo jobInfo;
	private String caption;

	public JobFormInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/** None: the stand-in starts jobs from no page that waits for the progress form to close. */
	public CloseCallBack getCloseCallBack() {
		return null;
	}
}
