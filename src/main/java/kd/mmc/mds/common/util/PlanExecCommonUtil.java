/*
 * Builds scheduler objects for forecast calculation schemes and starts DPS site runs.
 * getSetParamsByScheme copies scheme fields into a parameter map. initJobInfo builds a business
 * JobInfo for a scheme bill, and initPlanInfo builds its PlanInfo while writing jobid and enable
 * back onto the bill, which it does not save. runImediatly locks a site scheme, marks the
 * execution bill as running and dispatches a realtime job whose task definition id comes from
 * getTaskId. The CO_ constants are the field keys these methods read and write.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlanExecCommonUtil {
	private static final Logger logger = Logger.getLogger(PlanExecCommonUtil.class.getName());
	
	public final static String CO_DAYSOFMON = "daysofmon";

	public final static String CO_DAYSOFWEEK = "daysofweek";

	public final static String CO_REPEATTYPE = "repeattype";

	public final static String CO_REPEAT = "repeat";

	public final static String CO_RUNNINGTYPE = "runningtype";

	public final static String CO_PREDTIME = "predtime";

	public final static String CO_LOSEDATE = "losedate";

	public final static String CO_STATUS = "status";

	public final static String CO_ENABLE = "enable";

	public final static String CO_PLANID = "planid";

	public final static String CO_TOOLBAR = "toolbarap";

	public final static String CO_SUSPEND = "suspend";

	public final static String CO_CALCULATESETTING = "calculatesetting";

	public final static String CO_HIDDEN = "hidden";

	public final static String CO_ID = "id";

	public final static String CO_MDS_PLANEXEC = "mds_planexec";

	public final static String CO_DPS_PLANEXEC = "mds_dpsplanexec";

	public final static String CO_NUMBER = "number";
	
	public final static String CO_EXE = "tasktype";

	public static final String BASE_TASK = "kd.mmc.mds.formplugin.basedata.task.BaseCalcRunningTask";
	/**
	 * Holds four field keys, added once by the static block below.
	 */
	protected static final List<String> propList = new ArrayList<>();
	public static final String KEY_MATERIALID = "materialid";

	public static final String KEY_MATERIALNAME = "materialname";
	
	static {
		propList.add(CO_NUMBER);
		propList.add(CO_ID);
		propList.add("pkid");
		propList.add("execlogeentry.id");
	}
	/**
	 * hidden and the scheme's primary key are stored unchanged. A missing predtime is stored as
	 * -1, so that entry is never null, while the other copied fields may be null.
	 */
	public static Map<String, Object> getSetParamsByScheme(DynamicObject scheme,String hidden) {
		Map<String, Object> params = new HashMap<>();
		params.put(CO_HIDDEN, hidden);
		params.put(CO_ID, scheme.getPkValue());
		params.put(CO_DAYSOFWEEK, scheme.get(CO_DAYSOFWEEK));
		params.put(CO_DAYSOFMON, scheme.get(CO_DAYSOFMON));
		params.put(CO_RUNNINGTYPE, scheme.get(CO_RUNNINGTYPE));
		params.put(CO_REPEATTYPE, scheme.get(CO_REPEATTYPE));
		params.put(CO_REPEAT, scheme.get(CO_REPEAT));
		params.put(CO_PREDTIME, scheme.get(CO_PREDTIME) == null ? -1 : scheme.get(CO_PREDTIME));
		params.put(CO_LOSEDATE, scheme.get(CO_LOSEDATE));
		params.put(CO_STATUS, scheme.get(CO_STATUS));
		return params;
	}

	public static JobInfo initJobInfo(DynamicObject task,int calsType,String uniquekey) {
		// uniquekey names the field used for identity. A value of 42 gives job id and number
		// "JOB-42", and the job name uses 42 as well.
		String reqId = task.getString(uniquekey);
		Boolean repeat = task.getBoolean(CO_REPEAT);
		String jobNum = "JOB-" + reqId;
		JobInfo jobInfo= new JobInfo();
	    Map<String, Object> params = new HashMap<String, Object>();

		// The task must carry an rplancal object, because its primary key is read without a null
		// check and becomes the billno parameter.
		DynamicObject obj = task.getDynamicObject("rplancal");
		params.put("billno", obj.getPkValue());
		// A null repeat flag is treated as false, so the repeat parameter always holds a Boolean.
		if (repeat != null && repeat) {
			params.put("repeat", Boolean.TRUE);
		} else {
			params.put("repeat", Boolean.FALSE);
		}
		
        params.put(CO_EXE, calsType);
        params.put("schemeid", task.getPkValue());
        jobInfo.setId(jobNum);
		jobInfo.setNumber(jobNum);
		jobInfo.setName(String.format(ResManager.loadKDString("预测计算作业%s", "PlanExecCommonUtil_0", "mmc-mds-common", new Object[0]), reqId));
		jobInfo.setJobType(JobType.BIZ);
		jobInfo.setRunConcurrently(true);
		// The job runs as the current request's org and user, in the current language.
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		// The task definition id is set only when ForecastCalUtil finds one; otherwise the job
		// carries only the BASE_TASK class name.
		String taskId = ForecastCalUtil.getTaskId();
		if (taskId != null) {
			jobInfo.setTaskDefineId(taskId);
		}
		jobInfo.setTaskClassname(BASE_TASK);
		jobInfo.setParams(params);
		return jobInfo;
	}
	
	public static PlanInfo initPlanInfo(String jobId, DynamicObject task) {
		PlanInfo planInfo = new PlanInfo();
		// The plan number is "PLAN-" plus the task number. runningtype must be non-null, because
		// runningType.equals is called on it.
		String reqId = task.getString(CO_NUMBER);
		String runningType = task.getString(CO_RUNNINGTYPE);
		Date loseDate = task.getDate(CO_LOSEDATE);
		String planNum = "PLAN-" + reqId;
		planInfo.setNumber(planNum);
		planInfo.setJobId(jobId);
		// How the lose date is applied, including a null date, is left to
		// ForecastCalUtil.setLostdate.
		ForecastCalUtil.setLostdate(planInfo, loseDate);
		Integer predTime = task.getInt(CO_PREDTIME);
		// The start time is computed by ForecastCalUtil from the prediction time and the running
		// type.
		Calendar starttime = ForecastCalUtil.getStarttime(predTime, runningType);
		planInfo.setStartTime(starttime);
		planInfo.setName(String.format(ResManager.loadKDString("预测计算计划%s", "PlanExecCommonUtil_1", "mmc-mds-common", new Object[0]), reqId));
		// The task is changed here but not saved; the caller must persist jobid and enable.
		task.set("jobid", jobId);
		String repeattype = task.getString(CO_REPEATTYPE);

		// A running type of "0" sets enable to "B"; any other value sets "A".
		if (runningType.equals("0")) {
			task.set("enable", "B");
		}else {
			task.set("enable", "A");
		}
		// A task that does not repeat gets NONE. A weekly repeat type uses the weekday expression
		// from daysofweek, and any other repeat type repeats monthly by daysofmon; both use period
		// 1.
		if (!task.getBoolean(CO_REPEAT)) {
			planInfo.setRepeatMode(RepeatModeEnum.NONE);
		}else if (ForecastCalUtil.isWeek(repeattype)) {
			planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
			String daysExp = task.getString(CO_DAYSOFWEEK);
			planInfo.setWeekdaysExp(daysExp);
			planInfo.setPeriod(1);

		} else {
			planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
			String daysExp = task.getString(CO_DAYSOFMON);
			planInfo.setDaysExp(daysExp);
			planInfo.setPeriod(1);
		}
		return planInfo;

	}
	/**
	 * One class name serves both the dispatched job's task class and the task definition lookup in
	 * getTaskId.
	 */
	private static String classNameTask = "kd.mmc.mds.common.dspsite.DPSSiteHandlerTask";
	
	public static void runImediatly(DynamicObject bill,Object schemeid) {
		JobInfo jobInfo = new JobInfo();
		// The bill number is used directly as the job id, with no prefix.
		String jobId = bill.getString(PlanExecCommonUtil.CO_NUMBER);
		jobInfo.setId(jobId);
		jobInfo.setName(ResManager.loadKDString("DPSSite运算", "PlanExecCommonUtil_2", "mmc-mds-common", new Object[0]));
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunConcurrently(true);
        String taskId = getTaskId();
        if (taskId != null) {
            jobInfo.setTaskDefineId(taskId);
        }
        jobInfo.setTaskClassname(classNameTask);
	    // The job is dispatched only while holding the update lock on mds_siteschemedef keyed by
	    // the bill id. The lock is not released in this method. When it is refused, nothing is
	    // dispatched and the scheme bill is left as it was.
	    boolean isLock = ForecastCalUtil.createLock("mds_siteschemedef" , "update",String.valueOf(bill.getLong(PlanExecCommonUtil.CO_ID)));
        if(!isLock) {
			return ;
        }
        if(schemeid != null) {
        	// schemeid must load an existing mds_dpsplanexec bill, or the set calls throw. It is
        	// saved as running once the lock is held.
        	DynamicObject schemebill = BusinessDataServiceHelper.loadSingle(schemeid,"mds_dpsplanexec");
        	schemebill.set(PlanExecCommonUtil.CO_STATUS, ForecastCalUtil.Billstatus.PLAN.getCode());
        	schemebill.set(PlanExecCommonUtil.CO_ENABLE, ForecastCalUtil.CalcStatus.RUNNING.getCode());
        	SaveServiceHelper.save(new DynamicObject[] { schemebill });
        }
        // The job receives the site scheme id and the execution id; the execution id may be null.
        Map<String, Object> params = new HashMap<>();
        params.put("DPSSiteSchemeID", bill.getLong(PlanExecCommonUtil.CO_ID));
        params.put("DPSSiteExecID", schemeid);
	    jobInfo.setParams(params );
		JobClient.dispatch(jobInfo);
	}

	
	public static String getTaskId() {
        // Looks up the sch_taskdefine record whose classname equals classNameTask. Returns null
        // when there is none, otherwise its primary key as a string.
        DynamicObject taskDefine = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number", 
        		new QFilter[]{new QFilter("classname", "=", classNameTask)});
        if (taskDefine == null) {
            return null;
        }
        return String.valueOf(taskDefine.getPkValue());
    }
}
