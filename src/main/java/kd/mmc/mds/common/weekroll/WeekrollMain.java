/*
 * Runs one forecast week-roll job that is stored as an mds_weekroll bill. It backs up or restores
 * the detail rows of each selected forecast version, loads shipment records through configured
 * field mappings, nets them against the versions' dated quantities, and writes the changed
 * quantities back to t_mds_fcdatadtlent. execWeekRoll drives the steps in a fixed order and logs
 * each one through AddtoolSpeed, which appends a log entry, advances the progress value and saves
 * the bill. Version nodes and shipments are both held as Matinfo objects; accData and accDataSub
 * change these shared objects in place and return the nodes to persist, which writeBackToDb splits
 * into updates and inserts. Between steps the bill is reloaded by stopexec so a run can be halted,
 * and the two date caches stay filled for the life of the instance.
 */
package kd.mmc.mds.common.weekroll;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.common.setoff.FormulaExec;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

public class WeekrollMain {
    /**
     * Cache for GetWeekTypeCurdate, keyed by the exact Date passed in and holding the week-start
     * date computed for it; nothing in this class clears it, so it grows for as long as the
     * instance is used.
     */
    private Map<Date, Date> mapdate = new HashMap<>(10000);
    /**
     * Cache for GetWeekNodedate: the outer key is a weekday offset from LoadVerAndWeekStart, and
     * the inner map goes from a week date to the date cutDate returns for that offset.
     */
    private Map<Integer, Map<Date, Date>> mapNodedate = new HashMap<>(10);
    private static final String CON_STATUS = "accstatus";
    private static final String CALCULATEPRO = "calculatepro";
    /**
     * Shared zero used in every quantity test; because the tests go through compareTo, values of
     * different scale such as 0 and 0.00 both count as zero.
     */
    private static final BigDecimal zerob = BigDecimal.ZERO;

    /**
     * Returns false after logging a failed step, and true either when every step finishes or when
     * stopexec finds execstatus C between steps; in the stopped case the remaining steps and the
     * final status save are skipped. runatonce true restores each version from this job's backup
     * (or takes a first backup if none exists), false takes a backup before rolling. weekrollid
     * must name an existing mds_weekroll bill, otherwise a KDBizException is thrown before
     * anything is saved.
     */
    public boolean execWeekRoll(Long weekrollid, Boolean runatonce) {
        // 获取周滚动信息
        Date runstartdate = new Date();
        Date startdate = new Date();
        DynamicObject weekrollset = BusinessDataServiceHelper.loadSingle(weekrollid, "mds_weekroll");
        if (weekrollset == null) {
            throw new KDBizException(ResManager.loadKDString("获取周滚动设置失败", "WeekrollMain_0", "mmc-mds-common"));
        }
        // The bill is marked as running with an empty log and zero progress and saved at once, so
        // this state is stored before the long steps start; AddtoolSpeed later adds its
        // percentages onto this zero.
        weekrollset.set("stime", startdate);
        weekrollset.set(CON_STATUS, "B");
        weekrollset.set("execstatus", "E");
        weekrollset.set(CALCULATEPRO, 0);
        weekrollset.getDynamicObjectCollection("logentry").clear();
        SaveServiceHelper.save(new DynamicObject[] { weekrollset });
        // 获取预测版本
        DynamicObjectCollection verlst = weekrollset.getDynamicObjectCollection("entryentityg");
        if (verlst == null || verlst.isEmpty()) {
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取周滚动版本数据", "WeekrollMain_1", "mmc-mds-common"), 0L,
                startdate,
                new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                ResManager.loadKDString("未设置周滚动版本", "WeekrollMain_3", "mmc-mds-common"), -1);
            return false;
        }
        // VeraddIdMap maps a version id to the fid of its t_mds_fcdata head; the same map supplies
        // the fid for backup rows here and for every inserted detail row in addMatAtyToDb.
        Map<Long, Long> VeraddIdMap = LoadVerAndIdMap();
        if (VeraddIdMap == null || VeraddIdMap.isEmpty()) {
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取预测版本数据", "WeekrollMain_4", "mmc-mds-common"), 0L, startdate,
                new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                ResManager.loadKDString("未设置预测版本", "WeekrollMain_5", "mmc-mds-common"), -1);
            return false;
        }
        String vernunber = "";
        StringBuilder errsb = new StringBuilder();
        Long bkcount = 0L;
        String runtype = ResManager.loadKDString("备份", "WeekrollMain_6", "mmc-mds-common");
        // The label only changes the log text; the real choice between restore and backup is made
        // again per version inside the loop.
        if (runatonce) {
            runtype = ResManager.loadKDString("还原", "WeekrollMain_7", "mmc-mds-common");
        }
        try {
            for (DynamicObject veritem : verlst) {
                vernunber = veritem.getString("verid.number");
                Long itemverid = veritem.getLong("verid.id");
                // Both mds_plandata and mds_data must still have a row for this version; if either
                // is missing the run stops with a failure entry naming the version number, and
                // versions earlier in the list have already been backed up or restored by then.
                QFilter qFilter = new QFilter("fcvrnnum", "=", itemverid);
                DynamicObject plandata =
                    QueryServiceHelper.queryOne("mds_plandata", "id", new QFilter[] {qFilter});
                if (plandata == null) {
                    AddtoolSpeed(weekrollset, String.format(ResManager.loadKDString("%s周滚动版本数据", "WeekrollMain_40", "mmc-mds-common"), runtype),
                        0L, startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                        String.format(ResManager.loadKDString("%s预测版本已被删除", "WeekrollMain_42", "mmc-mds-common"), vernunber), 10);

                    return false;
                }
                DynamicObject mdsdata = QueryServiceHelper.queryOne("mds_data", "id", new QFilter[] {qFilter});
                if (mdsdata == null) {
                    AddtoolSpeed(weekrollset, String.format(ResManager.loadKDString("%s周滚动版本数据", "WeekrollMain_40", "mmc-mds-common"), runtype),
                        0L, startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                        String.format(ResManager.loadKDString("%s预测版本已被删除", "WeekrollMain_42", "mmc-mds-common"), vernunber), 10);
                    return false;
                }
                Long itemfid = VeraddIdMap.get(itemverid);
                // bkcount sums what each call reports: backupVerData returns 0 when this job
                // already holds a backup of the version, and returnVerData returns the number of
                // backup rows it copied back, or 0 after taking a first backup.
                if (runatonce) {
                    bkcount += returnVerData(itemverid, weekrollid, itemfid);
                } else {
                    bkcount += backupVerData(itemverid, weekrollid, itemfid);
                }
            }
            if (stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            // vernunber still holds the number of the version that was being processed when the
            // exception was thrown, so the failure entry names that version.
            errsb.append(vernunber).append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"));
            errsb.append(e.getMessage());
            AddtoolSpeed(weekrollset, String.format(ResManager.loadKDString("%s周滚动版本数据", "WeekrollMain_40", "mmc-mds-common"), runtype), 0L,
                startdate, new Date(),
                ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"), errsb.toString(), 10);

            return false;
        }
        // The success detail joins the run label, the row count and a unit word; for a backup of
        // two versions with 120 and 30 rows it reports 150.
        errsb.append(runtype);
        errsb.append(ResManager.loadKDString("数据", "WeekrollMain_12", "mmc-mds-common"));
        errsb.append(bkcount);
        errsb.append(ResManager.loadKDString("条", "WeekrollMain_13", "mmc-mds-common"));
        // 存入执行日志
        AddtoolSpeed(weekrollset, String.format(ResManager.loadKDString("%s周滚动版本数据", "WeekrollMain_40", "mmc-mds-common"), runtype), bkcount,
            startdate, new Date(),
            ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), errsb.toString(), 10);
        // 获取发货取数数据
        startdate = new Date();
        errsb = new StringBuilder();
        // entryentitys lists the shipment data settings; each entry yields one list of shipment
        // records in genCommonRecords, and LoadCommonData merges those lists into somat.
        DynamicObjectCollection setlst = weekrollset.getDynamicObjectCollection("entryentitys");
        if (setlst == null || setlst.isEmpty()) {
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取发货取数数据", "WeekrollMain_15", "mmc-mds-common"), 0L, startdate,
                new Date(),
                ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                ResManager.loadKDString("未设置发货取数数据", "WeekrollMain_16", "mmc-mds-common"), -1);
            return false;
        }
        List<Matinfo> somat = new ArrayList<>(10000);
        try {
            somat = LoadCommonData(setlst);
            // Sorted by Matinfo's own ordering. Only the version nodes, sorted below,
            // need this order for the break logic in accData.
            Collections.sort(somat);
            if (stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"));
            errsb.append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取发货取数数据", "WeekrollMain_15", "mmc-mds-common"), 0L, startdate,
                new Date(),
                ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"), errsb.toString(), -1);
            return false;
        }
        // 保存执行过程数据
        errsb.append(ResManager.loadKDString("发货物料数据", "WeekrollMain_17", "mmc-mds-common"));
        errsb.append(somat.size());
        errsb.append(ResManager.loadKDString("条", "WeekrollMain_13", "mmc-mds-common"));
        AddtoolSpeed(weekrollset, ResManager.loadKDString("获取发货取数数据", "WeekrollMain_15", "mmc-mds-common"), (long) somat.size(),
            startdate, new Date(),
            ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), errsb.toString(), 10);
        // 获取周滚动版本数据
        startdate = new Date();
        errsb = new StringBuilder();
        List<Matinfo> vermat = new ArrayList<>(10000);
        Set<Long> VerAllMat = new HashSet<>(50000);
        int vercount = 0;
        try {
            // LoadVer returns both forecast detail nodes and receive-derived nodes for every
            // version in verlst; VerAllMat is taken from that list so later passes can tell which
            // shipped materials have any version data.
            vermat = LoadVer(verlst, runatonce);
            VerAllMat = addVerAllMat(vermat);
            // vercount is read before addMaxDateNode, so the logged count leaves out the
            // placeholder nodes that call adds.
            vercount = vermat.size();
            vermat = addMaxDateNode(vermat);
            // The sort runs after the placeholders are added, so each material and version pair's
            // placeholder is ordered among its real nodes by Matinfo's own ordering.
            Collections.sort(vermat);
            if (stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"));
            errsb.append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("获取周滚动版本数据", "WeekrollMain_1", "mmc-mds-common"), 0L, startdate,
                new Date(),
                ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"), errsb.toString(), -1);
            return false;
        }
        // 存入执行日志
        errsb.append(ResManager.loadKDString("周滚动版本物料数据", "WeekrollMain_18", "mmc-mds-common"));
        errsb.append(vercount);
        errsb.append(ResManager.loadKDString("条", "WeekrollMain_13", "mmc-mds-common"));
        AddtoolSpeed(weekrollset, ResManager.loadKDString("获取周滚动版本数据", "WeekrollMain_1", "mmc-mds-common"), (long) vercount,
            startdate, new Date(),
            ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), errsb.toString(), 20);
        // 执行周滚动运算
        startdate = new Date();
        errsb = new StringBuilder();
        List<Matinfo> accdata = new ArrayList<>(10000);
        String errprefix = "";
        try {
            // accData runs first and lowers each shipment's remaining quantity inside somat;
            // accDataSub then handles only shipments with quantity left over, starting from
            // accData's node list. errprefix is set between the two calls, so an exception from
            // accDataSub is logged with the product-family prefix and one from accData without it.
            accdata = accData(somat, vermat, VerAllMat);
            errprefix = ResManager.loadKDString("产品族运算失败，", "WeekrollMain_19", "mmc-mds-common");
            accdata = accDataSub(somat, vermat, VerAllMat, accdata);
            if (stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"));
            errsb.append(errprefix);
            errsb.append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("进行周滚动运算", "WeekrollMain_20", "mmc-mds-common"), 0L, startdate,
                new Date(),
                ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"), errsb.toString(), -1);
            return false;
        }
        errsb.append(ResManager.loadKDString("运算数据", "WeekrollMain_21", "mmc-mds-common"));
        errsb.append(accdata.size());
        errsb.append(ResManager.loadKDString("条", "WeekrollMain_13", "mmc-mds-common"));
        AddtoolSpeed(weekrollset, ResManager.loadKDString("进行周滚动运算", "WeekrollMain_20", "mmc-mds-common"), 0L, startdate,
            new Date(),
            ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), errsb.toString(), 20);
        // 更新周滚动版本数据
        startdate = new Date();
        errsb = new StringBuilder();
        try {
            // Every node in accdata is either updated in place or inserted; the log then reports
            // accdata.size(), which counts placeholders and rows skipped inside addMatAtyToDb as
            // well.
            writeBackToDb(accdata, VeraddIdMap);
            if (stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"));
            errsb.append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("更新周滚动版本数据", "WeekrollMain_22", "mmc-mds-common"), 0L,
                startdate,
                new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                errsb.toString(), -1);
            return false;
        }
        errsb.append(ResManager.loadKDString("更新数据", "WeekrollMain_23", "mmc-mds-common"));
        errsb.append(accdata.size());
        errsb.append(ResManager.loadKDString("条", "WeekrollMain_13", "mmc-mds-common"));
        AddtoolSpeed(weekrollset, ResManager.loadKDString("更新周滚动版本数据", "WeekrollMain_22", "mmc-mds-common"), (long) accdata.size(),
            startdate,
            new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"),
            errsb.toString(),
            20);
        // 历史预测版本数据存储
        startdate = new Date();
        errsb = new StringBuilder();
        try {
            for (DynamicObject veritem : verlst) {
                // A version may have at most 150 distinct date nodes before its plan data is moved
                // to history; exceeding it fails the whole step, and versions earlier in the list
                // have already been moved by then.
                if (VerDateNodeCount(veritem.getLong("verid.id")) > 150) {
                    errsb.append(ResManager.loadKDString("周滚动版本‘", "WeekrollMain_24", "mmc-mds-common"));
                    errsb.append(veritem.getString("verid.number"));
                    errsb.append(ResManager.loadKDString("’时间节点超过150个", "WeekrollMain_25", "mmc-mds-common"));
                    throw new KDBizException(errsb.toString());
                }
                MDSHistoryDataHelper.movePlanData2HisData(veritem.getLong("verid.id"), true);
            }
            if (stopexec(weekrollid)) {
                return true;
            }
        } catch (Exception e) {
            // errsb is rebuilt because it may already hold the node-count message that became the
            // exception text, which would otherwise appear twice.
            errsb = new StringBuilder();
            errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"));
            errsb.append(e.getMessage());
            AddtoolSpeed(weekrollset, ResManager.loadKDString("同步预测版本数据", "WeekrollMain_26", "mmc-mds-common"), 0L,
                startdate,
                new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                errsb.toString(), 10);

            return false;
        }
        AddtoolSpeed(weekrollset, ResManager.loadKDString("同步预测版本数据", "WeekrollMain_26", "mmc-mds-common"), 0L, startdate,
            new Date(),
            ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), "", 10);
        // 复位周滚动状态
        String setstr = weekrollset.getString("setval");
        if (setstr.length() > 10) {
            try {
                JSONObject setjson = JSONArray.parseObject(setstr);
                if ("0".equals(setjson.getString("runningtype"))) {
                    weekrollset.set(CON_STATUS, "D");
                }
                if (stopexec(weekrollid)) {
                    return true;
                }
            } catch (Exception e) {
                AddtoolSpeed(weekrollset, ResManager.loadKDString("设置周滚动状态", "WeekrollMain_27", "mmc-mds-common"), 0L,
                    startdate,
                    new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
                    e.getMessage(), 10);
            }
        } else {
            weekrollset.set(CON_STATUS, "D");
        }
        // Progress 100 and execstatus D are set only on this path; earlier failure returns leave
        // the values AddtoolSpeed set, which for a failure are progress 0 and execstatus B.
        weekrollset.set("etime", new Date());
        weekrollset.set(CALCULATEPRO, 100);
        weekrollset.set("execstatus", "D");
        // Timed from runstartdate, the start of the whole run, not of the last step.
        weekrollset.set("summin", SetOffCommonUtil.calLastedTime(runstartdate, new Date()));
        SaveServiceHelper.save(new DynamicObject[] {weekrollset});
        return true;
    }

    /**
     * Works in three passes over vermat, which must be sorted with each material's nodes adjacent:
     * pass one keeps positive receive-derived nodes, pass two rolls last week's quantities of
     * non-zero-type versions forward, and pass three consumes each shipment's remaining quantity
     * from nodes on or after its date and rewrites the consumed amounts. It changes the Matinfo
     * objects of vermat and somat in place and returns reSet, where each loaded node appears at
     * most once, tracked by eidlst, plus any nodes created here.
     */
    private List<Matinfo> accData(List<Matinfo> somat, List<Matinfo> vermat, Set<Long> VerAllMat) {
        // 第一步：处理周滚动版本中本版本数据自滚动
        List<Matinfo> reSet = new ArrayList<>(50000);
        // eidlst keeps a node from being added to reSet twice; as a List, each contains call scans
        // all ids added so far.
        List<Long> eidlst = new ArrayList<>();
        for (Matinfo oldmatitem : vermat) {
            // Receive-derived nodes (isoldnode, loaded from T_MDS_RECEIVEDATA in LoadVer) with a
            // positive quantity are put in the result so writeBackToDb can insert them as detail
            // rows.
            if (oldmatitem.getQty().compareTo(zerob) > 0 && oldmatitem.isIsoldnode()
                && !eidlst.contains(oldmatitem.getEid())) {
                reSet.add(oldmatitem);
                eidlst.add(oldmatitem.getEid());
            }
        }
        // 将需要更新的节点数据处理好，此处还没有判断发货取数数据
        Set<Long> updateeidlst = new HashSet<>(1000);
        Map<Long, String> loadVerAndType = LoadVerAndType();
        Map<Long, Integer> loadVerAndWeekStart = LoadVerAndWeekStart();
        for (Matinfo pmatinfo : vermat) {
            Date cDate = SetOffCommonUtil.formatDate(new Date());
            String vertype = loadVerAndType.get(pmatinfo.getVerid());
            // Versions of type "0" skip the roll; a version with no type row gets null here and is
            // rolled like the weekly ones.
            if ("0".equals(vertype)) {
                continue;
            }
            // xvcurdate is today's week start (type "1" is forced here) moved by cutDate with -7,
            // and xvstartdate shifts that by the version's weekday offset; a node dated on either
            // date is treated as last week's bucket and rolled forward.
            Date xvcurdate = SetOffCommonUtil.cutDate(GetWeekTypeCurdate(cDate, "1"), -7);
            Integer iweekstart = loadVerAndWeekStart.get(pmatinfo.getVerid());
            Date xvstartdate = GetWeekNodedate(xvcurdate, iweekstart);
            if (xvstartdate.compareTo(pmatinfo.getNdate()) == 0 || xvcurdate.compareTo(pmatinfo.getNdate()) == 0) {
                Long pmid = pmatinfo.getMatid();
                Long pvid = pmatinfo.getVerid();
                // The quantity goes to the first node of the same material and version dated after
                // xvstartdate in vermat's order, and only that one node because of the break;
                // addMaxDateNode gives every such pair at least one later-dated node.
                for (Matinfo cmatinfo : vermat) {
                    if (cmatinfo.getNdate().compareTo(xvstartdate) <= 0 || !cmatinfo.getMatid().equals(pmid)
                        || !cmatinfo.getVerid().equals(pvid)) {
                        continue;
                    }
                    // Example: a rolled node with qty 30 and remaining 30 and a next node with 50
                    // and 50 leave the next node at 80 and 80, and the rolled node is then set to
                    // 0 and 0 below.
                    cmatinfo.setQty(cmatinfo.getQty().add(pmatinfo.getQty()));
                    cmatinfo.setRmqty(cmatinfo.getRmqty().add(pmatinfo.getRmqty()));
                    if (!eidlst.contains(cmatinfo.getEid())) {
                        reSet.add(cmatinfo);
                        eidlst.add(cmatinfo.getEid());
                    }
                    break;
                }
                // 需要周滚动，将自己清零
                pmatinfo.setQty(zerob);
                // The zeroed node still goes into reSet so writeBackToDb stores its 0 over the old
                // quantity.
                pmatinfo.setRmqty(zerob);
                if (!eidlst.contains(pmatinfo.getEid())) {
                    reSet.add(pmatinfo);
                    eidlst.add(pmatinfo.getEid());
                }
            }
        }
        // 处理周滚动版本存在发货的数据，处理不存在的日期节点 用于最后处理从周滚动状态转为日滚动状态的数据
        for (Matinfo matinfo : somat) {
            // Pass three skips shipments of materials that appear in no loaded version; their
            // remaining quantity stays whole for accDataSub.
            Long pid = matinfo.getMatid();
            if (!VerAllMat.contains(pid)) {
                continue;
            }
            // matverqty collects, per version id, the quantity this shipment consumed from that
            // version and, for the version whose node holds the shipment date, that node's entry
            // id.
            Map<Long, VerCostinfo> matverqty = new HashMap<>(200);
            Date pDate = matinfo.getNdate();
            // mainverid is the version whose node holds the shipment date; once the shipment's
            // remainder turns negative, only later nodes of that version are adjusted.
            Long mainverid = 0L;
            Long tmpeid = 0L;
            Long tmpmatid = 0L;
            for (Matinfo cmatinfo : vermat) {
                Long ceid = cmatinfo.getEid();
                Long cid = cmatinfo.getMatid();
                Long cverid = cmatinfo.getVerid();
                String cvertype = loadVerAndType.get(cverid);
                // Each shipment walks vermat from the top, so the first match fixes tmpmatid and
                // the walk stops at the next different material. This needs vermat sorted so that
                // all nodes of one material are adjacent, which the vermat sort in execWeekRoll
                // provides.
                if (tmpmatid.compareTo(0L) > 0 && !tmpmatid.equals(cid)) {
                    break;
                }
                // For type "1" versions cwDate becomes the shipment's week start and cwsDate that
                // start shifted by the version's weekday offset; for any other type both stay the
                // shipment date, so only a node on that exact date is the cut node.
                Date cwDate = matinfo.getNdate();
                Date cwsDate = cwDate;
                if ("1".equals(cvertype)) {
                    cwDate = GetWeekTypeCurdate(matinfo.getNdate(), cvertype);
                    Integer iweekstart = loadVerAndWeekStart.get(cverid);
                    cwsDate = GetWeekNodedate(cwDate, iweekstart);
                }
                // 处理版本发货数据，直接按日期顺序处理
                if (pid.equals(cid) && matverqty.isEmpty() && cverid > 0) {
                    VerCostinfo costinfo = new VerCostinfo();
                    costinfo.setVerid(cverid);
                    costinfo.setVertype(cvertype);
                    matverqty.put(cverid, costinfo);
                }
                // Nodes of other materials and nodes dated before the shipment's bucket are never
                // consumed.
                if (!pid.equals(cid) || cmatinfo.getNdate().compareTo(cwDate) < 0) {
                    continue;
                }
                tmpmatid = cid;
                // 处理发货数据 预测版本之前也要处理
                BigDecimal prqty = matinfo.getRmqty();
                // 处理剩余需求为零的数据
                if (prqty.compareTo(zerob) == 0) {
                    break;
                }
                // A negative remainder is surplus left over at the cut node; it may only be pushed
                // onto later nodes of the cut node's own version, so nodes of other versions are
                // passed over.
                if (prqty.compareTo(zerob) < 0) {
                    if (!mainverid.equals(cverid)) {
                        continue;
                    }
                }
                if (!eidlst.contains(ceid)) {
                    reSet.add(cmatinfo);
                    eidlst.add(ceid);
                }
                // Cut node: the node on the shipment date or its week bucket. Example: node
                // remaining 100 and shipment remaining 30 leave the shipment at -70 with 30
                // recorded as consumed; node remaining 40 and shipment 100 leave the shipment at
                // 60 with 40 recorded. Either way the node's remaining becomes 0 and the walk goes
                // on.
                if (cmatinfo.getNdate().compareTo(cwDate) == 0 || cmatinfo.getNdate().compareTo(cwsDate) == 0) {
                    cmatinfo.setIscutnode(true);
                    mainverid = cmatinfo.getVerid();
                    if (tmpeid.compareTo(0L) == 0) {
                        tmpeid = cmatinfo.getEid();
                    }
                    // 取未扣的数据 之前未扣数据都看成未扣数据，所以从未扣集合中找
                    matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));
                    if (cmatinfo.getRmqty().compareTo(prqty) >= 0) {
                        VerCostinfo costinfo = matverqty.get(cverid);
                        if (costinfo == null) {
                            costinfo = new VerCostinfo();
                        }
                        costinfo.setVerid(cverid);
                        costinfo.setVertype(cvertype);
                        costinfo.setEid(ceid);
                        costinfo.setQty(costinfo.getQty().add(prqty));
                        matverqty.put(cverid, costinfo);
                    } else {
                        VerCostinfo costinfo = matverqty.get(cverid);
                        if (costinfo == null) {
                            costinfo = new VerCostinfo();
                        }
                        costinfo.setVerid(cverid);
                        costinfo.setVertype(cvertype);
                        costinfo.setEid(ceid);
                        costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
                        matverqty.put(cverid, costinfo);
                    }
                    // The cut node's whole remainder now counts as consumed or carried forward, so
                    // its remaining is zeroed while its qty is left for the rewrite after the
                    // walk.
                    cmatinfo.setRmqty(zerob);
                    continue;
                }
                // 处理扣减截断到当前版本两种情况，此处为截断
                if (prqty.compareTo(zerob) < 0) {
                    // Example: remainder -70 and a node qty of 50 give qty 120 and remaining 120,
                    // which carries the cut node's unconsumed surplus forward, and the shipment's
                    // remainder returns to zero.
                    cmatinfo.setQty(cmatinfo.getQty().subtract(matinfo.getRmqty()));
                    cmatinfo.setRmqty(cmatinfo.getQty());
                    matinfo.setRmqty(zerob);
                    break;
                }
                // 处理跨越多个版本问题
                if (prqty.compareTo(cmatinfo.getRmqty()) > 0) {
                    VerCostinfo costinfo = matverqty.get(cverid);
                    if (costinfo == null) {
                        costinfo = new VerCostinfo();
                    }
                    costinfo.setVerid(cverid);
                    costinfo.setVertype(cvertype);
                    costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
                    matverqty.put(cverid, costinfo);
                    matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));
                    cmatinfo.setQty(zerob);
                    cmatinfo.setRmqty(zerob);
                    continue;
                }
                // The remainder fits in this node: for 10 against a node with remaining 80 the
                // node becomes 70 and 70, 10 is recorded as consumed and the shipment is fully
                // netted.
                VerCostinfo costinfo = matverqty.get(cverid);
                if (costinfo == null) {
                    costinfo = new VerCostinfo();
                }
                costinfo.setVerid(cverid);
                costinfo.setVertype(cvertype);
                costinfo.setQty(costinfo.getQty().add(prqty));
                matverqty.put(cverid, costinfo);
                cmatinfo.setRmqty(cmatinfo.getRmqty().subtract(prqty));
                cmatinfo.setQty(cmatinfo.getRmqty());
                matinfo.setRmqty(zerob);
                break;
            }
            // 处理跨越多版本之间的周滚动
            BigDecimal thismtrqty = matinfo.getRmqty();
            Iterator<Entry<Long, VerCostinfo>> matverqtyitem = matverqty.entrySet().iterator();
            while (matverqtyitem.hasNext()) {
                Entry<Long, VerCostinfo> entry = matverqtyitem.next();
                VerCostinfo item = entry.getValue();
                // A remainder equal to a positive shipment quantity means nothing was consumed;
                // the whole shipment quantity is then written for the first entry the map yields
                // and the loop ends. Without an entry id it is added to reSet nodes of that
                // version and material on the shipment's bucket date, or a new node is created
                // there; with one, that node's quantity is set to it.
                if ((matinfo.getRmqty().compareTo(matinfo.getQty()) == 0) && matinfo.getQty().compareTo(zerob) > 0) {
                    // 处理全部滚动
                    if (item.getEid().compareTo(0L) <= 0) {
                        Date xvcurdate = pDate, xvcursdate = pDate;
                        String cvertype = loadVerAndType.get(item.getVerid());
                        if ("1".equals(cvertype)) {
                            xvcurdate = GetWeekTypeCurdate(pDate, cvertype);
                            Integer iweekstart = loadVerAndWeekStart.get(item.getVerid());
                            xvcursdate = GetWeekNodedate(xvcurdate, iweekstart);
                        }
                        boolean isfinditemx = false;
                        for (Matinfo updaeitem : reSet) {
                            if ((updaeitem.getNdate().compareTo(xvcurdate) != 0
                                && updaeitem.getNdate().compareTo(xvcursdate) != 0)
                                || !updaeitem.getVerid().equals(item.getVerid())
                                || !updaeitem.getMatid().equals(pid)) {
                                continue;
                            }
                            updaeitem.setQty(updaeitem.getQty().add(matinfo.getQty()));
                            isfinditemx = true;
                        }
                        if (!isfinditemx) {
                            Matinfo newinfo = new Matinfo();
                            reSet.add(newinfo);
                            newinfo.setVerid(item.getVerid());
                            newinfo.setMatid(pid);
                            newinfo.setNdate(xvcursdate);
                            newinfo.setQty(matinfo.getQty());
                        }
                        break;
                    } else {
                        for (Matinfo updaeitemx : reSet) {
                            if (updaeitemx.getEid().equals(item.getEid())) {
                                updaeitemx.setQty(matinfo.getQty());
                            }
                        }
                        break;
                    }
                }
                // 处理周滚动的数据
                if (item.getQty().compareTo(zerob) <= 0) {
                    continue;
                }
                // An entry without an entry id consumed only from nodes after the shipment date,
                // so its consumed amount is placed on the shipment's bucket date for that version,
                // on matching reSet nodes or on a new node.
                if (item.getEid().compareTo(0L) <= 0) {
                    Date vcurdate = pDate, vcursdate = pDate;
                    String cvertype = loadVerAndType.get(item.getVerid());
                    if ("1".equals(cvertype)) {
                        vcurdate = GetWeekTypeCurdate(pDate, cvertype);
                        Integer iweekstart = loadVerAndWeekStart.get(item.getVerid());
                        vcursdate = GetWeekNodedate(vcurdate, iweekstart);
                    }
                    boolean isfinditem = false;
                    for (Matinfo updaeitem : reSet) {
                        if ((updaeitem.getNdate().compareTo(vcurdate) != 0
                            && updaeitem.getNdate().compareTo(vcursdate) != 0)
                            || !updaeitem.getVerid().equals(item.getVerid()) || !updaeitem.getMatid().equals(pid)) {
                            continue;
                        }
                        updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
                        isfinditem = true;
                    }
                    if (!isfinditem) {
                        Matinfo newinfo = new Matinfo();
                        reSet.add(newinfo);
                        newinfo.setVerid(item.getVerid());
                        newinfo.setMatid(pid);
                        newinfo.setNdate(vcursdate);
                        newinfo.setQty(item.getQty());
                        if (thismtrqty.compareTo(zerob) > 0) {
                            newinfo.setQty(newinfo.getQty().add(thismtrqty));
                            newinfo.setIsmain(true);
                            thismtrqty = zerob;
                        }
                    }
                } else {
                    // An entry with an entry id points at its version's cut node, which is looked
                    // up in reSet and given the consumed amount.
                    for (Matinfo updaeitem : reSet) {
                        if (updaeitem.getEid().equals(item.getEid())) {
                            // 处理节点重新计算的合并
                            if (updaeitem.isIscutnode() && "1".equals(item.getVertype())
                                && updateeidlst.contains(item.getEid())) {
                                // Example for a weekly version: shipments consuming 30 and then 20
                                // from one cut node leave it at 50, because the first write
                                // replaces the node's quantity and the second adds to it; for
                                // other types every write replaces.
                                updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
                            } else {
                                updaeitem.setQty(item.getQty());
                            }
                            updateeidlst.add(item.getEid());
                            if (thismtrqty.compareTo(zerob) > 0) {
                                updaeitem.setIsmain(true);
                                updaeitem.setQty(updaeitem.getQty().add(thismtrqty));
                                thismtrqty = zerob;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return reSet;
    }

    /**
     * 处理子物料自滚动
     */
    private List<Matinfo> accDataSub(List<Matinfo> somat, List<Matinfo> vermat, Set<Long> VerAllMat,
        List<Matinfo> einfo) {
        // productSub maps a shipped material to the materials listed with it in MBOM-type
        // mds_productfamily rows; only shipments that accData left with a positive remainder and
        // that have such a list are processed here.
        Map<Long, List<Long>> productSub = getProductSub();
        List<Matinfo> reSet = new ArrayList<>(50000);
        // reSet starts as accData's result and eidlst is rebuilt from it, so nodes accData already
        // chose are not added a second time.
        reSet.addAll(einfo);
        List<Long> eidlst = new ArrayList<>();
        for (Matinfo eidinfo : reSet) {
            if (!eidlst.contains(eidinfo.getEid())) {
                eidlst.add(eidinfo.getEid());
            }
        }
        // 将需要更新的节点数据处理好，此处还没有判断发货取数数据
        Map<Long, String> loadVerAndType = LoadVerAndType();
        Map<Long, Integer> loadVerAndWeekStart = LoadVerAndWeekStart();
        for (Matinfo matinfo : somat) {
            Long pid = matinfo.getMatid();
            if (matinfo.getRmqty().compareTo(zerob) <= 0) {
                continue;
            }
            // 检查是否有子物料存在
            List<Long> lstSub = productSub.get(pid);
            if (lstSub == null) {
                continue;
            }
            // Keyed by "verid@@@matid" so consumption from different versions and listed materials
            // is kept apart.
            Map<String, VerCostinfo> matverqty = new HashMap<>(200);
            Date pDate = matinfo.getNdate();
            Long mainverid = 0L, tmpeid = 0L, tmpmatid = 0L;
            for (Matinfo cmatinfo : vermat) {
                Long cid = cmatinfo.getMatid();
                if (!VerAllMat.contains(cid)) {
                    continue;
                }
                Long ceid = cmatinfo.getEid();
                Long cverid = cmatinfo.getVerid();
                String cvertype = loadVerAndType.get(cverid);
                // This test runs before the listed-material filter, so once one listed material
                // passes the date filter the walk stops at the next node of any other material;
                // with vermat sorted, a shipment therefore consumes from only one listed material.
                if (tmpmatid.compareTo(0L) > 0 && !tmpmatid.equals(cid)) {
                    break;
                }
                Date cwDate = pDate, cwsDate = cwDate;
                if ("1".equals(cvertype)) {
                    cwDate = GetWeekTypeCurdate(matinfo.getNdate(), cvertype);
                    Integer iweekstart = loadVerAndWeekStart.get(cverid);
                    cwsDate = GetWeekNodedate(cwDate, iweekstart);
                }
                // Only nodes of listed materials on or after the shipment's bucket date are
                // consumed; the netting steps below follow accData, but a cut node here is not
                // flagged iscutnode.
                if (!lstSub.contains(cid) || cmatinfo.getNdate().compareTo(cwDate) < 0) {
                    continue;
                }
                StringBuilder vermatkey = new StringBuilder();
                vermatkey.append(cverid);
                vermatkey.append("@@@");
                vermatkey.append(cid);
                tmpmatid = cid;
                // 处理发货数据 预测版本之前也要处理
                BigDecimal prqty = matinfo.getRmqty();
                // 处理剩余需求为零的数据
                if (prqty.compareTo(zerob) == 0) {
                    break;
                }
                if (prqty.compareTo(zerob) < 0) {
                    if (!mainverid.equals(cverid)) {
                        continue;
                    }
                }
                if (!eidlst.contains(ceid)) {
                    reSet.add(cmatinfo);
                    eidlst.add(ceid);
                }
                if (cmatinfo.getNdate().compareTo(cwDate) == 0 || cmatinfo.getNdate().compareTo(cwsDate) == 0) {
                    mainverid = cmatinfo.getVerid();
                    if (tmpeid.compareTo(0L) == 0) {
                        tmpeid = cmatinfo.getEid();
                    }
                    // 取未扣的数据 之前未扣数据都看成未扣数据，所以从未扣集合中找
                    matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));
                    if (cmatinfo.getRmqty().compareTo(prqty) >= 0) {
                        VerCostinfo costinfo = matverqty.get(vermatkey.toString());
                        if (costinfo == null) {
                            costinfo = new VerCostinfo();
                        }
                        costinfo.setVerid(cverid);
                        costinfo.setVertype(cvertype);
                        costinfo.setEid(ceid);
                        costinfo.setMatid(cid);
                        costinfo.setQty(costinfo.getQty().add(prqty));
                        matverqty.put(vermatkey.toString(), costinfo);
                    } else {
                        VerCostinfo costinfo = matverqty.get(vermatkey.toString());
                        if (costinfo == null) {
                            costinfo = new VerCostinfo();
                        }
                        costinfo.setVerid(cverid);
                        costinfo.setEid(ceid);
                        costinfo.setVertype(cvertype);
                        costinfo.setMatid(cid);
                        costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
                        matverqty.put(vermatkey.toString(), costinfo);
                    }
                    cmatinfo.setRmqty(zerob);
                    continue;
                }
                // 处理扣减截断到当前版本两种情况，此处为截断
                if (prqty.compareTo(zerob) < 0) {
                    // As in accData, a negative remainder from the cut node is added to the next
                    // node of the same version, e.g. -70 on a node of 50 gives 120, and the
                    // shipment's remainder returns to zero.
                    cmatinfo.setQty(cmatinfo.getQty().subtract(matinfo.getRmqty()));
                    cmatinfo.setRmqty(cmatinfo.getQty());
                    matinfo.setRmqty(zerob);
                    break;
                }
                // 处理跨越多个版本问题
                if (prqty.compareTo(cmatinfo.getRmqty()) > 0) {
                    VerCostinfo costinfo = matverqty.get(vermatkey.toString());
                    if (costinfo == null) {
                        costinfo = new VerCostinfo();
                    }
                    costinfo.setVerid(cverid);
                    costinfo.setMatid(cid);
                    costinfo.setVertype(cvertype);
                    costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
                    matverqty.put(vermatkey.toString(), costinfo);
                    matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));
                    cmatinfo.setQty(zerob);
                    cmatinfo.setRmqty(zerob);
                    continue;
                }
                VerCostinfo costinfo = matverqty.get(vermatkey.toString());
                if (costinfo == null) {
                    costinfo = new VerCostinfo();
                }
                costinfo.setVerid(cverid);
                costinfo.setMatid(cid);
                costinfo.setVertype(cvertype);
                costinfo.setQty(costinfo.getQty().add(prqty));
                matverqty.put(vermatkey.toString(), costinfo);
                cmatinfo.setRmqty(cmatinfo.getRmqty().subtract(prqty));
                cmatinfo.setQty(cmatinfo.getRmqty());
                matinfo.setRmqty(zerob);
                break;
            }
            // 处理跨越多版本之间的周滚动
            if (matinfo.getRmqty().compareTo(matinfo.getQty()) == 0) {
                continue;
            }
            Iterator<Entry<String, VerCostinfo>> matverqtyitem = matverqty.entrySet().iterator();
            while (matverqtyitem.hasNext()) {
                Entry<String, VerCostinfo> entry = matverqtyitem.next();
                VerCostinfo item = entry.getValue();
                // 处理周滚动的数据
                if (item.getQty().compareTo(zerob) <= 0) {
                    continue;
                }
                Date cxyDate = pDate, cxysDate = pDate;
                String cvertype = loadVerAndType.get(item.getVerid());
                if ("1".equals(cvertype)) {
                    cxyDate = GetWeekTypeCurdate(pDate, cvertype);
                    Integer iweekstart = loadVerAndWeekStart.get(item.getVerid());
                    cxysDate = GetWeekNodedate(cxyDate, iweekstart);
                }
                // With an entry id the consumed amount is added to that node's current quantity,
                // unlike accData, which replaces the cut node's quantity.
                if (item.getEid().compareTo(0L) > 0) {
                    for (Matinfo updaeitem : reSet) {
                        if (updaeitem.getEid().equals(item.getEid())) {
                            updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
                            break;
                        }
                    }
                } else {
                    // Without an entry id the amount is added to reSet nodes of the same version
                    // and listed material on the bucket date, or a new node is created on the
                    // weekday-shifted date.
                    boolean isfinditem = false;
                    for (Matinfo updaeitem : reSet) {
                        if ((updaeitem.getNdate().compareTo(cxyDate) != 0
                            && updaeitem.getNdate().compareTo(cxysDate) != 0)
                            || !updaeitem.getVerid().equals(item.getVerid())
                            || !updaeitem.getMatid().equals(item.getMatid())) {
                            continue;
                        }
                        updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
                        isfinditem = true;
                    }
                    if (!isfinditem) {
                        Matinfo newinfo = new Matinfo();
                        reSet.add(newinfo);
                        newinfo.setVerid(item.getVerid());
                        newinfo.setMatid(item.getMatid());
                        newinfo.setNdate(cxysDate);
                        newinfo.setQty(item.getQty());
                    }
                }
                // 处理为主件的扣减
                for (Matinfo cutitem : reSet) {
                    if (!pid.equals(cutitem.getMatid())) {
                        continue;
                    }
                    if ((cxyDate.compareTo(cutitem.getNdate()) == 0 || cxysDate.compareTo(cutitem.getNdate()) == 0)
                        && cutitem.isIsmain()) {
                        // The same amount is then taken off the shipped material's ismain node on
                        // that date, which got the uncovered remainder in accData, but only where
                        // the result stays positive: an ismain node of 50 with 20 consumed becomes
                        // 30, while 60 consumed leaves it alone and the search moves on.
                        BigDecimal subqty = cutitem.getQty().subtract(item.getQty());
                        if (subqty.compareTo(zerob) <= 0) {
                            continue;
                        }
                        cutitem.setQty(subqty);
                        break;
                    }
                }
            }
        }
        return reSet;
    }

    /**
     * Type "0" or null returns the date unchanged. Any other type returns getDateWeekMonday(date,
     * WeekFirst), cached per instance. The cache key is the exact Date, so different times on one
     * day are cached separately.
     */
    private Date GetWeekTypeCurdate(Date thisdate, String datetype) {
        if (datetype == null || "0".equals(datetype)) {
            return thisdate;
        } else {
            Date getdate = mapdate.get(thisdate);
            if (getdate == null) {
                getdate = SetOffCommonUtil.getDateWeekMonday(thisdate, SetOffCommonUtil.WeekFirst);
                mapdate.put(thisdate, getdate);
            }
            return getdate;
        }
    }

    /**
     * Offset 0 returns the date unchanged; any other offset returns SetOffCommonUtil.cutDate(date,
     * offset), cached per offset and exact date in mapNodedate.
     */
    private Date GetWeekNodedate(Date thisdate, Integer xtag) {
        if (xtag == 0) {
            return thisdate;
        }
        Map<Date, Date> tagmap = mapNodedate.get(xtag);
        Date getdate;
        if (tagmap != null) {
            getdate = tagmap.get(thisdate);
            if (getdate == null) {
                getdate = SetOffCommonUtil.cutDate(thisdate, xtag);
                tagmap.put(thisdate, getdate);
            }
        } else {
            getdate = SetOffCommonUtil.cutDate(thisdate, xtag);
            tagmap = new HashMap<>(10000);
            tagmap.put(thisdate, getdate);
            mapNodedate.put(xtag, tagmap);
        }
        return getdate;
    }

    /**
     * Builds a map from each materielitem to its distinct materielpbom values across MBOM-type
     * product family rows; a repeated pair is stored once.
     */
    private Map<Long, List<Long>> getProductSub() {
        String selstring = "materielitem,materielpbom";
        QFilter qFilter = new QFilter("bomtype", "=", "MBOM");
        QFilter[] qfs = {qFilter};
        DynamicObjectCollection proItem = QueryServiceHelper.query("mds_productfamily", selstring, qfs);
        Map<Long, List<Long>> proMap = new HashMap<>();
        for (DynamicObject item : proItem) {
            Long cid = item.getLong("materielitem");
            Long pid = item.getLong("materielpbom");
            if (proMap.containsKey(cid)) {
                List<Long> pidlst = proMap.get(cid);
                if (!pidlst.contains(pid)) {
                    pidlst.add(pid);
                }
            } else {
                List<Long> pidlst = new ArrayList<>();
                pidlst.add(pid);
                proMap.put(cid, pidlst);
            }
        }
        return proMap;
    }

    /**
     * Splits the netted nodes into updates of existing detail rows and inserts of new ones;
     * updates run first, in batches, and inserts follow through addMatAtyToDb.
     */
    private void writeBackToDb(List<Matinfo> accdata, Map<Long, Long> VeraddIdMap) {
        // 存在的执行更新，删除的执行更新为0 不存在的执行新增
        String updateSeqSql = "update t_mds_fcdatadtlent set FFCQTY = ? "
            + "where fentryid = ? ";
        List<Object[]> updateSeqList = new ArrayList<>(10000);
        int seq = 1;
        List<Matinfo> adddata = new ArrayList<>();
        for (Matinfo matinfo : accdata) {
            // 跳过最大日期占位节点
            if (matinfo.getEid().compareTo(-999L) <= 0) {
                continue;
            }
            // Nodes with entry id 0 and receive-derived nodes, whose id is a T_MDS_RECEIVEDATA fid
            // and not a detail entry id, become inserts; every other node overwrites FFCQTY on its
            // existing fentryid.
            if (matinfo.getEid().compareTo(0L) == 0 || matinfo.isIsoldnode()) {
                adddata.add(matinfo);
            } else {
                updateSeqList.add(new Object[] {matinfo.getQty(), matinfo.getEid()});
                // seq starts at 1, so a batch is sent after every 10000th update row and the rest
                // goes after the loop; for 25000 rows that is two full batches and one of 5000.
                if (seq % 10000 == 0) {
                    dbExecuteBatch(updateSeqSql, updateSeqList);
                    updateSeqList.clear();
                }
                seq++;
            }
        }
        if (!updateSeqList.isEmpty()) {
            dbExecuteBatch(updateSeqSql, updateSeqList);
        }
        addMatAtyToDb(adddata, VeraddIdMap);
    }

    private void addMatAtyToDb(List<Matinfo> adddata, Map<Long, Long> VeraddIdMap) {
        // One id is drawn per candidate row, and index advances only for rows actually inserted,
        // so inserted rows take ids from the front of the array.
        long[] ids = ORM.create().genLongIds("mds_data", adddata.size());
        List<Object[]> addParamsList = new ArrayList<>(1000);
        int index = 0;
        String addsql =
            "insert into t_mds_fcdatadtlent(fid,fentryid,fseq,fmaterialid,fdatenode,ffcqty) values(?,?,?,?,?,?) ";
        for (Matinfo matinfo : adddata) {
            Long fid = VeraddIdMap.get(matinfo.getVerid());
            // Rows are skipped when their version has no t_mds_fcdata head or their quantity is
            // negative; a zero quantity is inserted only for receive-derived nodes.
            if (fid == null || matinfo.getQty().compareTo(zerob) < 0) {
                continue;
            }
            if (matinfo.getQty().compareTo(zerob) == 0 && !matinfo.isIsoldnode()) {
                continue;
            }
            Object[] param = {fid, ids[index], 0, matinfo.getMatid(), matinfo.getNdate2(), matinfo.getQty()};
            addParamsList.add(param);
            // The flush test runs before index++, so the first inserted row is sent alone and
            // later batches hold 1000 rows each, e.g. rows 2 to 1001 together.
            if (index % 1000 == 0) {
                dbExecuteBatch(addsql, addParamsList);
                addParamsList.clear();
            }
            index++;
        }
        if (!addParamsList.isEmpty()) {
            dbExecuteBatch(addsql, addParamsList);
        }
    }

    private void dbExecuteBatch(String sql, List<Object[]> params) {
        // Every batch statement in this class goes to the scm database route.
        DB.executeBatch(DBRoute.of("scm"), sql, params);
    }

    /**
     * Reloads the bill from storage on each call, so an execstatus of C saved while this run is in
     * progress is seen at the next step boundary.
     */
    private boolean stopexec(Long weekrollid) {
        DynamicObject weekrollset = BusinessDataServiceHelper.loadSingle(weekrollid, "mds_weekroll");
        if ("C".equals(weekrollset.getString("execstatus"))) {
            return true;

        }
        return false;
    }

    /**
     * Reads every t_mds_fcdata head into a version-to-fid map; when two heads share a version the
     * later row read wins. Query failures are rethrown as KDBizException carrying only the
     * original message.
     */
    private Map<Long, Long> LoadVerAndIdMap() {
        Map<Long, Long> ids = new HashMap<>(5000);
        String sqlbd = " select ffcvrnnum,fid from t_mds_fcdata  ";
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxx", DBRoute.of("scm"), sqlbd)) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                ids.put(rs.getLong(0), rs.getLong(1));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return ids;
    }

    /**
     * Reads every t_mds_vrds row into a version-to-fcytype map; callers here only test for "0" and
     * "1".
     */
    private Map<Long, String> LoadVerAndType() {
        Map<Long, String> ids = new HashMap<>(5000);
        String sqlbd = " select fid,fcytype from t_mds_vrds ";
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxx", DBRoute.of("scm"), sqlbd)) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                ids.put(rs.getLong(0), rs.getString(1));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return ids;
    }

    /**
     * Maps fdayofweek names to offsets TUE 1 through SUN 6; any other value, MON included, gives
     * 0, which GetWeekNodedate treats as no shift. The name is upper-cased first, so matching
     * ignores case.
     */
    private Map<Long, Integer> LoadVerAndWeekStart() {
        Map<Long, Integer> ids = new HashMap<>(5000);
        String sqlbd = " select fid,fdayofweek from t_mds_vrds ";
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxx", DBRoute.of("scm"), sqlbd)) {
            Integer iWeekStart = 0;
            while (ds.hasNext()) {
                Row rs = ds.next();
                String datetype = rs.getString(1).toUpperCase();
                switch (datetype) {
                    case "TUE":
                        iWeekStart = 1;
                        break;
                    case "WED":
                        iWeekStart = 2;
                        break;
                    case "THU":
                        iWeekStart = 3;
                        break;
                    case "FRI":
                        iWeekStart = 4;
                        break;
                    case "SAT":
                        iWeekStart = 5;
                        break;
                    case "SUN":
                        iWeekStart = 6;
                        break;
                    default:
                        iWeekStart = 0;
                        break;
                }
                ids.put(rs.getLong(0), iWeekStart);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return ids;
    }

    /**
     * The inner query yields one row per distinct date node among the version's detail rows and
     * the outer count(*) counts them; verid is a Long, so it concatenates as a plain number.
     */
    private int VerDateNodeCount(Long verid) {
        int icount = 0;
        StringBuilder sqlbd = new StringBuilder();
        sqlbd.append(
            " select count(*) aa from (select b.fdatenode from  t_mds_fcdata a inner join  t_mds_fcdatadtlent b on a.fid=b.fid where a.ffcvrnnum= ");
        sqlbd.append(verid);
        sqlbd.append(" group by b.fdatenode  order by b.fdatenode) tt ");
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxxcount", DBRoute.of("scm"), sqlbd.toString())) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                icount = rs.getInteger(0);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return icount;
    }

    /**
     * Loads every dated node of the given versions: detail rows from t_mds_fcdatadtlent plus
     * receive rows from T_MDS_RECEIVEDATA, each material, version and date kept once.
     */
    private List<Matinfo> LoadVer(DynamicObjectCollection lstVer, Boolean runatonce) {
        Set<String> ids = new HashSet<>(20);
        for (DynamicObject veritem : lstVer) {
            // Version ids are joined as strings into an IN list; execWeekRoll checked verlst is
            // non-empty before calling, so the list has at least one id.
            ids.add(veritem.getString("verid.id"));
        }
        StringBuilder sqlbd = new StringBuilder();
        List<Matinfo> detaillist = new ArrayList<>(50000), reslist = new ArrayList<>(50000);
        Set<String> mdsmidverlist = new HashSet<>(10000), mdsmidverdatelist = new HashSet<>(10000);
        sqlbd.append(
            "select b.fentryid xx,b.fmaterialid yy,b.fdatenode zz,b.FFCQTY tt,a.ffcvrnnum kk from t_mds_fcdata a inner join ");
        sqlbd.append(" t_mds_vrds c on  a.ffcvrnnum=c.fid inner join ");
        sqlbd.append(" t_mds_fcdatadtlent b on a.fid=b.fid where a.ffcvrnnum in (");
        sqlbd.append(String.join(",", ids));
        // Ordered by version number, material and date, so when one material, version and date has
        // several detail rows the first one read is the one kept below.
        sqlbd.append(") order by c.fnumber,b.fmaterialid,b.fdatenode ");
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadver", DBRoute.of("scm"), sqlbd.toString())) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                StringBuilder tmpsb = new StringBuilder();
                tmpsb.append(rs.getString(1));
                tmpsb.append("@@@");
                tmpsb.append(rs.getString(4));
                // mdsmidverlist records material@@@version pairs that have detail rows, and
                // mdsmidverdatelist extends the key with the date to keep only the first row per
                // triple.
                mdsmidverlist.add(tmpsb.toString());
                tmpsb.append("@@@");
                tmpsb.append(rs.getString(2));
                if (mdsmidverdatelist.contains(tmpsb.toString())) {
                    continue;
                } else {
                    mdsmidverdatelist.add(tmpsb.toString());
                }
                detaillist.add(setMatinfo(rs, Boolean.FALSE));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        sqlbd = new StringBuilder();
        sqlbd.append(
            "select b.fid xx,b.fmaterialid yy,b.ftargetdate zz,b.fqty tt,b.ffcvrnnum kk from T_MDS_RECEIVEDATA b");
        sqlbd.append(" inner join t_mds_vrds c on  b.ffcvrnnum=c.fid  ");
        sqlbd.append("  where b.ffcvrnnum in (");
        sqlbd.append(String.join(",", ids));
        sqlbd.append(") order by c.fnumber ");
        try (DataSet ds = DB.queryDataSet("mdsweekrollloadver", DBRoute.of("scm"), sqlbd.toString())) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                StringBuilder tmpsb = new StringBuilder();
                tmpsb.append(rs.getString(1));
                tmpsb.append("@@@");
                tmpsb.append(rs.getString(4));
                // Receive rows are kept only for pairs that already have detail rows and only on
                // dates no detail row or earlier receive row covers; they are marked as old nodes.
                if (!mdsmidverlist.contains(tmpsb.toString())) {
                    continue;
                }
                tmpsb.append("@@@");
                tmpsb.append(rs.getString(2));
                if (mdsmidverdatelist.contains(tmpsb.toString())) {
                    continue;
                } else {
                    mdsmidverdatelist.add(tmpsb.toString());
                }
                reslist.add(setMatinfo(rs, Boolean.TRUE));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // Receive-derived nodes come first and detail nodes after; execWeekRoll re-sorts the list
        // after adding placeholders.
        reslist.addAll(detaillist);
        return reslist;
    }

    /**
     * Column positions follow the xx to kk aliases shared by both LoadVer queries: entry id,
     * material, date, quantity, version. The remaining quantity starts equal to the loaded
     * quantity.
     */
    private Matinfo setMatinfo(Row rs, Boolean isold) {
        Matinfo item = new Matinfo();
        item.setEid(rs.getLong(0));
        item.setMatid(rs.getLong(1));
        item.setNdate(rs.getDate(2));
        item.setQty(rs.getBigDecimal(3));
        item.setRmqty(item.getQty());
        item.setVerid(rs.getLong(4));
        item.setIsoldnode(isold);
        return item;
    }

    /**
     * Collects the material ids present in any loaded node; duplicates collapse in the set.
     */
    private Set<Long> addVerAllMat(List<Matinfo> lstnode) {
        Set<Long> idSet = new HashSet<>(50000);
        for (Matinfo item : lstnode) {
            idSet.add(item.getMatid());
        }
        return idSet;
    }

    /**
     * Adds one placeholder node per material and version pair with entry id -999, which
     * writeBackToDb skips, dated later than any real node; placeholders are put in front of the
     * input nodes and the caller's sort positions them.
     */
    private List<Matinfo> addMaxDateNode(List<Matinfo> lstnode) {
        List<String> matandverid = new ArrayList<>(50000);
        StringBuilder sBuilder = new StringBuilder();
        List<Matinfo> res = new ArrayList<>(100000);
        for (Matinfo item : lstnode) {
            sBuilder = new StringBuilder();
            sBuilder.append(item.getMatid());
            sBuilder.append("@@@");
            sBuilder.append(item.getVerid());
            if (!matandverid.contains(sBuilder.toString())) {
                matandverid.add(sBuilder.toString());
                Matinfo maxinfo = new Matinfo();
                maxinfo.setEid(-999L);
                maxinfo.setMatid(item.getMatid());
                maxinfo.setNdate(SetOffCommonUtil.stringToDate("2299-01-01"));
                maxinfo.setVerid(item.getVerid());
                res.add(maxinfo);
            }
        }
        res.addAll(lstnode);
        return res;
    }

    /**
     * The first setting entry's list is taken as it is, and each later list is merged into it by
     * mergeData; an empty lstSet gives an empty list.
     */
    private List<Matinfo> LoadCommonData(DynamicObjectCollection lstSet) {
        List<Matinfo> somat = new ArrayList<>(10000);
        for (DynamicObject setitem : lstSet) {
            List<Matinfo> itemdata = genCommonRecords(setitem);
            if (somat.isEmpty()) {
                somat.addAll(itemdata);
            } else {
                somat = mergeData(somat, itemdata);
            }
        }
        return somat;
    }

    /**
     * Each sub item is added into the first main item with the same material and date, its
     * quantity summed and the remaining reset to the sum, e.g. 10 plus 5 gives 15 and 15;
     * unmatched items are appended and can absorb later sub items. Items already in the main list
     * are not merged with each other.
     */
    private List<Matinfo> mergeData(List<Matinfo> mainlst, List<Matinfo> sublst) {
        for (Matinfo subitem : sublst) {
            boolean finitem = false;
            for (Matinfo mainitem : mainlst) {
                if (!subitem.getMatid().equals(mainitem.getMatid())) {
                    continue;
                }
                if (subitem.getNdate().compareTo(mainitem.getNdate()) != 0) {
                    continue;
                }
                mainitem.setQty(mainitem.getQty().add(subitem.getQty()));
                mainitem.setRmqty(mainitem.getQty());
                finitem = true;
                break;
            }
            if (!finitem) {
                mainlst.add(subitem);
            }
        }
        return mainlst;
    }

    /**
     * The field list is built from a HashSet, so its order can vary; the query results are read by
     * field name, not by position.
     */
    private String getDataSourceSelectors() {
        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("billfieldtransfer");
        selectors.add("filter_tag");
        return String.join(",", selectors);
    }

    /**
     * Lists the mapping fields genCommonRecords and getOtherBillSearchField read; entryentity
     * fields make the query return one row per mapping entry.
     */
    private String getTransferSelectors() {
        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("filter_tag");
        selectors.add("destbill.id");
        selectors.add("srcbill.id");
        selectors.add("entryentity.destfieldflag");
        selectors.add("entryentity.sourcefieldflag");
        selectors.add("entryentity.converttype");
        selectors.add("entryentity.calculateexc");
        selectors.add("entryentity.calculatetext");
        return String.join(",", selectors);
    }

    /**
     * Restores a version from the backup this job holds: if none exists it takes one now and
     * returns 0, otherwise it replaces the version's detail and receive rows with the backup rows
     * and returns their count.
     */
    private Long returnVerData(Long verid, Long wrid, Long fid) {
        StringBuilder cBuilder = new StringBuilder();
        // Backup rows whose head no longer exists in t_mds_fcdata are removed first, so they are
        // neither counted nor restored.
        cBuilder.append(" delete from T_MDS_FCDATADTLENTBK where fid not in(select fid from t_mds_fcdata);");
        DB.execute(DBRoute.of("scm"), cBuilder.toString());
        cBuilder = new StringBuilder();
        cBuilder.append("select count(*) from  t_mds_fcdatadtlentbk where fverid=? and fweekrollid=?;");
        Long res = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid, wrid}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return 0L;
            }
        });
        // Without a backup for this job and version the current data is left as it is and only
        // backed up, so a later restore has something to return to.
        if (res.compareTo(0L) == 0) {
            backupVerData(verid, wrid, fid);
            return 0L;
        }
        cBuilder = new StringBuilder();
        cBuilder.append(" delete from t_mds_fcdatadtlent where fid not in(select fid from t_mds_fcdata);");
        DB.execute(DBRoute.of("scm"), cBuilder.toString());
        cBuilder = new StringBuilder();
        // All detail and receive rows of the version are deleted before the copy so the restored
        // set replaces the current rows instead of adding to them.
        cBuilder
            .append("delete from t_mds_fcdatadtlent where fid in( select fid from t_mds_fcdata where ffcvrnnum =? ); ");
        DB.execute(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid});
        cBuilder = new StringBuilder();
        cBuilder.append("delete from T_MDS_RECEIVEDATA  where ffcvrnnum =? ; ");
        DB.execute(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid});
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("Insert into  t_mds_fcdatadtlent(");
        sBuilder.append(" fid,");
        sBuilder.append("fentryid,");
        sBuilder.append("fseq,");
        sBuilder.append("fmaterialid,");
        sBuilder.append("fcycletyped,");
        sBuilder.append("fdatenode,");
        sBuilder.append("ffcqty,");
        sBuilder.append("fnowqty,");
        sBuilder.append("fqtysrc,");
        sBuilder.append("fplangp,");
        sBuilder.append("fwriteoffnum,");
        sBuilder.append("fprodorg,");
        sBuilder.append("fbaseunitid,");
        sBuilder.append("fremark)");
        sBuilder.append(" select ");
        sBuilder.append(" fid,");
        sBuilder.append("fentryid,");
        sBuilder.append("fseq,");
        sBuilder.append("fmaterialid,");
        sBuilder.append("fcycletyped,");
        sBuilder.append("fdatenode,");
        sBuilder.append("ffcqty,");
        sBuilder.append("fnowqty,");
        sBuilder.append("fqtysrc,");
        sBuilder.append("fplangp,");
        sBuilder.append("fwriteoffnum,");
        sBuilder.append("fprodorg,");
        sBuilder.append("fbaseunitid,");
        sBuilder.append("fremark");
        sBuilder.append(" from t_mds_fcdatadtlentbk  ");
        sBuilder.append(" where fverid=? and fweekrollid=?; ");
        // The backup rows are copied back with their stored fid and entry ids; the count returned
        // is the one read before the deletes.
        DB.execute(DBRoute.of("scm"), sBuilder.toString(), new Object[] {verid, wrid});
        return res;
    }

    /**
     * Takes at most one backup per job and version: if any backup row exists for the pair it
     * returns 0 and leaves that backup untouched, so repeated runs keep restoring to the first
     * snapshot.
     */
    private Long backupVerData(Long verid, Long wrid, Long fid) {
        StringBuilder cBuilder = new StringBuilder();
        cBuilder.append(" delete from T_MDS_FCDATADTLENTBK where fid not in(select fid from t_mds_fcdata);");
        DB.execute(DBRoute.of("scm"), cBuilder.toString());
        cBuilder = new StringBuilder();
        cBuilder.append("  select count(*) from T_MDS_FCDATADTLENTBK where fweekrollid=? and fverid=?");
        Integer bkcount = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] {wrid, verid}, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        });
        if (bkcount > 0) {
            return 0L;
        }
        cBuilder = new StringBuilder();
        cBuilder.append(" delete from t_mds_fcdatadtlent where fid not in(select fid from t_mds_fcdata);");
        DB.execute(DBRoute.of("scm"), cBuilder.toString());
        cBuilder = new StringBuilder();
        cBuilder.append(" select count(*) from t_mds_fcdata a inner join ");
        cBuilder.append(" t_mds_fcdatadtlent b on a.fid=b.fid ");
        cBuilder.append(" where a.ffcvrnnum=?; ");
        Integer dtlcount =
            DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid}, rs -> {
                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    return 0;
                }
            });
        cBuilder = new StringBuilder();
        cBuilder.append(" select count(*) from T_MDS_RECEIVEDATA b where b.ffcvrnnum=? ");
        Integer receivecount =
            DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] {verid}, rs -> {
                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    return 0;
                }
            });
        // mdsmidlist holds materials that have detail rows, and hassame holds material@@@date keys
        // already written; detail rows are processed first, so they win over receive rows with the
        // same key.
        Set<Long> mdsmidlist = new HashSet<>(10000);
        Set<String> hassame = new HashSet<>(100000);
        String addsql =
            "insert into T_MDS_FCDATADTLENTBK(fid,fentryid,fseq,fmaterialid,fdatenode,ffcqty,fplangp,fweekrollid,fverid) values(?,?,?,?,?,?,?,?,?) ";
        if (dtlcount > 0) {
            // dtlcount and receivecount size the id generation, so each counted row has an id even
            // if it is skipped later.
            long[] ids = ORM.create().genLongIds("mds_data", dtlcount);
            List<Object[]> addParamsList = new ArrayList<>(10000);
            // Rows are read by position as material, date and quantity, matching
            // getSelectFcdataSql; fseq and fplangp are stored as 0 and every row carries the head
            // fid, job id and version id.
            try (DataSet ds = DB.queryDataSet("backfcdatadtlent", DBRoute.of("scm"), getSelectFcdataSql(verid))) {
                int index = 0;
                while (ds.hasNext()) {
                    Row rs = ds.next();
                    BigDecimal xqty = rs.getBigDecimal(2);
                    mdsmidlist.add(rs.getLong(0));
                    String sameString = getSameString(rs);
                    if (hassame.contains(sameString)) {
                        continue;
                    }
                    hassame.add(sameString);
                    Object[] param = {fid, ids[index], 0, rs.getLong(0), rs.getDate(1), xqty, 0, wrid, verid};
                    addParamsList.add(param);
                    // As in addMatAtyToDb, the flush test precedes index++, so the first inserted
                    // row is sent alone and then batches of 10000 follow.
                    if (index % 10000 == 0) {
                        dbExecuteBatch(addsql, addParamsList);
                        addParamsList.clear();
                    }
                    index++;
                }
                if (!addParamsList.isEmpty()) {
                    dbExecuteBatch(addsql, addParamsList);
                }
            }
        }
        if (receivecount > 0) {
            long[] ids = ORM.create().genLongIds("mds_data", receivecount);
            List<Object[]> addParamsList = new ArrayList<>(10000);
            try (DataSet ds = DB.queryDataSet("backRECEIVEDATA", DBRoute.of("scm"), getSelectReceiveSql(verid))) {
                int index = 0;
                while (ds.hasNext()) {
                    Row rs = ds.next();
                    // Receive rows are backed up only for materials that also have detail rows.
                    if (!mdsmidlist.contains(rs.getLong(0))) {
                        continue;
                    }
                    BigDecimal xqty = rs.getBigDecimal(2);
                    String sameString = getSameString(rs);
                    if (hassame.contains(sameString)) {
                        continue;
                    }
                    hassame.add(sameString);
                    Object[] param = {fid, ids[index], 0, rs.getLong(0), rs.getDate(1), xqty, 0, wrid, verid};
                    addParamsList.add(param);
                    if (index % 10000 == 0) {
                        dbExecuteBatch(addsql, addParamsList);
                        addParamsList.clear();
                    }
                    index++;
                }
                if (!addParamsList.isEmpty()) {
                    dbExecuteBatch(addsql, addParamsList);
                }
            }
        }
        // The returned figure is the raw detail count plus the raw receive count read before
        // filtering, so it can exceed the rows written: 120 and 30 give 150 even if ten rows were
        // skipped as duplicates.
        return dtlcount.longValue() + receivecount.longValue();
    }

    /**
     * Builds the duplicate key from column 0 and column 1, which both backup select queries fill
     * with material and date.
     */
    private String getSameString(Row rs) {
        StringBuilder samestr = new StringBuilder();
        samestr.append(rs.getLong(0));
        samestr.append("@@@");
        samestr.append(rs.getDate(1));
        return samestr.toString();
    }

    /**
     * Column order material, date, quantity is what backupVerData and getSameString read by
     * position.
     */
    private String getSelectReceiveSql(Long verid) {
        StringBuilder cBuilder = new StringBuilder();
        cBuilder.append("select ");
        cBuilder.append("b.fmaterialid,");
        cBuilder.append("b.ftargetdate,");
        cBuilder.append("b.fqty");
        cBuilder.append(" from T_MDS_RECEIVEDATA b where b.ffcvrnnum= ");
        cBuilder.append(verid);
        cBuilder.append(';');
        return cBuilder.toString();
    }

    /**
     * Returns the version's detail rows with the same material, date, quantity column order as
     * getSelectReceiveSql.
     */
    private String getSelectFcdataSql(Long verid) {
        StringBuilder cBuilder = new StringBuilder();
        cBuilder.append("select ");
        cBuilder.append("b.fmaterialid,");
        cBuilder.append("b.fdatenode,");
        cBuilder.append("b.ffcqty");
        cBuilder.append(" from t_mds_fcdata a inner join ");
        cBuilder.append(" t_mds_fcdatadtlent b on a.fid=b.fid ");
        cBuilder.append(" where  a.ffcvrnnum=");
        cBuilder.append(verid);
        cBuilder.append(';');
        return cBuilder.toString();
    }

    /**
     * Appends one step to the bill's log and saves the whole bill, so every step is stored as soon
     * as it is logged.
     */
    private void AddtoolSpeed(DynamicObject bill, String stepname, Long datacount, Date sDate, Date eDate,
        String reString, String remrk, int per) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("logentry");
        DynamicObjectType sType = entrys.getDynamicObjectType();
        DynamicObject entry = new DynamicObject(sType);
        // A positive per adds to calculatepro, capped at 100, e.g. 90 plus 20 gives 100; per of
        // zero or below resets progress to 0, which every failure call in execWeekRoll except the
        // per-version and history-sync failures does.
        if (per > 0) {
            BigDecimal bval = bill.getBigDecimal(CALCULATEPRO).add(new BigDecimal(per));
            if (bval.compareTo(new BigDecimal(100)) > 0) {
                bill.set(CALCULATEPRO, 100);
            } else {
                bill.set(CALCULATEPRO, bval);
            }
        } else {
            bill.set(CALCULATEPRO, 0);
        }
        // A result equal to the localized failure text sets execstatus to B; success entries leave
        // execstatus unchanged.
        if (ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common").equals(reString)) {
            bill.set("execstatus", "B");
        }
        // Step numbers continue from the current log size, and since execWeekRoll clears logentry
        // at the start, entries in one run count from 1.
        entry.set("entrystepseq", String.valueOf(entrys.size() + 1));
        entry.set("seq", entrys.size() + 1);
        entry.set("entrystepname", stepname);
        entry.set("entryprocessdata", datacount);
        entry.set("entryoperatmin", SetOffCommonUtil.calLastedTime(sDate, eDate));
        entry.set("entryresult", reString);
        // Messages longer than 1000 characters are cut to their first 900; shorter messages are
        // stored whole.
        if (remrk.length() > 1000) {
            entry.set("entrydetailmsg", remrk.substring(0, 900));
        } else {
            entry.set("entrydetailmsg", remrk);
        }
        entrys.add(entry);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * Reads the shipment records of one setting entry: the data source config names a field
     * transfer, whose mappings decide which source fields give each record's date, material and
     * quantity.
     */
    private List<Matinfo> genCommonRecords(DynamicObject setitem) {
        // 检查预测实体字段设置
        StringBuilder errsb = new StringBuilder();
        QFilter qfilter = new QFilter("id", "=", setitem.getLong("setid.id"));
        DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", getDataSourceSelectors(),
            new QFilter[] {qfilter});
        // errsb starts with the setting number and the field-setting error text; it is the message
        // for missing configuration and also the prefix of any later conversion error from the
        // loop below.
        errsb.append(setitem.getString("setid.number"));
        errsb.append(ResManager.loadKDString("字段设置错误。", "WeekrollMain_28", "mmc-mds-common"));
        if (sourfield == null) {
            throw new KDBizException(errsb.toString());
        }
        qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
        DynamicObjectCollection billfield = QueryServiceHelper.query("mrp_billfieldtransfer", getTransferSelectors(),
            new QFilter[] {qfilter});
        if (billfield == null || billfield.isEmpty()) {
            throw new KDBizException(errsb.toString());
        }
        // All three target flags, recorddate, materiel and qty, must be mapped, otherwise
        // throwError stops the load before the source is queried.
        boolean dflag = false, mflag = false, qflag = false;
        for (DynamicObject item : billfield) {
            if ("recorddate".equals(item.getString("entryentity.destfieldflag"))) {
                dflag = true;
            }
            if ("materiel".equals(item.getString("entryentity.destfieldflag"))) {
                mflag = true;
            }
            if ("qty".equals(item.getString("entryentity.destfieldflag"))) {
                qflag = true;
            }
        }
        throwError(dflag, mflag, qflag);
        // 获取数据
        String sourcebill = billfield.get(0).getString("srcbill.id");
        String filter = sourfield.getString("filter_tag");
        List<Matinfo> items = new ArrayList<>(50000);
        String exestr, ftag = "";
        try (DataSet ds = getDataByFilter(billfield, sourcebill, filter, null)) {
            while (ds.hasNext()) {
                Row srcData = ds.next();
                Matinfo matitem = new Matinfo();
                // The record's entry id is the source row id, not a forecast detail entry id.
                matitem.setEid(srcData.getLong("id"));
                for (DynamicObject item : billfield) {
                    // converttype "0" reads the field named in sourcefieldflag, "4" reads the
                    // field named in calculateexc, and any other type either evaluates
                    // calculateexc as a formula or reads fields derived from it.
                    String contype = item.getString("entryentity.converttype");
                    String stag = item.getString("entryentity.destfieldflag");
                    try {
                        if ("0".equals(contype)) {
                            switch (stag) {
                                case "recorddate":
                                    ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
                                    matitem.setNdate(srcData.getDate(item.getString("entryentity.sourcefieldflag")));
                                    break;
                                case "materiel":
                                    ftag = ResManager.loadKDString("物料", "WeekrollMain_33", "mmc-mds-common");
                                    matitem.setMatid(srcData.getLong(item.getString("entryentity.sourcefieldflag")));
                                    break;
                                case "qty":
                                    ftag = ResManager.loadKDString("数量", "WeekrollMain_35", "mmc-mds-common");
                                    matitem.setQty(srcData.getBigDecimal(item.getString("entryentity.sourcefieldflag")));
                                    matitem.setRmqty(matitem.getQty());
                                    break;
                                default:
                                    break;
                            }
                        } else if ("4".equals(contype)) {
                            switch (stag) {
                                case "recorddate":
                                    ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
                                    matitem.setNdate(srcData.getDate(item.getString("entryentity.calculateexc")));
                                    break;
                                case "materiel":
                                    ftag = ResManager.loadKDString("物料", "WeekrollMain_33", "mmc-mds-common");
                                    matitem.setMatid(srcData.getLong(item.getString("entryentity.calculateexc")));
                                    if (matitem.getMatid() == null) {
                                        throw new KDBizException(ResManager.loadKDString("物料ID值为NULL。", "WeekrollMain_34",
                                            "mmc-mds-common"));
                                    }
                                    break;
                                case "qty":
                                    ftag = ResManager.loadKDString("数量", "WeekrollMain_35", "mmc-mds-common");
                                    matitem.setQty(srcData.getBigDecimal(item.getString("entryentity.calculateexc")));
                                    matitem.setRmqty(matitem.getQty());
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            exestr = item.getString("entryentity.calculateexc");
                            // A formula result is only used for recorddate; for the other targets
                            // it is dropped and the mapping sets nothing, and ftag reports the
                            // record-date label either way.
                            if (FormulaExec.IsexecMode(exestr)) {
                                ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
                                Object execval = FormulaExec.exec(exestr, srcData);
                                if (execval != null && "recorddate".equals(stag)) {
                                    matitem.setNdate((Date)execval);
                                }
                                continue;
                            }
                            switch (stag) {
                                case "recorddate":
                                    ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
                                    matitem.setNdate(srcData.getDate(item.getString("entryentity.calculateexc")));
                                    break;
                                case "materiel":
                                    ftag = ResManager.loadKDString("物料", "WeekrollMain_33", "mmc-mds-common");
                                    matitem.setMatid(srcData.getLong(item.getString("entryentity.calculateexc")));
                                    if (matitem.getMatid() == null) {
                                        throw new KDBizException(ResManager.loadKDString("物料ID值为NULL。", "WeekrollMain_34",
                                            "mmc-mds-common"));
                                    }
                                    break;
                                case "qty":
                                    ftag = ResManager.loadKDString("数量", "WeekrollMain_35", "mmc-mds-common");
                                    // For other conversion types the quantity column name comes
                                    // from SetOffCommonUtil.getExecfiledName, built from the
                                    // expression and the target flag.
                                    String execfiledName = SetOffCommonUtil.getExecfiledName(exestr, stag);
                                    matitem.setQty(srcData.getBigDecimal(execfiledName));
                                    matitem.setRmqty(matitem.getQty());
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        errsb.append(ResManager.loadKDString("发货取数", "WeekrollMain_36", "mmc-mds-common")).append(ftag)
                            .append(ResManager.loadKDString("字段单据ID(", "WeekrollMain_37", "mmc-mds-common"))
                            .append(srcData.getString("id"))
                            .append(ResManager.loadKDString(")转换失败,", "WeekrollMain_38", "mmc-mds-common"))
                            .append(e.getMessage());
                        // Any failing mapping stops the whole load; the message names the field
                        // label last set in ftag and the source row id.
                        throw new KDBizException(errsb.toString());
                    }
                }
                items.add(matitem);
            }
        } catch (Exception e) {
            // The outer catch rewraps every failure, including the detailed one above, as a
            // KDBizException with the same message.
            throw new KDBizException(e.getMessage());
        }
        return items;
    }

    /**
     * Checks date, material and quantity in that order and throws for the first one that is
     * missing.
     */
    private void throwError(boolean dflag, boolean mflag, boolean qflag) {
        if (!dflag) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体销售记录日期字段的映射信息",
                "WeekrollMain_29", "mmc-mds-common"));
        }
        if (!mflag) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体物料字段的映射信息",
                "WeekrollMain_30", "mmc-mds-common"));
        }
        if (!qflag) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体数量的映射信息", "WeekrollMain_31", "mmc-mds-common"));
        }
    }

    /**
     * Turns the serialized filter into a QFilter through FilterBuilder with time and user
     * services; a blank filter leaves a fresh FilterCondition. When addqfs is given it is appended
     * to and so changed for the caller; the one call in this class passes null.
     */
    private DataSet getDataByFilter(DynamicObjectCollection billfield, String entityNumber, String filter,
        List<QFilter> addqfs) {
        FilterCondition filterCondition = new FilterCondition();
        if (!StringUtils.isBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        filterCondition.setFilter(filter);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
        TimeService timeService = new TimeService();
        fb.setTimeService(timeService);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        QFilter filters = fb.getQFilter();

        DataSet coll;
        String selfield = getOtherBillSearchField(billfield, mainType);
        // A select list shorter than 10 characters, such as "id" plus one short field name, is
        // treated as a broken mapping and fails the load.
        if (selfield.length() < 10) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("%s获取发货取数查询条件失败", "WeekrollMain_41", "mmc-mds-common"),
                    entityNumber));
        }
        if (addqfs == null) {
            coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield,
                new QFilter[] {filters}, null);
        } else {
            addqfs.add(filters);
            QFilter[] qfs = new QFilter[addqfs.size()];
            addqfs.toArray(qfs);
            coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield, qfs, null);
        }
        return coll;
    }

    /**
     * Builds the comma-joined select list for the source entity; "id" is always included because
     * each record's entry id comes from it, and the set removes repeated fields.
     */
    private String getOtherBillSearchField(DynamicObjectCollection billfieldentry, MainEntityType mainType) {
        Set<String> reSet = new HashSet<>();
        reSet.add("id");
        for (DynamicObject item : billfieldentry) {
            String contype = item.getString("entryentity.converttype");
            if ("0".equals(contype)) {
                reSet.add(item.getString("entryentity.sourcefieldflag"));
            } else if ("4".equals(contype)) {
                reSet.add(item.getString("entryentity.calculateexc"));
            } else {
                // For other conversion types, an expression with no arithmetic operator selects
                // either every entity field whose name occurs in it, when longer than 20
                // characters, or itself, when it is a field name; an expression with an operator
                // is selected as a computed column aliased through getAsString. getBillAllField is
                // rebuilt for each such mapping row.
                Set<String> allfiled = getBillAllField(mainType);
                String exestr = item.getString("entryentity.calculateexc");
                if (exestr.indexOf('+') < 0 && exestr.indexOf('-') < 0 && exestr.indexOf('*') < 0
                    && exestr.indexOf('/') < 0) {
                    if (exestr.length() > 20) {
                        for (String itemfield : allfiled) {
                            if (exestr.indexOf(itemfield) >= 0) {
                                reSet.add(itemfield);
                            }
                        }
                    } else {
                        if (allfiled.contains(exestr)) {
                            reSet.add(exestr);
                        }
                    }
                } else {
                    reSet.add(getAsString(exestr, item.getString("entryentity.destfieldflag")));
                }
            }
        }
        return String.join(",", reSet);
    }

    private String getAsString(String exestr, String destflag) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(exestr);
        sBuilder.append(" as tmpexe");
        sBuilder.append(destflag);
        return sBuilder.toString();
    }

    /**
     * Collects selectable field names from the entity metadata: header fields by their key, entry
     * fields as parent.id, parent.seq and parent.key.
     */
    private Set<String> getBillAllField(MainEntityType mainType) {
        Set<String> reSet = new HashSet<>();
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        Iterator<Entry<String, IDataEntityProperty>> fits = fields.entrySet().iterator();
        IDataEntityProperty entity;
        String key, alias, pname;
        int i = 0;
        while (fits.hasNext()) {
            Entry<String, IDataEntityProperty> entry = fits.next();
            entity = entry.getValue();
            key = entry.getKey();
            alias = entity.getAlias();
            i++;
            // Only the first 500 entries are looked at, and entries without an alias count toward
            // the 500 even though they are skipped.
            if (i > 500) {
                break;
            }
            if (alias == null || "".equals(alias)) {
                continue;
            }
            if (!(entity.getParent() instanceof EntryType)) {
                reSet.add(key);
            } else {
                if (entity.getParent() instanceof EntryType) {
                    pname = entity.getParent().getName();
                    reSet.addAll(addDefKey(pname, key));
                }
            }
        }
        return reSet;
    }

    /**
     * Builds the three selectors for an entry field, e.g. pname "entryentity" and key "qty" give
     * entryentity.id, entryentity.seq and entryentity.qty; an empty parent name gives an empty
     * set.
     */
    private Set<String> addDefKey(String pname, String key) {
        Set<String> reSet = new HashSet<>();
        if ("".equals(pname)) {
            return reSet;
        }
        String idkey = pname + ".id";
        reSet.add(idkey);
        String seqkey = pname + ".seq";
        reSet.add(seqkey);
        String skey = pname + "." + key;
        reSet.add(skey);
        return reSet;
    }
}
