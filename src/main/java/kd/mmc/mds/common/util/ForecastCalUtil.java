/*
 * Builds scheduler definitions for forecast calculation scheme records and reports their outcomes
 * on a form view. initJobInfo makes a business job whose params carry the plan id, the repeat
 * flag, the calculation type and the scheme id. initPlanInfo attaches that job id to a plan and
 * takes the end time from setLostdate and the start time from getStarttime, which relies on
 * beforeNow. It also writes the job id and statuses onto the task object in memory. runImediatly
 * instead dispatches a realtime job at once and saves the scheme status itself, and both job
 * builders look up the task definition id through getTaskId.
 */
package kd.mmc.mds.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Only static members, so callers use it without an instance; the string constants are field keys,
 * entity names and flag values shared by the methods below.
 */
public class ForecastCalUtil {

	public final static String CO_BILLNO = "billno";

	public final static String CO_NUMBER = "number";

	public final static String CO_NAME = "name";

	public final static String CO_SCHEMEID = "schemeid";

	public final static String CO_REPEAT = "repeat";

	public final static String SCH_TASKDEFINE = "sch_taskdefine";

	public final static String CO_TASK_DEFINE = "number";

	public final static String BTNSAVE = "bar_save";

	public final static String MDS_FORECASTCAL = "mds_forecastcal";

	public final static String CO_FCALPLAN = "fcalplan";

	public final static String MDS_FORECASTCALPLAN = "mds_forecastcalplan";

	public final static String CO_OUTLOOKPERIOD = "outlookperiod";

	/**
	 * 变更修改方式
	 */
	public final static String CO_CHANGEMOD = "mod";

	/**
	 * 变更方式
	 */
	public final static String CO_CHANGEWAY = "changeway";

	/**
	 * 数据源类型
	 */
	public final static String CO_SOURCETYPE = "sourcetype";

	public final static String CO_CALPLANID = "calplanid";

	/**
	 * 预测版本
	 */
	public final static String CO_PREDVERSION = "predversion";

	public final static String FORECAST = "forecast";

	public final static String MDS_VRDS = "mds_vrds";

	public final static String MDS_CORL = "mds_corl";

	public final static String CO_LOSEDATE = "losedate";

	public final static String CO_CYTYPE = "cytype";

	public final static String CO_ENABLE = "enable";

	public final static String CO_CALSTATUS = "calstatus";

	public final static String CO_STATUS = "status";

	public final static String MDS_DATA = "mds_data";

	/**
	 * 启用状态
	 */
	public final static String CO_ENABLESTATUS = "enablestatus";

	public final static String CO_FCVRNNUM = "fcvrnnum";

	/**
	 * 单据失效日期
	 */
	public final static String CO_INVALDATE = "invaldate";

	public final static String CO_BILLSTATUS = "billstatus";

	/**
	 * Property path that reaches the number field through the fcvrnnum reference field.
	 */
	public final static String CO_FCVRNNUM_NUMBER = CO_FCVRNNUM + ".number";

	public final static String CO_SRCVRNNUM = "srcvrnnum";

	/**
	 * 月执行日
	 */
	public final static String CO_DAYSOFMON = "daysofmon";

	/**
	 * 周执行日
	 */
	public final static String CO_DAYSOFWEEK = "daysofweek";

	/**
	 * 运行类型
	 */
	public final static String CO_REPEATTYPE = "repeattype";

	/**
	 * 运行时间类型
	 */
	public final static String CO_RUNNINGTYPE = "runningtype";

	/**
	 * 时间
	 */
	public final static String CO_PREDTIME = "predtime";

	/**
	 * 作业ID
	 */
	public final static String CO_JOBID = "jobid";

	public final static String CO_PLANID = "planid";

	public final static String CO_EXE = "tasktype";

	/**
	 * Repeat-type value that isWeek treats as weekly; initPlanInfo treats any other value as
	 * monthly.
	 */
	public final static String RWEEK = "0";

	/**
	 * Serves as both seconds per minute and minutes per hour when getStarttime splits a seconds
	 * count, and as the 60-second delay for an immediate run.
	 */
	public final static int HMS = 60;

	/**
	 * Running-type value for an immediate run; initPlanInfo then marks the task RUNNING instead of
	 * WAIT, and getStarttime ignores the given time.
	 */
	public final static String RTIMD = "0";

	public final static String LOCALIP = "127.0.0.1";

	/**
	 * 单据状态
	 */
	public enum Billstatus {

		/**
		 * These codes are what gets stored in the status field; initPlanInfo and runImediatly both
		 * write PLAN.
		 */
		CLOSE("C"), PLAN("B"), SAVE("A");

		private String code;

		Billstatus(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

	}

	/**
	 * 计算状态
	 */
	public enum CalcStatus {

		/**
		 * Codes stored in the calstatus field: RUNNING for immediate runs, WAIT for timed ones.
		 */
		ERROR("D"), FINISH("C"), RUNNING("B"), STOP("E"), WAIT("A");

		private String code;

		CalcStatus(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * 生成锁单，
	 * 
	 * @param id：实体主键
	 * @return 是否生成成功
	 */
	public static boolean createLock(String ent, String oprKey, String id) {
		// 锁单
		return MutexHelper.require(ent, id, oprKey, true,
				new StringBuilder(
						ResManager.loadKDString("数据被锁定。", "ForecastCalUtil_0", "mmc-mds-common", new Object[0])));
	}

	/**
	 * 
	 * 释放锁定数据，
	 * 
	 * @param ent    ：实体名称
	 * @param oprKey
	 * @param id     ：实体主键
	 */
	public static void releaseLock(String ent, String oprKey, String id) {

		// Pass the same entity, operation key and id that were given to createLock, so the lock it
		// took is the one released.
		MutexHelper.release(ent, oprKey, id);
	}

	/**
	 * 验证长度是否小于1
	 * 
	 * @param obj
	 * @return true：数组为null或长度小于1
	 */
	public static boolean isEmpty(Object[] obj) {
		// A null array and a zero-length array both count as empty.
		if (obj == null || obj.length < 1)
			return true;
		return false;
	}

	/**
	 * 周
	 */
	public static boolean isWeek(Map<String, Object> csetting) {

			// The map value is cast to String, so a non-String value under repeattype throws
			// ClassCastException; only the exact text "0" yields true.
			String week = (String) csetting.get(CO_REPEATTYPE);
			return StringUtils.equals(RWEEK, week) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Same weekly test as above, applied to a repeat-type value the caller has already read.
	 */
	public static boolean isWeek(String rweek) {
		return StringUtils.equals(RWEEK, rweek) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * 比较两个日期的年、月、日字段。
	 * 
	 * @param d1 {@link Date}
	 * @param d2 {@link Date}
	 * @return 返回1：参数<code>d1</code>大于参数<code>d2</code><br/>
	 *         返回-1：参数<code>d1</code>小于参数<code>d2</code><br/>
	 *         返回0：参数<code>d1</code>等于参数<code>d2</code><br/>
	 */
	public static int compare(Date d1, Date d2) {
		// Both calendars use the default time zone and locale, and the fields are compared from
		// most to least significant: year, then month, then day of month.
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		if (bigger(c1, c2, Calendar.YEAR)) {
			return 1;
		} else if (lower(c1, c2, Calendar.YEAR)) {
			return -1;
		} else {
			if (bigger(c1, c2, Calendar.MONTH)) {
				return 1;
			} else if (lower(c1, c2, Calendar.MONTH)) {
				return -1;
			} else {
				if (bigger(c1, c2, Calendar.DATE)) {
					return 1;
				} else if (lower(c1, c2, Calendar.DATE)) {
					return -1;
				}
			}
		}
		// Reached only when year, month and day all match; the time of day is ignored, so two
		// instants hours apart on the same day compare as 0.
		return 0;
	}

	/**
	 * True when the given field of c1 is strictly greater than the same field of c2.
	 */
	private static boolean bigger(Calendar c1, Calendar c2, int field) {
		return c1.get(field) > c2.get(field);
	}

	/**
	 * True when the given field of c1 is strictly smaller than the same field of c2.
	 */
	private static boolean lower(Calendar c1, Calendar c2, int field) {
		return c1.get(field) < c2.get(field);
	}

	/**
	 * <p>
	 * 当 lostdate = null 设置输出loseday = 2099-12-31<br/>
	 * 否则输出 loseday = lostdate + 1
	 * 
	 * @param planInfo
	 * @param lostdate
	 */
	public static void setLostdate(PlanInfo planInfo, Date lostdate) {

		// Starts from the current instant, so in the null branch only year, month and day are
		// replaced and the current time of day is kept.
		Calendar lostCal = Calendar.getInstance();

		if (lostdate == null) {
			lostCal.set(Calendar.YEAR, 2099);
			lostCal.set(Calendar.MONTH, Calendar.DECEMBER);
			lostCal.set(Calendar.DATE, 31);
		} else {
			lostCal.setTime(lostdate);
			// Moves the end time one day past the given date while keeping that date's time of
			// day.
			lostCal.add(Calendar.DATE, 1);
		}

		planInfo.setEndTime(lostCal);
	}

	/**
	 * 根据月，周日，生成多选表达式
	 * 
	 * @param key
	 * @param m
	 * @return
	 */
	public static String createExp(String key, Map<String, Object> m) {
		// The value under key must be a List of Strings; a missing key throws NullPointerException
		// at days.size().
		@SuppressWarnings("unchecked")
		List<String> days = (List<String>) m.get(key);
		String[] array = days.toArray(new String[days.size()]);
		// Joins with commas and no spaces, e.g. a list of "1" and "15" becomes "1,15".
		return String.join(",", array);
	}

	/**
	 * Used both as the task class of every job built here and as the lookup key in getTaskId.
	 */
	public static final String TASK_CLASS_NAME = "kd.mmc.mds.formplugin.basedata.task.ForecastCalRunningTask";

	/**
	 * <li>1、作业定义
	 */
	public static JobInfo initJobInfo(DynamicObject task, int calsType, String uniquekey) {
		// The uniquekey parameter picks the field that forms "JOB-" plus its value, used as both
		// job id and number, so two tasks with the same value produce the same job id.
		String reqId = task.getString(uniquekey);
		Boolean repeat = task.getBoolean(CO_REPEAT);
		String jobNum = "JOB-" + reqId;
		JobInfo jobInfo = new JobInfo();
		Map<String, Object> params = new HashMap<String, Object>();
		DynamicObject calPlan = task.getDynamicObject(CO_FCALPLAN);
		params.put(CO_CALPLANID, calPlan.getPkValue());
		// A null repeat flag is treated as false rather than being stored as null.
		if (repeat != null && repeat) {
			params.put(CO_REPEAT, true);
		} else {
			params.put(CO_REPEAT, false);
		}
		// The calculation type is passed through unchanged under the "tasktype" key.
		params.put(CO_EXE, calsType);

		params.put(CO_SCHEMEID, task.getPkValue());

		jobInfo.setId(jobNum);
		jobInfo.setNumber(jobNum);
		jobInfo.setName(String.format(
				ResManager.loadKDString("预测运算作业：%s", "ForecastCalUtil_1", "mmc-mds-common", new Object[0]), reqId));
		jobInfo.setJobType(JobType.BIZ);
		jobInfo.setRunConcurrently(true);
		// The org, user and language come from the current request, so the job runs under the
		// caller's identity.
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		// Queries the task definition on every call; when none is found the job is built without a
		// task define id.
		String taskId = getTaskId();
		if (taskId != null) {
			jobInfo.setTaskDefineId(taskId);
		}
		jobInfo.setTaskClassname(TASK_CLASS_NAME);
		jobInfo.setAppId("mds");
		jobInfo.setParams(params);

		return jobInfo;
	}

	/**
	 * <li>2、计划
	 */
	public static PlanInfo initPlanInfo(String jobId, DynamicObject task) {
		PlanInfo planInfo = new PlanInfo();
		// The plan number always comes from the number field, while the job id came from whichever
		// field uniquekey named.
		String reqId = task.getString(CO_NUMBER);
		String runningType = task.getString(CO_RUNNINGTYPE);
		Date lostDate = task.getDate(CO_LOSEDATE);
		String planNum = "FORECAST-" + reqId;

		planInfo.setNumber(planNum);

		planInfo.setJobId(jobId);

		/**
		  * 运行结束时间，由 mds_forecastcal.losedate 确定
		  */
		setLostdate(planInfo, lostDate);

		// getInt yields an int that is boxed here and unboxed again by getStarttime, so it is
		// never null.
		Integer predTime = task.getInt(CO_PREDTIME);

		/**
		  * 运行开始时间，由 mds_forecastcal.predtime
		  * 运行时间类型（0：立即运行 1：定时运行） 0<td>无意义</td> 1<td>有意义</td>
		 */
		Calendar starttime = getStarttime(predTime, runningType);

		planInfo.setStartTime(starttime);

		planInfo.setName(String.format(
				ResManager.loadKDString("预测运算计划：%s", "ForecastCalUtil_2", "mmc-mds-common", new Object[0]), reqId));

		// These fields are only set on the in-memory object; nothing in this method saves it.
		task.set(CO_JOBID, jobId);
		String repeattype = task.getString(CO_REPEATTYPE);
		// runningType must be non-null here because equals is called on it.
		if (runningType.equals(RTIMD)) {
			task.set(CO_CALSTATUS, CalcStatus.RUNNING.getCode());
		} else {
			task.set(CO_CALSTATUS, CalcStatus.WAIT.getCode());
		}
		task.set(CO_STATUS, Billstatus.PLAN.getCode());

		// A non-repeating plan runs once; otherwise it repeats every period of 1 week or 1 month
		// on the listed days.
		if (!task.getBoolean(CO_REPEAT)) {
			planInfo.setRepeatMode(RepeatModeEnum.NONE);
		} else {
			if (isWeek(repeattype)) { // 按周
				planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);

				// The stored day list is passed to the plan unchanged as the weekday expression.
				String daysExp = task.getString(CO_DAYSOFWEEK);
				planInfo.setWeekdaysExp(daysExp);
				planInfo.setPeriod(1);
			} else { // 按月
				planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
				// The stored day list is passed to the plan unchanged as the day-of-month
				// expression.
				String daysExp = task.getString(CO_DAYSOFMON);
				planInfo.setDaysExp(daysExp);
				planInfo.setPeriod(1);
			}
		}
		return planInfo;
	}

	/**
	 * 单据提交，运行时，立即运行
	 * 
	 * @param dynamicObject
	 * @param view
	 */
	public static void runImediatly(DynamicObject dynamicObject, IFormView view, Object schemeid, int calctype) {

		// With no object, nothing is dispatched and the view is left untouched.
		if (dynamicObject == null) {
			return;
		}
		String billNo = dynamicObject.getString(CO_BILLNO);

		JobInfo jobInfo = new JobInfo();
		// The job id is the bill number itself, with no "JOB-" prefix, and REALTIME type means no
		// plan is attached.
		jobInfo.setId(billNo);
		jobInfo.setName(
				ResManager.loadKDString("预测运算作业", "ForecastCalUtil_3", "mmc-mds-common", new Object[0]));

		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunConcurrently(true);
		String taskId = getTaskId();
		if (taskId != null) {
			jobInfo.setTaskDefineId(taskId);
		}
		jobInfo.setTaskClassname(TASK_CLASS_NAME);

		// The scheme update is skipped when schemeid is null or no record is found, but the job is
		// still dispatched afterwards.
		if (schemeid != null) {
			// 更新预测计算方案状态为：运行
			DynamicObject schemebill = BusinessDataServiceHelper.loadSingle(schemeid, MDS_FORECASTCAL);
			if (schemebill != null) {
				schemebill.set(CO_STATUS, Billstatus.PLAN.getCode());
				schemebill.set(CO_CALSTATUS, CalcStatus.RUNNING.getCode());
				SaveServiceHelper.save(new DynamicObject[] { schemebill });
			}
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(CO_REPEAT, false);
		// Here the plan id is the passed object's own key, whereas initJobInfo reads the key of
		// the task's fcalplan reference.
		params.put(CO_CALPLANID, dynamicObject.getPkValue());
		params.put(CO_SCHEMEID, schemeid);
		params.put(CO_EXE, calctype);

		jobInfo.setParams(params);
		JobClient.dispatch(jobInfo);

		// A null view is allowed, so callers without a form can dispatch; the save button is
		// disabled only when a view is present.
		if (view != null) {
			// 禁用保存按钮
			view.setEnable(false, BTNSAVE);

			view.showMessage(
					ResManager.loadKDString("计算任务分发成功，请到列表界面查看。", "ForecastCalUtil_4", "mmc-mds-common", new Object[0]));
		}
	}

	/**
	 * 根据{@link #TASK_CLASS_NAME} 获取ID。
	 * 
	 * @return taskdefineid
	 */
	public static String getTaskId() {
		// Selects the task definition whose classname equals TASK_CLASS_NAME and returns its
		// primary key as text, or null when none exists.
		QFilter filter = new QFilter("classname", "=", TASK_CLASS_NAME);
		DynamicObject taskDefine = BusinessDataServiceHelper.loadSingle(SCH_TASKDEFINE,
				CO_TASK_DEFINE, new QFilter[] { filter });
		if (taskDefine == null) {
			return null;
		} else {
			return String.valueOf(taskDefine.getPkValue());
		}
	}

	/**
	 * pred is a time of day in seconds after midnight; for an immediate run it is ignored and the
	 * start is 60 seconds from now.
	 */
	public static Calendar getStarttime(int pred, String runningType) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		if (StringUtils.equals(RTIMD, runningType)) {
			cal.add(Calendar.SECOND, HMS);
			return cal;
		}

		// Example: pred 30600 gives 30600/60 = 510 minutes, so hour 510/60 = 8, minute 510%60 = 30
		// and second 0, which is 08:30:00.
		int hour = ((pred / HMS) / HMS);
		int minute = (pred / HMS) % HMS;
		int second = pred % HMS;
		// If that time today is not later than now, the start moves to the same time tomorrow;
		// milliseconds keep their current value in both branches.
		if (beforeNow(hour, minute, second)) {
			cal.add(Calendar.DATE, 1);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);
		}
		return cal;
	}

	/**
	 * 
	 * @param hour
	 * @param minute
	 * @param second
	 * @return true：当前时间之前
	 */
	public static boolean beforeNow(int hour, int minute, int second) {

		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		Calendar predCal = Calendar.getInstance();
		// predCal takes today's date from now and the given clock time, keeping its own
		// milliseconds.
		predCal.set(Calendar.YEAR, now.get(Calendar.YEAR));
		predCal.set(Calendar.MONTH, now.get(Calendar.MONTH));
		predCal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
		predCal.set(Calendar.HOUR_OF_DAY, hour);
		predCal.set(Calendar.MINUTE, minute);
		predCal.set(Calendar.SECOND, second);

		// A time equal to now counts as before now, so getStarttime schedules it for tomorrow.
		if (predCal.compareTo(now) > 0) {
			return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
	}

	/**
	 * Copies the scheduling fields of a scheme into a map; the hidden argument is passed through
	 * under "hidden" and the record key goes under "id".
	 */
	public static Map<String, Object> getSetParamsByScheme(DynamicObject scheme, String hidden) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("hidden", hidden);

		/**
		 * 获取预测计算方案
		 */
		params.put("id", scheme.getPkValue());
		params.put(CO_DAYSOFWEEK, scheme.get(CO_DAYSOFWEEK));
		params.put(CO_DAYSOFMON, scheme.get(CO_DAYSOFMON));
		params.put(CO_RUNNINGTYPE, scheme.get(CO_RUNNINGTYPE));
		params.put(CO_REPEATTYPE, scheme.get(CO_REPEATTYPE));
		params.put(CO_REPEAT, scheme.get(CO_REPEAT));
		// A missing predtime becomes -1 instead of null.
		params.put(CO_PREDTIME, scheme.get(CO_PREDTIME) == null ? -1 :
				scheme.get(CO_PREDTIME));
		params.put(CO_LOSEDATE, scheme.get(CO_LOSEDATE));

		params.put(CO_STATUS, scheme.get(CO_STATUS));

		return params;
	}

	/**
	 * 复选弹框，单据更新，取消运算界面
	 * 
	 * @param view
	 * @param ops
	 * @param bill
	 */
	public static void showStopTip(IFormView view, List<Map<String, String>> ops, DynamicObject[] bill) {
		// The counts treat each map in ops as one failed bill, so successes equal bill.length
		// minus ops.size().
		if (bill.length == 1) {
			// With one bill, an empty ops list means it stopped. Otherwise only the first map is
			// shown, one notification per entry.
			if (ops.isEmpty()) {
				view.showSuccessNotification(
						ResManager.loadKDString("终止成功。", "ForecastCalUtil_5", "mmc-mds-common", new Object[0]));
			} else {
				for (Entry<String, String> en : ops.get(0).entrySet()) {
					StringBuilder title = new StringBuilder();
					title.append(en.getKey()).append("：").append(en.getValue());
					view.showTipNotification(title.toString());
				}
			}
		} else {

			// Example: 5 bills with 2 maps in ops give a title reading total 5, stopped 3, failed
			// 2.
			StringBuilder title = new StringBuilder();
			title.append(ResManager.loadKDString("共", "ForecastCalUtil_6", "mmc-mds-common", new Object[0]));
			title.append(bill.length);
			title.append(
					ResManager.loadKDString("张单据，终止成功", "ForecastCalUtil_7", "mmc-mds-common", new Object[0]));
			title.append(bill.length - ops.size());
			title.append(ResManager.loadKDString("张，失败", "ForecastCalUtil_8", "mmc-mds-common", new Object[0]));
			title.append(ops.size());
			title.append(ResManager.loadKDString("张。", "ForecastCalUtil_9", "mmc-mds-common", new Object[0]));

			StringBuilder msg = new StringBuilder(500);
			// Every entry of every map becomes one "key：value" line in the message body.
			for (Map<String, String> m : ops) {
				for (Entry<String, String> e : m.entrySet()) {
					msg.append(e.getKey());
					msg.append('：');
					msg.append(e.getValue());
					msg.append('\n');
				}
			}

			view.showMessage(title.toString(), msg.toString(), MessageTypes.Default);
		}
	}

	/**
	 * 复选弹框，单据计算，计算界面
	 * 
	 * @param view
	 * @param ops
	 * @param size      单据数量
	 */
	public static void showCalcErr(IFormView view, Map<String, String> ops, int size) {
		// Each map entry counts as one failed bill; entries with the same key collapse in a map,
		// so such failures count once.
		if (size == 1) {
			if (ops.isEmpty()) {
				view.showSuccessNotification(
						ResManager.loadKDString(
								"运算任务分发成功，请到列表界面查看。",
								"ForecastCalUtil_10", "mmc-mds-common",
								new Object[0]));
			} else {
				for (Entry<String, String> en : ops.entrySet()) {
					// Each failure gets its own tip notification, ending with a full stop.
					view.showTipNotification(en.getKey() + "：" + en.getValue() + "。");
				}
			}
		} else {

			// Example: size 4 with 1 entry in ops gives a title reading total 4, succeeded 3,
			// failed 1.
			StringBuilder title = new StringBuilder();
			title.append(ResManager.loadKDString("共", "ForecastCalUtil_6", "mmc-mds-common", new Object[0]));
			title.append(size);
			title.append(
					ResManager.loadKDString("张单据，成功", "ForecastCalUtil_11", "mmc-mds-common", new Object[0]));
			title.append(size - ops.size());
			title.append(ResManager.loadKDString("张，失败", "ForecastCalUtil_8", "mmc-mds-common", new Object[0]));
			title.append(ops.size());
			title.append(ResManager.loadKDString("张。", "ForecastCalUtil_9", "mmc-mds-common", new Object[0]));

			StringBuilder msg = new StringBuilder(500);
			for (Entry<String, String> m : ops.entrySet()) {
				msg.append(m.getKey());
				msg.append('：');
				msg.append(m.getValue());
				msg.append('\n');
			}

			view.showMessage(title.toString(), msg.toString(), MessageTypes.Default);
		}

	}
}
