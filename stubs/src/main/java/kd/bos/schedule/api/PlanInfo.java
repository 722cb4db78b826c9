// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.api;

import java.util.Calendar;

/** When a job runs: start, end and how it repeats. The stand-in runs no plans, so it keeps only what is read back. */
public class PlanInfo {
	private String number;
	private RepeatModeEnum repeatMode;
	private String weekdaysExp;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setName(String name) {
	}

	public void setJobId(String jobId) {
	}

	public void setStartTime(Calendar startTime) {
	}

	public void setEndTime(Calendar endTime) {
	}

	public RepeatModeEnum getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatModeEnum repeatMode) {
		this.repeatMode = repeatMode;
	}

	public String getWeekdaysExp() {
		return weekdaysExp;
	}

	public void setWeekdaysExp(String weekdaysExp) {
		this.weekdaysExp = weekdaysExp;
	}

	public void setDaysExp(String daysExp) {
	}

	public void setPeriod(int period) {
	}
}
