// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.api;

import java.util.Calendar;

/** When a job runs: start, end and how it repeats. */
public class PlanInfo {
	private String number;
	private String name;
	private String jobId;
	private Calendar startTime;
	private Calendar endTime;
	private RepeatModeEnum repeatMode;
	private String weekdaysExp;
	private String daysExp;
	private int period;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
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

	public String getDaysExp() {
		return daysExp;
	}

	public void setDaysExp(String daysExp) {
		this.daysExp = daysExp;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}
}
