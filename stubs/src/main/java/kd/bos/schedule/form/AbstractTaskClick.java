// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/** Handles clicks on a running task's entry in the page that started it. */
public abstract class AbstractTaskClick {
	private String taskId;
	private JobFormInfo jobFormInfo;
	private IFormView mainView;
	private IFormView parentView;
	private String progressPageId;

	/** Binds the click handler to its task and pages (the scheduler does this before a click). */
	public void init(String taskId, JobFormInfo jobFormInfo, IFormView mainView, IFormView parentView) {
		this.taskId = taskId;
		this.jobFormInfo = jobFormInfo;
		this.mainView = mainView;
		this.parentView = parentView;
	}

	public abstract void click(ClickEventArgs e);

	public abstract void itemClick(ItemClickEventArgs e);

	public boolean release() {
		return true;
	}

	public TaskInfo queryTask() {
		return JobClient.queryTask(taskId);
	}

	public String getTaskId() {
		return taskId;
	}

	public JobFormInfo getJobFormInfo() {
		return jobFormInfo;
	}

	/** The page that started the task; null once it is closed. */
	public IFormView getParentView() {
		return parentView;
	}

	public IFormView getMainView() {
		return mainView;
	}

	public boolean isExistProgressForm() {
		return progressPageId != null;
	}

	public String getProgressPageId() {
		return progressPageId;
	}

	public void setProgressPageId(String pageId) {
		this.progressPageId = pageId;
	}
}
