/*
 * Manages set-off (冲减) execution logs and the helper steps a set-off run depends on. A run starts
 * with CreateSetoffLog or CreateSetoffLogAddShow, which saves an mds_setofflog bill in exec state
 * "B" with one entry per set-off tool. getTaskIsWork and getExecStat read that state back, and
 * stoptask or UpdateSetJobAndPlan end the run by setting "C" and clearing the job and plan ids on
 * the linked settings. Other helpers compute dates and week or month boundaries, and resolve
 * material ID sets from manufacturing strategies, snapshot caches and field-mapping configuration.
 * Results go into t_mds_fnreport in parameterised batches, and backupSetoffData first copies
 * existing rows to t_mds_fnreportbk.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.botp.BusinessFlowDataService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

public class SetOffCommonUtil {

    /**
     * Entity key of the execution log bill; CreateSetoffLog also passes it to the code rule
     * service when numbering a new log.
     */
    public static final String MDS_SETOFFLOG = "mds_setofflog";
    public static final int WeekFirst = 2;
    public static final int MonthFirst = 5;
    private static final Log logger = LogFactory.getLog(SetOffCommonUtil.class);

    /**
     * Builds, numbers and saves one log bill; the tool ids become entry rows in list order, so an
     * empty list still saves a log with no entries.
     */
    public static DynamicObject CreateSetoffLog(List<Long> settoolid) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(MDS_SETOFFLOG);

        // 获取编码
        String unRepeatNumber = SetOffCommonUtil.getUnRepeatNumber(bill, MDS_SETOFFLOG);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("setofftoolentry");
        DynamicObjectType sType = entrys.getDynamicObjectType();
        // The generated number is used as the display name as well, so the two fields always match
        // on a new log.
        bill.set("number",unRepeatNumber);
        bill.set("name",unRepeatNumber);
        bill.set("createorg",RequestContext.get().getOrgId());
        bill.set("org",RequestContext.get().getOrgId());
        bill.set("ctrlstrategy","5");
        // Exec state "B" is the value getTaskIsWork treats as running; stoptask later moves it to
        // "C".
        bill.set("execstat","B");
        bill.set("creator", UserServiceHelper.getCurrentUserId());
        bill.set("createtime",new Date());
        bill.set("modifier",UserServiceHelper.getCurrentUserId());
        bill.set("modifytime",new Date());
        bill.set("status","C");
        bill.set("enable","1");

        // 录入需要运行的取数工具
        int i =0;

        // The entry seq starts at 1 and follows list order, e.g. tool ids [7, 3] become rows seq 1
        // → 7 and seq 2 → 3; duplicate ids give duplicate rows.
        for (Long toolid : settoolid) {
            i++;
            DynamicObject entry = new DynamicObject(sType);
            entry.set("setoffid",toolid);
            entry.set("seq",i);
            entrys.add(entry);
        }

        // The saved objects are returned, so the caller receives the persisted bill with its
        // primary key filled, not the unsaved local instance.
        Object[] res = SaveServiceHelper.save(new DynamicObject[]{bill});
        // The base-data cache for this entity is cleared so later loads see the new log at once.
        BaseDataServiceHelper.clearCache(bill);

        //返回实体
        if (res.length > 0) {
            // Only the first saved object is returned, because exactly one bill was passed to
            // save.
            return (DynamicObject) res[0];
        }
        return null;
    }

    /**
     * 诞生执行日志记录，并且打开执行日志。
     *
     * @param view
     * @param settoolid
     * @return
     */
    public static DynamicObject CreateSetoffLogAddShow(IFormView view, List<Long> settoolid) {
        // 生成执行日志
        DynamicObject obj = CreateSetoffLog(settoolid);
        // The form opens only when a log was saved and a view exists; with a null view the log is
        // still created and returned. The isexec custom parameter set next is read by the log form
        // itself.
        if (obj != null && view != null) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(MDS_SETOFFLOG);
            showParameter.setPkId(obj.getPkValue());
            showParameter.setCustomParam("isexec", "true");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            view.showForm(showParameter);
        }
        return obj;
    }

    /**
     * Gets the next code-rule number for the current org and, if a bill with that number already
     * exists, bumps it once through getNewNumber. synchronized only serialises callers inside this
     * JVM, and the new number is not checked against the table a second time.
     */
    public synchronized static String getUnRepeatNumber(DynamicObject obj, String obj_tag) {
        String snumber = CodeRuleServiceHelper.getNumber(obj_tag, obj, String.valueOf(RequestContext.get().getOrgId()));
        QFilter qsfilter = new QFilter("number", "=", snumber);
        DynamicObjectCollection qobj = QueryServiceHelper.query(obj_tag, "id", new QFilter[]{qsfilter});
        // If getNewNumber fails, for example on a suffix that is not numeric or a number shorter
        // than three characters, the exception is only logged and the original, already-used
        // number is returned.
        if (!qobj.isEmpty()) {
            try {
                snumber = getNewNumber(snumber);
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
        return snumber;
    }

    /**
     * Treats the last three characters as a counter and adds one, e.g. "ABC007" becomes "ABC008".
     * "ABC999" becomes "ABC1000", because leftPad only pads and never truncates. A number shorter
     * than three characters or with a non-digit tail throws.
     */
    public static String getNewNumber(String snumber) {
        String last = snumber.substring(snumber.length() - 3, snumber.length());
        String first = snumber.substring(0, snumber.length() - 3);
        int i = Integer.parseInt(last) + 1;
        last = StringUtils.leftPad(String.valueOf(i), 3, "0");
        return first + last;
    }

    /**
     * Returns the current local time as a 14-digit string in yyyyMMddHHmmss form. A new formatter
     * is built on each call because SimpleDateFormat is not thread-safe.
     */
    public static String getDateString() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return simpleDateFormat.format(date);
    }

    /**
     * 获取任务状态
     *
     * @param taskid
     * @return
     */
    public static TaskInfo getTaskStat(String taskid) {
        return JobClient.queryTask(taskid);
    }

    /**
     * Marks the log finished ("C") before releasing the job and plan ids of its settings. Any
     * failure, such as a missing log id, is logged as a warning and not rethrown.
     */
    public static void stoptask(Long setoffLogid) {
        try {
            DynamicObject setofflog = BusinessDataServiceHelper.loadSingle(setoffLogid, "mds_setofflog");
            setofflog.set("execstat", "C");
            SaveServiceHelper.update(setofflog);
            UpdateSetJobAndPlan(setofflog);
        }catch(Exception e){
            logger.warn(e);
        }
    }

    /**
     * Loads the log by id and delegates; load or update failures are only logged.
     */
    public static void UpdateSetJobAndPlanById(Long setoffLogid){
        try {
            DynamicObject setoffLog = BusinessDataServiceHelper.loadSingle(setoffLogid, "mds_setofflog");
            UpdateSetJobAndPlan(setoffLog);
        }catch(Exception e){
            logger.warn(e);
        }
    }

    /**
     * Walks log entry → set-off tool → tool entry → mds_setoffsetting, and blanks jobid and planid
     * on each setting so it can be scheduled again. Each setting is saved on its own. An exception
     * stops the remaining settings and is only logged, so earlier ones stay cleared.
     */
    public static void UpdateSetJobAndPlan(DynamicObject setoffLog)
    {
        // 获取明细数据
        DynamicObjectCollection logentrys = setoffLog.getDynamicObjectCollection("setofftoolentry");
        if(logentrys == null){
            return;
        }

        try {
            for (DynamicObject item : logentrys) {
                DynamicObject dobj = item.getDynamicObject("setoffid");
                // Entries whose tool reference is empty are skipped instead of failing the whole
                // walk.
                if(dobj == null)
                {
                    continue;
                }
                DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(dobj.getLong("id"), "mds_setofftool");

                // 获取冲减工具的明细
                DynamicObjectCollection setoffset = setofftool.getDynamicObjectCollection("entryentity");
                // The tool is loaded in full because the query-level DynamicObject in the log
                // entry does not carry the tool's entryentity rows.
                for (DynamicObject setItem : setoffset) {
                    DynamicObject setitem = BusinessDataServiceHelper.loadSingle(setItem.getDynamicObject("setid").getPkValue(), "mds_setoffsetting");
                    setitem.set("jobid", "");
                    setitem.set("planid","");
                    SaveServiceHelper.save(new DynamicObject[]{setitem});
                }
            }
        }catch(Exception e){
            logger.warn(e);
        }
    }

    /**
     * 获取任务执行状态。
     * @param setoffLogId 日志ID
     * @return
     */
    public static String getExecStat(Long setoffLogId) {
        // Reads the column straight from the table instead of through the ORM; an unknown log id
        // yields "" rather than null.
        return DB.query(DBRoute.of("scm"), "select fexecstat from t_mds_setofflog where fid=?", new Object[]{setoffLogId}, rs -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return "";
        });
    }

    /**
     * 清除指定日期的时间部分。
     *
     * @param curdate 需要处理的日期
     * @return
     */
    public static Date formatDate(Date curdate) {
        // Midnight is taken in the JVM default time zone, e.g. 15:42:10.500 on any day becomes
        // 00:00:00.000 of that same day.
        Calendar instance = Calendar.getInstance();
        instance.setTime(curdate);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTime();
    }

    /**
     * Expects yyyy-MM-dd text; a parse failure or null input is logged and null is returned, so
     * callers must handle null.
     */
    public static Date stringToDate(String firstDay) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse(firstDay);
        } catch (Exception e) {
            logger.warn(e);
        }
        return date;
    }

    /**
     * 获取当前的日期的参数
     *
     * @param x          1表示周日、2表示周一
     * @param addone     true 表示需要减 1 天
     * @return
     */
    public static Date getThisWeekXday(boolean addone, int x) {
        // Works from the current date and keeps the current time of day; only the day changes.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int dayWeek = cal.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
        // DAY_OF_WEEK counts Sunday as 1, so Sunday is first moved back to Saturday to make it the
        // last day of a Monday-based week.
        if (1 == dayWeek) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        cal.setFirstDayOfWeek(Calendar.MONDAY);// 设置一个星期的第一天，按中国的习惯一个星期的第一天是星期一
        int day = cal.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天

        // day is now 2..7 (Mon..Sat). Example: today Wednesday (4), x = 2 gives offset -2, i.e.
        // this Monday. For today Sunday the shift gives Saturday (7) and an offset of -5, the same
        // Monday. When the weekday is before x, 7 more days are subtracted, so the result is never
        // later than the adjusted date.
        if (day < x) {
            day = x - day - 7;
        } else {
            day = x - day;
        }

        // addone subtracts a further day, e.g. Monday becomes the Sunday before it.
        if (addone) {
            cal.add(Calendar.DAY_OF_MONTH, day - 1);
        } else {
            cal.add(Calendar.DAY_OF_MONTH, day);
        }

        return cal.getTime();
    }

    /**
     * 日期加减指定天数，并将时间重设为0
     *
     * @param cdate
     * @param x
     * @return
     */
    public static Date cutDate(Date cdate, int x) {
        // x may be negative: -1 gives the previous day at midnight, 0 gives the same day at
        // midnight. The time is cleared after the shift, so the result is the target day's
        // midnight.
        Calendar c = Calendar.getInstance();
        c.setTime(cdate);
        c.add(Calendar.DATE, x);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 获取指定日期之后第 muit-1 周的同一天日期
     *
     * @param mondaydate
     * @param muit
     * @return
     */
    public static Date getNextWeekXday(Date mondaydate, Integer muit) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mondaydate);

        // muit of 1 or less leaves the date unchanged; muit = 3 adds 14 days. Only the time is
        // cleared, so the weekday of mondaydate is kept.
        if (muit > 1) {
            cal.add(Calendar.DATE, 7 * (muit - 1));
        }

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 获取指定日期所在周的日期。
     *
     * @param fdate 指定日期
     * @param x     每周几
     * @return
     */

    public static Date getDateWeekMonday(Date fdate, int x) {
        // Same weekday arithmetic as getThisWeekXday, but applied to fdate and with the time reset
        // to midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(fdate);
        int dayWeek = cal.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
        // Sunday (1) is moved back to Saturday so it belongs to the Monday-started week that ends
        // on it.
        if (1 == dayWeek) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        cal.setFirstDayOfWeek(Calendar.MONDAY);// 设置一个星期的第一天，按中国的习惯一个星期的第一天是星期一
        int day = cal.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天

        // Example: fdate on a Friday (6) with x = 2 gives offset -4, the Monday of that week; with
        // x = 7 (Saturday) the offset is -6 - 7 + 6, so the Saturday of the previous week is
        // returned.
        if (day < x) {
            day = x - day - 7;
        } else {
            day = x - day;
        }
        cal.add(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Finds the first day of gdate's month whose Calendar DAY_OF_WEEK equals calenderdayemu,
     * optionally one day earlier, at midnight. calenderdayemu must be 1..7, since the loop below
     * only ends on a match.
     */
    public static Date getMonthFirstXday(Date gdate, boolean cutone, int calenderdayemu) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(gdate);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        cal.set(Calendar.YEAR, year);//设置年份
        cal.set(Calendar.MONTH, month - 1);//设置月份
        int day = 1;
        cal.set(Calendar.DATE, day);
        // Scans from the 1st. Example: the month starts on a Wednesday (4) and calenderdayemu = 2,
        // so the loop steps through Thu, Fri, Sat and Sun and stops on the 6th.
        while (cal.get(Calendar.DAY_OF_WEEK) != calenderdayemu) {
            day++;
            cal.set(Calendar.DATE, day);
        }

        // Going back one day can leave the month, e.g. when the 1st itself matches the result is
        // the last day of the previous month.
        if (cutone) {
            cal.add(Calendar.DATE, -1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Compares only year, month and day in the JVM default time zone, so two instants on the same
     * local day but hours apart are equal.
     */
    public static boolean isSameDate(Date date1, Date date2) {

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        boolean isSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean isSameMonth = isSameYear && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean isSameDate = isSameMonth && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return isSameDate;
    }

    /**
     * 判断指定日期是否在区间内
     *
     * @param sdate
     * @param edate
     * @param curdate
     * @return
     */
    public static boolean isInAreaDate(Date sdate, Date edate, Date curdate) {
        // Both ends are inclusive, e.g. curdate equal to sdate or to edate returns true.
        if (sdate.getTime() <= curdate.getTime() && edate.getTime() >= curdate.getTime()) {
            return true;
        }
        return false;
    }

    /**
     * 计算两个日期间隔的秒数
     *
     * @param startDate
     * @param enddate
     * @return
     */
    public static BigDecimal calLastedTime(Date startDate, Date enddate) {
        // Millisecond difference divided by 1000 in double arithmetic, e.g. 1500 ms → 1.5. The
        // result is negative when enddate is before startDate.
        double endMillis = enddate.getTime();
        double startMillis = startDate.getTime();
        double millisPerSecond = 1000;
        return BigDecimal.valueOf((endMillis - startMillis) / millisPerSecond);
    }

    // 批量写入函数
    public static void BatchInsertTable(String tablename, List<String> fieldList, List<Object[]> paramsList, String routeNo) {

        // Builds one parameterised INSERT and runs it once per params array, so each array must
        // hold fieldList.size() values in fieldList order.
        StringBuilder sb = new StringBuilder();
        // Empty fields, empty rows or an empty table name make this a silent no-op rather than an
        // error.
        if (fieldList.isEmpty() || paramsList.isEmpty() || "".equals(tablename)) {
            return;
        }

        // Only names containing "t_" in any case are accepted; any other name returns without
        // inserting.
        if (tablename.toLowerCase().indexOf("t_") < 0) {
            return;
        }

        // An empty route falls back to "scm"; a null route is passed through as-is.
        if ("".equals(routeNo)) {
            routeNo = "scm";
        }
        List<String> lstW = new ArrayList<>(41);

        // One "?" per column, e.g. three fields produce "values(?,?,?)".
        for (int i = 0; i < fieldList.size(); i++) {
            lstW.add("?");
        }

        sb.append("insert into ");
        sb.append(tablename);
        sb.append(" (");
        sb.append(String.join(",", fieldList));
        sb.append(") values(");
        sb.append(String.join(",", lstW));
        sb.append(") ");
        DB.executeBatch(DBRoute.of(routeNo), sb.toString(), paramsList);
    }

    /**
     * 备份数据，返回原有数据的条数。
     * @param setoffsetid 冲减定义ID
     * @param logid 冲减日志ID
     */

    public static Long backupSetoffData(Long setoffsetid, Long logid) {

        // The count is taken before the copy, so the returned value is the number of
        // t_mds_fnreport rows for this setting when the backup started.
        Long res = DB.query(DBRoute.of("scm"), "select count(*) from t_mds_fnreport where fsetid=?", new Object[]{setoffsetid}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });

        // The INSERT column list and the SELECT list are matched by position, so they must stay in
        // the same order when a column is added.
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("Insert into  t_mds_fnreportbk(");
        sBuilder.append("fid");
        sBuilder.append(",fbillno");
        sBuilder.append(",fbillstatus");
        sBuilder.append(",fcreatorid");
        sBuilder.append(",fcreatetime");
        sBuilder.append(",forgid");
        sBuilder.append(",fsno");
        sBuilder.append(",fbillid");
        sBuilder.append(",fbillentryid");
        sBuilder.append(",fmaterialid");
        sBuilder.append(",fokdate");
        sBuilder.append(",ffinishdate");
        sBuilder.append(",ffordate");
        sBuilder.append(",fsetoffdate");
        sBuilder.append(",fqty");
        sBuilder.append(",fsetoffqty");
        sBuilder.append(",fsetoffverid");
        sBuilder.append(",funitid");
        sBuilder.append(",frowno");
        sBuilder.append(",fforecastqty");
        sBuilder.append(",fremainqty");
        sBuilder.append(",fepddate");
        sBuilder.append(",fsaleorg");
        sBuilder.append(",frpddate");
        sBuilder.append(",foutstockqty");
        sBuilder.append(",forderremainqty");
        sBuilder.append(",fbilltype");
        sBuilder.append(",fsendgoodsdate");
        sBuilder.append(",ftoolid");
        sBuilder.append(",fsetid");
        sBuilder.append(",forderstatus");
        sBuilder.append(",fplanid");
        sBuilder.append(",fplanentryid");
        sBuilder.append(",fkqdate");
        sBuilder.append(",fexecqty");
        sBuilder.append(",fmanufactureid");
        sBuilder.append(",fsrcmaterialid");
        sBuilder.append(",fhwremainqty");
        sBuilder.append(",fsalremainqty");
        sBuilder.append(",fisqtysetoff");
        sBuilder.append(",fmodifytime");
        sBuilder.append(",ftrackid");
        sBuilder.append(",fconfigid");
        sBuilder.append(",fsetofflogid");
        sBuilder.append(")");

        sBuilder.append("select ");
        sBuilder.append("fid");
        sBuilder.append(",fbillno");
        sBuilder.append(",fbillstatus");
        sBuilder.append(",fcreatorid");
        sBuilder.append(",fcreatetime");
        sBuilder.append(",forgid");
        sBuilder.append(",fsno");
        sBuilder.append(",fbillid");
        sBuilder.append(",fbillentryid");
        sBuilder.append(",fmaterialid");
        sBuilder.append(",fokdate");
        sBuilder.append(",ffinishdate");
        sBuilder.append(",ffordate");
        sBuilder.append(",fsetoffdate");
        sBuilder.append(",fqty");
        sBuilder.append(",fsetoffqty");
        sBuilder.append(",fsetoffverid");
        sBuilder.append(",funitid");
        sBuilder.append(",frowno");
        sBuilder.append(",fforecastqty");
        sBuilder.append(",fremainqty");
        sBuilder.append(",fepddate");
        sBuilder.append(",fsaleorg");
        sBuilder.append(",frpddate");
        sBuilder.append(",foutstockqty");
        sBuilder.append(",forderremainqty");
        sBuilder.append(",fbilltype");
        sBuilder.append(",fsendgoodsdate");
        sBuilder.append(",ftoolid");
        sBuilder.append(",fsetid");
        sBuilder.append(",forderstatus");
        sBuilder.append(",fplanid");
        sBuilder.append(",fplanentryid");
        sBuilder.append(",fkqdate");
        sBuilder.append(",fexecqty");
        sBuilder.append(",fmanufactureid");
        sBuilder.append(",fsrcmaterialid");
        sBuilder.append(",fhwremainqty");
        sBuilder.append(",fsalremainqty");
        sBuilder.append(",fisqtysetoff");
        // The source fcreatetime fills the backup's fmodifytime column, so backed-up rows carry
        // their creation time there.
        sBuilder.append(",fcreatetime");
        sBuilder.append(",ftrackid");
        sBuilder.append(",fconfigid");
        // The placeholder fills fsetofflogid with the log id, tagging every backed-up row with the
        // run that made the backup.
        sBuilder.append(",?");
        sBuilder.append(" from t_mds_fnreport where fsetid=?;");

        // Parameter order follows the placeholders: the log id for the select-list "?" first, then
        // the setting id for the WHERE clause.
        DB.execute(DBRoute.of("scm"), sBuilder.toString(), new Object[]{logid, setoffsetid});
        return res;
    }

    /**
     * 保存冲减结果。
     *
     * @param lstitem 结果列表
     */
    public static void SaveFNREPORT(List<FNSetOffList> lstitem) {
        // Creator and org come from the current request context and are the same for every row of
        // the batch.
        Long uid = Long.valueOf(RequestContext.get().getUserId());
        Long oid = RequestContext.get().getOrgId();
        // Column order here fixes the meaning of each param index below: 42 columns, indexes
        // 0..41.
        List<String> fieldlst = new ArrayList<>(41);
        fieldlst.add("fid");
        fieldlst.add("fbillno");
        fieldlst.add("fbillstatus");
        fieldlst.add("fcreatorid");
        fieldlst.add("fcreatetime");
        fieldlst.add("forgid");
        fieldlst.add("fsno");
        fieldlst.add("fbillid");
        fieldlst.add("fbillentryid");
        fieldlst.add("fmaterialid");
        fieldlst.add("fokdate");
        fieldlst.add("ffinishdate");
        fieldlst.add("ffordate");
        fieldlst.add("fsetoffdate");
        fieldlst.add("fqty");
        fieldlst.add("fsetoffqty");
        fieldlst.add("fsetoffverid");
        fieldlst.add("funitid");
        fieldlst.add("frowno");
        fieldlst.add("fforecastqty");
        fieldlst.add("fremainqty");
        fieldlst.add("fepddate");
        fieldlst.add("fsaleorg");
        fieldlst.add("frpddate");
        fieldlst.add("foutstockqty");
        fieldlst.add("forderremainqty");
        fieldlst.add("fbilltype");
        fieldlst.add("fsendgoodsdate");
        fieldlst.add("ftoolid");
        fieldlst.add("fsetid");
        fieldlst.add("forderstatus");
        fieldlst.add("fplanid");
        fieldlst.add("fplanentryid");
        fieldlst.add("fkqdate");
        fieldlst.add("fexecqty");
        fieldlst.add("fmanufactureid");
        fieldlst.add("fsrcmaterialid");
        fieldlst.add("fhwremainqty");
        fieldlst.add("fsalremainqty");
        fieldlst.add("fisqtysetoff");
        fieldlst.add("ftrackid");
        fieldlst.add("fconfigid");

        ORM orm = ORM.create();
        List<Object[]> addParamsList = new ArrayList<>(10001);
        // All primary keys are reserved in one call sized to the whole list, and the counter i
        // walks them in list order.
        long[] genLongIds = orm.genLongIds("mds_fnreport", lstitem.size());
        int i = 0;
        for (FNSetOffList soff : lstitem) {
            Object[] param = new Object[fieldlst.size()];
            param[0] = genLongIds[i];
            i++;
            // The order number is written to both fbillno and fsno.
            param[1] = soff.getForderno();
            param[2] = "C";
            param[3] = uid;
            param[4] = soff.getFcreatetime();
            param[5] = oid;
            param[6] = soff.getForderno();
            param[7] = soff.getForderid();
            param[8] = soff.getForderentryid();
            param[9] = soff.getFmaterialid();
            param[10] = soff.getFokdate();
            param[11] = soff.getFfinishdate();
            param[12] = soff.getFfordate();
            param[13] = soff.getFsetoffdate();
            param[14] = soff.getFqty();
            param[15] = soff.getFsetoffqty();
            param[16] = soff.getFsetoffverid();
            param[17] = soff.getFunitid();
            param[18] = soff.getFrowno();
            param[19] = soff.getFforecastqty();
            param[20] = soff.getFremainqty();
            param[21] = soff.getFepddate();
            param[22] = soff.getFsaleorg();

            param[23] = soff.getFrpddate();
            param[24] = soff.getFoutstockqty();
            // forderremainqty is derived as fqty - foutstockqty, e.g. 100 ordered and 30 shipped
            // gives 70; both values must be non-null here.
            param[25] = soff.getFqty().subtract(soff.getFoutstockqty());

            param[26] = soff.getFbilltype();
            param[27] = soff.getFsendgoodsdate();
            param[28] = soff.getFtoolid();
            param[29] = soff.getFsetid();
            param[30] = soff.getForderstatus();
            param[31] = soff.getFplanid();
            param[32] = soff.getFplanentryid();
            param[33] = soff.getFkqdate();
            param[34] = soff.getFexecqty();
            param[35] = soff.getFmanufactureid();
            param[36] = soff.getFsrcmaterialid();
            param[37] = soff.getFhwremainqty();
            param[38] = soff.getFsalremainqty();
            param[39] = soff.getFisqtysetoff();
            param[40] = soff.getFtrackid();
            param[41] = soff.getFconfigid();
            addParamsList.add(param);
            // Flushes once the buffer passes 10000 rows, so each full batch holds 10001 rows; a
            // new buffer is started instead of clearing the old one.
            if (addParamsList.size() > 10000) {
                SetOffCommonUtil.BatchInsertTable("t_mds_fnreport", fieldlst, addParamsList,"SCM");
                addParamsList = new ArrayList<>();
            }
        }
        // Writes the final partial batch; an empty input list writes nothing.
        if (!addParamsList.isEmpty()) {
            SetOffCommonUtil.BatchInsertTable("t_mds_fnreport", fieldlst, addParamsList,"SCM");
        }
    }


    /**
     * 获取需方制造策略物料列表ID列表
     *
     * @param setoffset
     * @param erpDateid
     * @return Map<Long, Set<Long>> key 设置明细行ID
     *
     */
    public static Map<Long, Set<Long>> getPolicymatidlst(DynamicObject setoffset, Long erpDateid) {

        // Result maps each setting entry row id, both demand (entryentitys) and supply
        // (entryentityg), to the master material ids whose inventory info uses one of that row's
        // strategies and is audited ("C") and enabled. Both loops fill the same map.
        Map<Long, Set<Long>> res = new HashMap<>();
        List<Long> polids = new ArrayList<>();
        // 求解需方物料列表 产品线上物料，直接配置物料
        try {
            // 获取制造策略列表
            DynamicObjectCollection sentrys = setoffset.getDynamicObjectCollection("entryentitys");
            for (DynamicObject sitem : sentrys) {
                Set<Long> idSet = new HashSet<>();
                polids = new ArrayList<>();
                // manustrategy is a multi-select base-data field; each element holds the selected
                // strategy id under fbasedataid_id.
                DynamicObjectCollection zzobjs = sitem.getDynamicObjectCollection("manustrategy");
                // Rows with no strategy selected get no key in the result, so callers see null for
                // them, not an empty set.
                if (zzobjs.isEmpty()) {
                    continue;
                }

                for (DynamicObject item : zzobjs) {
                    polids.add((Long) item.get("fbasedataid_id"));
                }

                if (!polids.isEmpty()) {

                    // 筛选组织及制造策略有效的ID列表（ 组织管理策略,组织使用有效）
                    QFilter qfilter = new QFilter("manustrategy", "in", polids);
                    // Only audited ("C") and enabled ("1") inventory records count.
                    qfilter.and(new QFilter("status", "=", "C"));
                    qfilter.and(new QFilter("enable", "=", "1"));

                    // A positive snapshot id first tries the cached data through loadCacheDatas;
                    // zero or a negative id goes straight to the live query.
                    if (erpDateid > 0) {
                        try (DataSet coll = loadCacheDatas(erpDateid, "bd_materialinventoryinfo", "masterid", new QFilter[]{qfilter})) {
                            // A null DataSet means no cache applies, so control falls through to
                            // the live query below. A non-null one, even an empty one, is taken as
                            // final for this row.
                            if (coll != null) {
                                while (coll.hasNext()) {
                                    Row srcData = coll.next();
                                    idSet.add(srcData.getLong("masterid"));
                                }
                                res.put(sitem.getLong("id"), idSet);
                                // 已从缓存取得数据，不再直接查询
                                continue;
                            }
                        } catch (Exception e) {
                            // Errors from the cache path are rethrown here and then wrapped again
                            // by the outer catch with the demand-side message.
                            throw new KDBizException(e.getMessage());
                        }
                    }

                    // Live query path: used when no snapshot id is given or loadCacheDatas
                    // returned null.
                    DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo", "masterid", new QFilter[]{qfilter});
                    for (DynamicObject obj : hasmatlst) {
                        idSet.add(obj.getLong("masterid"));
                    }
                    res.put(sitem.getLong("id"), idSet);
                }
            }
        } catch (Exception e) {
            logger.warn(e);
            // Any failure on the demand side aborts the whole method; no partial map is returned.
            throw new KDBizException(String.format(ResManager.loadKDString("获取需方制造策略失败，原因：%s","SetOffCommonUtil_8","mmc-mds-common", new Object[0]),e.getMessage()));
        }

        // 求解供方物料列表 产品线上物料，直接配置物料
        polids = new ArrayList<>();
        try {
            // 获取制造策略列表
            DynamicObjectCollection gentrys = setoffset.getDynamicObjectCollection("entryentityg");
            // Same steps for supply rows, which read their strategies from manustrategysup but
            // filter inventory on the same manustrategy field.
            for (DynamicObject sitem : gentrys) {
                Set<Long> idSet = new HashSet<>();
                polids = new ArrayList<>();
                // Supply rows with no strategy are skipped and get no map entry.
                DynamicObjectCollection zzobjs = sitem.getDynamicObjectCollection("manustrategysup");
                if (zzobjs.isEmpty()) {
                    continue;
                }
                for (DynamicObject item : zzobjs) {
                    polids.add((Long) item.get("fbasedataid_id"));
                }

                if (!polids.isEmpty()) {

                    // 筛选组织及制造策略有效的ID列表（ 组织管理策略,组织使用有效）
                    QFilter qfilter = new QFilter("manustrategy", "in", polids);
                    qfilter.and(new QFilter("status", "=", "C"));
                    qfilter.and(new QFilter("enable", "=", "1"));

                    // Cache handling matches the demand side: a non-null DataSet replaces the live
                    // query for this row.
                    if (erpDateid > 0) {
                        try (DataSet coll = loadCacheDatas(erpDateid, "bd_materialinventoryinfo", "masterid", new QFilter[]{qfilter})) {
                            if (coll != null) {
                                while (coll.hasNext()) {
                                    Row srcData = coll.next();
                                    idSet.add(srcData.getLong("masterid"));
                                }
                                res.put(sitem.getLong("id"), idSet);
                                // 已从缓存取得数据，不再直接查询
                                continue;
                            }
                        } catch (Exception e) {
                            throw new KDBizException(e.getMessage());
                        }
                    }

                    DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo", "masterid", new QFilter[]{qfilter});
                    for (DynamicObject obj : hasmatlst) {
                        idSet.add(obj.getLong("masterid"));
                    }
                    // Supply results share the map with demand results, keyed by each row's own
                    // id.
                    res.put(sitem.getLong("id"), idSet);
                }
            }
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(String.format(ResManager.loadKDString("获取供方制造策略失败，原因：%s","SetOffCommonUtil_9","mmc-mds-common", new Object[0]),e.getMessage()));
        }
        // An empty map means no row on either side had a strategy selected.
        return res;
    }

    /**
     * Copies every row of a cached dataset into a new in-memory DataSet built on the same row
     * metadata; null input gives null.
     */
    public static DataSet wrap(CachedDataSet cds) {
        if (cds == null)
            return null;
        DataSetBuilder builder = Algo.create(SetOffCommonUtil.class.getName()).createDataSetBuilder(cds.getRowMeta());
        Iterator<Row> rowIter = cds.iterator(0, cds.getRowCount());
        while (rowIter.hasNext()) {
            builder.append(rowIter.next());
        }
        return builder.build();
    }

    /**
     * 读取缓存字段的值
     *
     * @param snapshotschemeid 缓存方案
     * @param etStr            查询实体
     * @param selectFields     查询字段
     * @param filters          过滤条件
     */
    public static DataSet loadCacheDatas(Long snapshotschemeid, String etStr, String selectFields, QFilter[] filters) {
        // A snapshot id of 999 returns null, so callers fall back to their own direct query.
        if (snapshotschemeid.compareTo(999L) == 0) {
            return null;
        }
        // An id of 888 bypasses the snapshot and queries the live entity with the given fields and
        // filters.
        if (snapshotschemeid.compareTo(888L) == 0) {
            return QueryServiceHelper.queryDataSet("", etStr, selectFields, filters, null);
        }

        // Zero means no snapshot and returns null, which again sends callers to their direct
        // query.
        if (snapshotschemeid == null || snapshotschemeid == 0) {
            return null;
        }
        // Any other id reads the snapshot through MMCSnapDataVisitor with the same entity, fields
        // and filters.
        MMCSnapDataVisitor mspvisitor = new MMCSnapDataVisitor();
        return mspvisitor.localFastDataVisit(snapshotschemeid, 0L, etStr, selectFields, filters, "");
    }

    /**
     * Returns the later of today's midnight and rDate, e.g. a past rDate yields today 00:00 and a
     * future rDate is returned unchanged.
     */
    public static Date getConfigDate(Date rDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and re-parsing today as yyyy-MM-dd drops the time part.
        String s = sdf.format(new Date());
        Date res = null;
        try {
            res = sdf.parse(s);
        } catch (Exception e) {
            logger.warn(e);
        }
        // If the parse fails, the current instant (with its time) is used as the lower bound
        // instead.
        if (res == null) {
            res = new Date();
        }

        if (rDate == null) {
            return res;
        }

        // A null rDate was already handled above, so only a strictly later rDate replaces today.
        if (rDate.compareTo(res) > 0) {
            res = rDate;
        }
        return res;
    }

    /**
     * 获取销售订单下游指定单据中日期字段最大的一个。
     *
     * @param saleorderid 销售订单
     * @param billentity  下游单据实体
     * @param selfield    查询字段
     * @param datekey     比较的日期字段
     * @return
     */
    public static DynamicObject getSaleOutobject(Long saleorderid, String billentity, String selfield, String datekey) {
        // selfield must include both id and datekey, since the rows are compared on datekey after
        // the query.
        DynamicObject saleout = null;
        try {
            // Finds downstream bills of the sales order through the business-flow (BOTP) link
            // records, grouped by entity key.
            Map<String, HashSet<Long>> map = SetOffCommonUtil.getTargetBillsByObj("sm_salorder", saleorderid);
            Iterator<Map.Entry<String, HashSet<Long>>> entryIts = map.entrySet().iterator();

            while (entryIts.hasNext()) {
                Map.Entry<String, HashSet<Long>> entry = entryIts.next();
                String key = entry.getKey();
                // Only the group whose entity key equals billentity is read; other downstream bill
                // types are ignored.
                if (billentity.equals(key)) {
                    HashSet<Long> idSet = entry.getValue();
                    QFilter qsfilter = new QFilter("id", "in", idSet);
                    DynamicObjectCollection saleOutColl = QueryServiceHelper.query(billentity, selfield, new QFilter[]{qsfilter});
                    if (saleOutColl.isEmpty()) {
                        continue;
                    }
                    // Starts from the first row and replaces it only on a strictly later date, so
                    // on ties the earliest row in query order wins.
                    saleout = saleOutColl.get(0);
                    Iterator<DynamicObject> saleOutIts = saleOutColl.iterator();
                    while (saleOutIts.hasNext()) {
                        DynamicObject sales = saleOutIts.next();
                        // A row with a null datekey throws here; the exception is caught below and
                        // the value found so far, or null, is returned.
                        if (sales.getDate(datekey).compareTo(saleout.getDate(datekey)) > 0) {
                            saleout = sales;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged; callers get null when nothing was found or the lookup
            // failed.
            logger.warn(e);
        }
        return saleout;
    }

    /**
     * 获取销售出库单生成日期，也就是销售出库单的业务日期。
     *
     * @param saleorderid 销售订单
     * @return 业务日期最大的一个。
     */
    public static DynamicObject getSaleOutobject(Long saleorderid) {
        // Default case: the outbound stock bill with the latest biztime among the order's
        // downstream outbound bills.
        return getSaleOutobject(saleorderid, "im_saloutbill", "id,biztime", "biztime");
    }

    /**
     * Asks the business-flow service for every downstream bill of one source bill, returning
     * target entity key → set of bill ids.
     */
    public static Map<String, HashSet<Long>> getTargetBillsByObj(String entityNumber, Long objid) {
        BusinessFlowDataService service = new BusinessFlowDataService();
        Long[] ids = {objid};
        return service.findTargetBills(entityNumber, ids);
    }


    /**
     * 获取临时表物料的ID
     */
    public static  List<Long> getTableMatidlst(String tablename,String fieldname, String dbroute) {
        // Builds "select distinct <field> from <table>;" by plain concatenation; both names are
        // used in the SQL exactly as given.
        StringBuilder sqlsb = new StringBuilder();
        sqlsb.append("select distinct ");
        sqlsb.append(fieldname);
        sqlsb.append(" from ");
        sqlsb.append(tablename);
        sqlsb.append(';');
        List<Long> idList = new ArrayList<>(10000);
        try {
              // getLong returns 0 for a SQL NULL, so a null field value shows up as 0 in the list.
              idList = DB.query(DBRoute.of(dbroute), sqlsb.toString(), rs -> {
                List<Long> ret = new LinkedList<>();
                while (rs.next()) {
                    ret.add(rs.getLong(1));
                }
                return ret;
            });
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(String.format(ResManager.loadKDString("查询单据物料失败。原因：%s"
                    , "SetOffCommonUtil_10", "mmc-mds-common", new Object[0]),e.getMessage()));
        }

        return idList;
    }

    /**
     * 更新任务id
     * @param billid
     * @param taskid
     */
    public static void updateTaskid(Long billid,String taskid)
    {
        // Stores the scheduler task id on the log so the run can later be looked up through
        // getTaskStat.
        DB.update(DBRoute.of("scm"), "update t_mds_setofflog set FJOBID=? where fid=?"
                , new Object[] { taskid, billid });
    }


    /**
     * 判断任务是否在运行
     * @param setoffLogId 日志id
     * @return
     */
    public static  boolean getTaskIsWork(Long setoffLogId){
        // Only exec state "B" counts as running; a missing log, "C" or any other value returns
        // false.
        return DB.query(DBRoute.of("scm"), "select FEXECSTAT from t_mds_setofflog where fid=?", new Object[]{setoffLogId}, rs -> {
            if (rs.next()) {
                if("B".equals(rs.getString(1))){
                    return  Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
    }

    /**
     * Maps each product-family child material (materielitem) to its distinct parent materials
     * (materielpbom), reading only MBOM rows.
     */
    public static Map<Long, List<Long>> getProductSub(Long mrpid) {
        String selstring = "materielitem,materielpbom";
        QFilter bomFilter = new QFilter("bomtype", "=", "MBOM");

        QFilter[] qfs = {bomFilter};
        Map<Long,List<Long>> proMap = new HashMap<>();
        // A positive id tries the snapshot first; a null DataSet from loadCacheDatas falls back to
        // the live query below.
        if(mrpid >0 ) {
            try (DataSet coll = loadCacheDatas(mrpid, "mds_productfamily", selstring, qfs)) {
                if (coll != null) {
                    while (coll.hasNext()) {
                        Row srcData = coll.next();
                        Long cid = srcData.getLong("materielitem");
                        Long pid = srcData.getLong("materielpbom");
                        // Duplicates are dropped per key, e.g. rows (A,P1),(A,P1),(A,P2) give A →
                        // [P1, P2].
                        if(proMap.containsKey(cid))
                        {
                            List<Long> list =  proMap.get(cid);
                            if(!list.contains(pid))
                            {
                                list.add(pid);
                            }
                        }
                        else
                        {
                            List<Long> list = new ArrayList<>();
                            list.add(pid);
                            proMap.put(cid,list);
                        }
                    }
                    return proMap;
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }

        // Live path, with the same grouping and de-duplication as the cached path.
        DynamicObjectCollection proItem = QueryServiceHelper.query("mds_productfamily", selstring, qfs);
        for(DynamicObject item: proItem)
        {
            Long cid = item.getLong("materielitem");
            Long pid = item.getLong("materielpbom");

            if(proMap.containsKey(cid))
            {
                List<Long> list =  proMap.get(cid);
                if(!list.contains(pid))
                {
                    list.add(pid);
                }
            }
            else
            {
                List<Long> list = new ArrayList<>();
                list.add(pid);
                proMap.put(cid,list);
            }
        }
        return proMap;
    }

    /**
     * Inverse of getProductSub: keys by materielpbom and collects the distinct materielitem values
     * under each.
     */
    public static Map<Long, List<Long>> getProductSub2(Long mrpid) {
        String selstring = "materielitem,materielpbom";
        QFilter bomFilter = new QFilter("bomtype", "=", "MBOM");

        QFilter[] qfs = {bomFilter};
        Map<Long,List<Long>> proMap = new HashMap<>();
        if(mrpid >0 ) {
            try (DataSet coll = loadCacheDatas(mrpid, "mds_productfamily", selstring, qfs)) {
                if (coll != null) {
                    while (coll.hasNext()) {
                        Row srcData = coll.next();
                        // Columns are read swapped compared with getProductSub, so rows
                        // (A,P1),(B,P1) give P1 → [A, B].
                        Long pid = srcData.getLong("materielitem");
                        Long cid = srcData.getLong("materielpbom");
                        if(proMap.containsKey(cid))
                        {
                            List<Long> list =  proMap.get(cid);
                            if(!list.contains(pid))
                            {
                                list.add(pid);
                            }
                        }
                        else
                        {
                            List<Long> list = new ArrayList<>();
                            list.add(pid);
                            proMap.put(cid,list);
                        }
                    }
                    return proMap;
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }

        DynamicObjectCollection proItem = QueryServiceHelper.query("mds_productfamily", selstring, qfs);
        for(DynamicObject item: proItem)
        {
            Long pid = item.getLong("materielitem");
            Long cid = item.getLong("materielpbom");

            if(proMap.containsKey(cid))
            {
                List<Long> list =  proMap.get(cid);
                if(!list.contains(pid))
                {
                    list.add(pid);
                }
            }
            else
            {
                List<Long> list = new ArrayList<>();
                list.add(pid);
                proMap.put(cid,list);
            }
        }
        return proMap;
    }

    /**
     * A plain field name is returned unchanged; an expression gets a generated alias built from
     * dfield.
     */
    public static  String getExecfiledName(String exestr,String dfield){
        // Any of + - * / counts as an expression, e.g. "qty" → "qty", and "qty-outqty" with dfield
        // "a" → "tmpexea".
        if(exestr.indexOf('+')<0 && exestr.indexOf('-') <0 && exestr.indexOf('*') <0 && exestr.indexOf('/') <0)
        {
            return exestr;
        }

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("tmpexe");
        sBuilder.append(dfield);
        return  sBuilder.toString();
    }

    /**
     * 获取设置需要参与匹配的物料ID列表
     * @param setoffset 取数设置
     * @param manumasterids 按设置明细行ID分组的制造策略物料ID
     */
    public static Map<String, Set<Long>> getsetAllMatid(DynamicObject setoffset, Map<Long, Set<Long>> manumasterids)
    {
        // Produces "<entity id>@@@<material field>" → material ids for every demand and supply
        // row. Rows that resolve to the same key overwrite each other through putAll, and the last
        // row processed wins.
        Map<String, Set<Long>> maplst = new HashMap<>(20);
        try {
            DynamicObjectCollection sentrys = setoffset.getDynamicObjectCollection("entryentitys");
            for (DynamicObject sitem : sentrys) {
                // A demand row without a data-source setting aborts the whole lookup.
                if (sitem.getDynamicObject("salesetid") == null) {
                    throw new KDBizException(ResManager.loadKDString("取数设置字段设置错误，请检查冲减定义。", "SetOffCommonUtil_3", "mmc-mds-common", new Object[0]));
                }

                Long billFieldId = sitem.getDynamicObject("salesetid").getLong("id");
                Set<Long> resset = new HashSet<>(10000);
                // When manumasterids is given but has no entry for this row, resset becomes null
                // and getTransferMatItem returns the entity's full material set for it.
                if (manumasterids != null) {
                    resset = manumasterids.get(sitem.getLong("id"));
                }
                // Each call contributes at most one key, since getTransferMatItem stops at the
                // first material mapping.
                maplst.putAll(getTransferMatItem(billFieldId, resset));
            }

            // Supply rows are handled like demand rows but reference providersetid.
            DynamicObjectCollection sentryg = setoffset.getDynamicObjectCollection("entryentityg");
            for (DynamicObject gitem : sentryg) {
                if (gitem.getDynamicObject("providersetid") == null) {
                    throw new KDBizException(ResManager.loadKDString("取数设置字段设置错误，请检查冲减定义。", "SetOffCommonUtil_3", "mmc-mds-common", new Object[0]));
                }

                Long billFieldId = gitem.getDynamicObject("providersetid").getLong("id");
                Set<Long> resgset = new HashSet<>(10000);
                if (manumasterids != null) {
                    resgset = manumasterids.get(gitem.getLong("id"));
                }

                maplst.putAll(getTransferMatItem(billFieldId, resgset));
            }

            return maplst;
        } catch (Exception e) {
            // Every failure, including the configuration checks above, is rethrown as a
            // KDBizException carrying only the original message.
            logger.warn(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Resolves the data-source config to its field-mapping bill and finds the first mapping whose
     * target is "materiel". It returns one key "<source entity id>@@@<source field or formula>"
     * with the entity's material ids, filtered to manumasterids when that set is non-null.
     */
    public static  Map<String, Set<Long>> getTransferMatItem(Long billFieldId,Set<Long> manumasterids){
        Map<String, Set<Long>> maplst = new HashMap<>(20);
        // 获取取数项配置
        QFilter qfiltersor = new QFilter("id", "=", billFieldId);
        // A missing data-source config is an error, not an empty result.
        DynamicObject  sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "id,billfieldtransfer", new QFilter[]{qfiltersor});
        if (sourfield == null) {
            throw new KDBizException(ResManager.loadKDString("数据源配置取数失败。", "SetOffCommonUtil_4", "mmc-mds-common", new Object[0]));
        }

        // 获取源字段与目标字段的映射关系
        QFilter qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
        // Selecting entryentity fields flattens the mapping, so each returned row is one mapping
        // entry with the header fields repeated.
        DynamicObjectCollection billfieldentry = QueryServiceHelper.query("mrp_billfieldtransfer",String.join(",",getTransferSelectors()), new QFilter[]{qfilter});
        if (billfieldentry.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射取数失败。", "SetOffCommonUtil_5", "mmc-mds-common", new Object[0]));
        }

        // 循环查找，是否配置了需方或供方的物料字段。
        boolean hasmat = false;
        for (DynamicObject fieldEntry : billfieldentry) {
            String contype = fieldEntry.getString("entryentity.converttype");
            // Only the entry whose destination flag is "materiel" is used; other mappings are
            // skipped.
            if (!"materiel".equals(fieldEntry.getString("entryentity.destfieldflag"))) {
                continue;
            }
            hasmat = true;
            String matfield = "";
            String Entitykey = fieldEntry.getString("srcbill.id");
            // 公式计算，就以后端提供的公式为准；非公式计算，就以字段映射为准。
            if ("0".equals(contype)) {
                // converttype "0" is a direct field mapping, so the source field name is queried;
                // any other type uses the calculation expression text.
                matfield = fieldEntry.getString("entryentity.sourcefieldflag");
            } else {
                matfield = fieldEntry.getString("entryentity.calculateexc");
            }
            StringBuilder skey = new StringBuilder();
            skey.append(Entitykey);
            skey.append("@@@");
            skey.append(matfield);
            // 物料字段取数
            Set<Long> entityMatidlst = new HashSet<>();
            Set<Long> res = getEntityMatidlst(Entitykey, matfield);

            // Intersects with the allowed ids, e.g. entity ids {1,2,3} and allowed {2,5} give {2}.
            // An empty allowed set gives an empty result, not the full set.
            if (manumasterids != null) {
                for (Long matid : manumasterids) {
                    if (res.contains(matid)) {
                        entityMatidlst.add(matid);
                    }
                }
                maplst.put(skey.toString(), entityMatidlst);

             } else {
                maplst.put(skey.toString(), res);
            }
            // Stops after the first material mapping; further materiel entries are ignored.
            break;
         }
        // Reaching here without a material mapping means the configuration cannot drive material
        // matching, so it fails.
        if(!hasmat)
        {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置物料字段的映射信息。", "SetOffCommonUtil_6", "mmc-mds-common", new Object[0]));
        }

        return maplst;
    }

    /**
     * Returns one comma-separated selector string for the mapping query; the HashSet makes the
     * order unspecified, which the name-based query does not depend on.
     */
    private static String getTransferSelectors() {

        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("filter_tag");
        selectors.add("destbill.id");
        selectors.add("srcbill.id");

        //下层实体
        selectors.add("entryentity.destfieldflag");
        selectors.add("entryentity.sourcefieldflag");
        selectors.add("entryentity.converttype");
        selectors.add("entryentity.calculateexc");
        selectors.add("entryentity.calculatetext");

        return String.join(",", selectors);
    }

    /**
     * 查询物料ID集合
     * @param Entitykey 业务实体
     * @param Matfield 物料字段
     * @return
     */
    public static Set<Long> getEntityMatidlst(String Entitykey, String Matfield) {
        // Loads every row of the entity, with no filter, and keeps the distinct values of the
        // given field.
        Set<Long> matidlst = new HashSet<>(10000);
        // 获得来源实体物料ID
        try (DataSet dSet = QueryServiceHelper.queryDataSet("getEntityMatid", Entitykey, Matfield, null, null)) {
            // The DataSet is closed by try-with-resources even when reading fails.
            while (dSet.hasNext()) {
                Row row = dSet.next();
                // The column is read back under the same name it was selected by.
                matidlst.add(row.getLong(Matfield));
            }

        } catch (Exception e) {
            // Query or read errors become a KDBizException with a localised message that includes
            // the cause's text.
            throw new KDBizException(String.format(ResManager.loadKDString("查询物料失败%s"
                    , "SetOffCommonUtil_11", "mmc-mds-common", new Object[0]),e.getMessage()));
        }
        return matidlst;
    }
}
