// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/** A job: which task class runs, for whom, with which params. */
public class JobInfo {
	private String id;
	private String number;
	private String name;
	private JobType jobType;
	private boolean runConcurrently;
	private long runByOrgId;
	private long runByUserId;
	private Lang runByLang;
	private String taskDefineId;
	private String taskClassname;
	private String appId;
	private Map<String, Object> params = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public void setRunConcurrently(boolean runConcurrently) {
		this.runConcurrently = runConcurrently;
	}

	public long getRunByOrgId() {
		return runByOrgId;
	}

	public void setRunByOrgId(long runByOrgId) {
		this.runByOrgId = runByOrgId;
	}

	public long getRunByUserId() {
		return runByUserId;
	}

	public void setRunByUserId(long runByUserId) {
		this.runByUserId = runByUserId;
	}

	public void setRunByLang(Lang runByLang) {
		this.runByLang = runByLang;
	}

	public String getTaskDefineId() {
		return taskDefineId;
	}

	public void setTaskDefineId(String taskDefineId) {
		this.taskDefineId = taskDefineId;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
