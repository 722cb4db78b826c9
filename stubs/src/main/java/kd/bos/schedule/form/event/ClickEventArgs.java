// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.form.event;

/** A click on a running task's entry; setClearTask(true) removes the entry. */
public class ClickEventArgs {
	private boolean clearTask;

	public boolean isClearTask() {
		return clearTask;
	}

	public void setClearTask(boolean clearTask) {
		this.clearTask = clearTask;
	}
}
