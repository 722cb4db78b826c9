/*
 * Runs a set-off pass recorded on a log object, matching request records against provider records
 * by material and date. setOff2 walks the log's tools and each tool's settings. For each setting,
 * setOffByOneSet2 claims it, deletes its earlier records, gathers enabled materials and hands them
 * in batches to an FNTask, while AddtoolSpeed appends a step row and advances the progress
 * percentage after each stage. setOffByMatidlst2 matches one batch: provider rows are grouped by
 * material in date order, and each request row takes quantity from its own material, then from
 * related materials, inside a window chosen by filterDataByFdate. Matched rows and leftovers are
 * saved as report rows, and the setting's planid and jobid mark which run holds it.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.fntask.FNTask;

@SuppressWarnings("squid:S2203")
public class FNSetoffByMatid {
    /**
     * Field keys read from both request rows and provider rows, shared by the select lists and by
     * setSetOffValue.
     */
    private static final String BILLENTRYID = "billentryid";

    private static final String RPMATERIEL = "materiel";

    private static final String RECORDDATE = "recorddate";

    private static final Log logger = LogFactory.getLog(FNSetoffByMatid.class);

    /**
     * 启动刷新
     *
     * @param setoffLog
     * @return true(运行成功)
     */
    public boolean setOff(DynamicObject setoffLog) {

        // Passes a date version of 0, which setOffByOneSet2 reads as "use each setting's own
        // dataver".
        return setOff2(setoffLog, 0L);

    }

    /**
     * 启动刷新
     *
     * @param setoffLog
     * @param dateverid 取指定时点计划数据，默认取数则传0
     * @return true(运行成功)
     */
    public boolean setOff2(DynamicObject setoffLog, Long dateverid) {

        DynamicObjectCollection entrys = setoffLog.getDynamicObjectCollection("setofftoolentry");
        Date startdate = new Date();
        setoffLog.set("startdate", startdate);
        // The log is marked running ("B") and saved before any tool work, because AddtoolSpeed
        // reloads the log from storage for every step row and would otherwise lose the start date
        // and state set here.
        setoffLog.set("execstat", "B");
        SaveServiceHelper.save(new DynamicObject[] { setoffLog });
        // Ten progress units are budgeted per setting across all tools, and pre is the percent one
        // unit is worth, rounded up; for example 3 settings give maxper 30 and pre = ceil(100 /
        // 30) = 4, so the sum can exceed 100, which AddtoolSpeed caps.
        int maxper = getCursize(setoffLog) * 10;
        int pre = (int) Math.ceil(100D / maxper);
        List<Long> toolidlst = new ArrayList<>();
        for (DynamicObject item : entrys) {
            DynamicObject dobj = item.getDynamicObject("setoffid");
            // Tools run in entry order, and a tool id already seen in toolidlst is skipped. The
            // first entry without a tool writes one failure row and breaks the loop, so entries
            // after it are not run.
            if (dobj == null) {
                // 一条错误信息
                AddtoolSpeed(setoffLog, ResManager.loadKDString("没有找到正确的预测冲减运算", "FNSetoffByMatid_0", "mmc-mds-common"), 0L, new Date(), new Date(),
                        ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), ResManager.loadKDString("操作失败,原因：没有找到正确的预测冲减运算。", "FNSetoffByMatid_2", "mmc-mds-common"), 0);
                break;
            } else {
                // 跳过重复的冲减器
                if (!toolidlst.contains(dobj.getLong("id"))) {
                    // 一条冲减器
                    setOffByOntool2(dobj.getLong("id"), setoffLog, pre, dateverid);
                    toolidlst.add(dobj.getLong("id"));
                }
            }
        }
        // AddtoolSpeed saves its own reloaded copy of the log, so this object is stale by now;
        // reloading keeps the step rows, the progress and any "D" state written during the run
        // from being overwritten by the final save.
        setoffLog = BusinessDataReader.loadSingle(setoffLog.getPkValue(), setoffLog.getDynamicObjectType());
        Date enddate = new Date();
        setoffLog.set("enddate", enddate);
        setoffLog.set("summin", SetOffCommonUtil.calLastedTime(startdate, enddate));
        // Progress is forced to 100 at the end, whatever the step increments added up to.
        setoffLog.set("calculatepro", 100);
        //重置状态
        // "D" is set by AddtoolSpeed when any step fails, and must survive the final save.
        if (!"D".equals(setoffLog.getString("execstat"))) {
            setoffLog.set("execstat", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] { setoffLog });
        return true;

    }

    /**
     * 执行冲减器
     *
     * @param setofftoolid 冲减器id
     * @param per          进度步长
     * @return true
     */
    public boolean setOffByOntool(Long setofftoolid, DynamicObject setoffLog, int per) {

        // Passes a date version of 0, so each setting falls back to its own dataver.
        return setOffByOntool2(setofftoolid, setoffLog, per, 0L);

    }

    /**
     * 执行冲减器
     *
     * @param setofftoolid 冲减器id
     * @param per          进度步长
     * @param dataverid    取指定时点计划数据，默认取数则传0
     * @return true
     */
    public boolean setOffByOntool2(Long setofftoolid, DynamicObject setoffLog, int per, Long dataverid) {

        // The tool is loaded fresh by id, so its settings list is the stored one, not one carried
        // on the log entry.
        DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(setofftoolid, "mds_setofftool");
        String toolname = setofftool.getString("name");
        // Start and end rows for tools and settings pass -1 as step, so they add no progress.
        AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减冲减器‘%s’", "FNSetoffByMatid_42", "mmc-mds-common"), toolname), 0L, new Date(), new Date(),
                ResManager.loadKDString("开始", "FNSetoffByMatid_4", "mmc-mds-common"), "", -1);
        DynamicObjectCollection setenrys = setofftool.getDynamicObjectCollection("entryentity");
        // Settings run in the order of the tool's entryentity rows. The boolean from
        // setOffByOneSet2 is not checked, so a failed or skipped setting still gets its end row,
        // and the loop goes on to the next setting.
        for (DynamicObject setItem : setenrys) {
            String setname = setItem.getDynamicObject("setid").getString("name");
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0L, new Date(), new Date(),
                    ResManager.loadKDString("开始", "FNSetoffByMatid_4", "mmc-mds-common"), String.format(ResManager.loadKDString("开始冲减设置：%s", "FNSetoffByMatid_32", "mmc-mds-common"), setname), -1);
            setOffByOneSet2(setItem.getDynamicObject("setid").getLong("id"), setoffLog, setofftool, per, dataverid);
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("结束冲减‘%s’冲减设置", "FNSetoffByMatid_33", "mmc-mds-common"), setname), 0L, new Date(), new Date(),
                    ResManager.loadKDString("结束", "FNSetoffByMatid_9", "mmc-mds-common"), String.format(ResManager.loadKDString("结束冲减设置：%s", "FNSetoffByMatid_34", "mmc-mds-common"), setname), -1);
        }
        // The tool's end row adds one unit per setting, the share of each setting's ten-unit
        // budget that is not spent inside setOffByOneSet2.
        AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("结束冲减冲减器‘%s’", "FNSetoffByMatid_35", "mmc-mds-common"), toolname), 0L, new Date(), new Date(),
                ResManager.loadKDString("结束", "FNSetoffByMatid_9", "mmc-mds-common"), "", per * setenrys.size());
        return true;

    }

    /**
     * 按表单执行冲减
     *
     * @param setoffsetid 冲减设置ID
     * @param setofftool  冲减器
     * @return true
     */
    public boolean setOffByOneSet(Long setoffsetid, DynamicObject setoffLog, DynamicObject setofftool, int per) {

        // Passes a date version of 0, so the setting's own dataver is used.
        return setOffByOneSet2(setoffsetid, setoffLog, setofftool, per, 0L);

    }

    /**
     * 按表单执行冲减
     *
     * @param setoffsetid 冲减设置ID
     * @param setofftool  冲减器
     * @param erpDateid   取指定时点计划数据，默认取数则传0
     * @return true
     */
    public boolean setOffByOneSet2(Long setoffsetid, DynamicObject setoffLog, DynamicObject setofftool, int per, Long erpDateid) {

        DynamicObject setoffset = BusinessDataServiceHelper.loadSingle(setoffsetid, "mds_setoffsetting");
        Long mrpdateid = 0L;
        // 如果传入了取指定时点，则使用指定时点，否则取默认时点
        if (erpDateid.compareTo(0L) > 0) {
            mrpdateid = erpDateid;
        } else {
            DynamicObject mrpdate = setoffset.getDynamicObject("dataver");
            if (mrpdate != null) {
                mrpdateid = mrpdate.getLong("id");
            }
        }
        // 冲减设置名称
        String setname = setoffset.getString("name");
        // 本次运行已处理过此冲减设置则直接返回
        String planid = setoffset.getString("planid");
        // planid holds the id of the log that claimed this setting. When it equals this log's id,
        // the setting counts as already held by this run and the method returns true without doing
        // any work.
        String xplanid = String.valueOf(setoffLog.getPkValue());
        if (planid.equals(xplanid)) {
            return true;
        }
        // 状态
        if ("C".equals(setoffset.getString("status")) && "1".equals(setoffset.getString("enable"))) {
            // A non-empty planid means some run holds the setting. A value that does not parse
            // falls back to log id 0 before getTaskIsWork is asked whether that run is still
            // working, and if it is, this setting is skipped.
            if (!"".equals(setoffset.getString("planid"))) {
                Long llogid = 0L;
                try {
                    llogid = Long.valueOf(setoffset.getString("planid"));
                } catch (Exception e) {
                    llogid = 0L;
                    logger.warn(e);
                }
                if (SetOffCommonUtil.getTaskIsWork(llogid)) {
                    // 一条错误信息 冲减设置正在运行
                    AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0L, new Date(), new Date(),
                            ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), ResManager.loadKDString("操作失败,原因：冲减设置正在运行中，本次跳过。", "FNSetoffByMatid_13", "mmc-mds-common"), per * 9);
                    return false;
                }
            }
            // The setting must have a setofforderid that loads; without one, or if loading throws,
            // the setting fails with nine units of progress.
            DynamicObject tmpseq = setoffset.getDynamicObject("setofforderid");
            DynamicObject setseq = null;
            // 冲减顺序
            if (tmpseq != null) {
                // 用于数据冲减使用
                try {
                    setseq = BusinessDataServiceHelper.loadSingle(tmpseq.getPkValue(), "mds_setofforder");
                    // Claims the setting for this log by storing the log id as planid, with an
                    // empty jobid.
                    updateSetbill(setoffset, "", xplanid);
                } catch (Exception e) {
                    // 一条错误信息 读取冲减顺序失败
                    AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0L, new Date(), new Date(),
                            ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), ResManager.loadKDString("操作失败,原因：读取冲减顺序失败。", "FNSetoffByMatid_14", "mmc-mds-common"), per * 9);
                    return false;
                }
                Long icount = 0L;
                Date aDate = new Date();
                // Every base-data material with status "C" and enable "1" is a candidate; the
                // per-entry policy sets and entity filters loaded next narrow the candidates per
                // batch.
                String sqlk = "select fid from T_BD_Material where fstatus='C' and fenable='1' ";
                Map<Long, Set<Long>> manumasterids = new HashMap<>();
                Map<String, Set<Long>> allMatids;
                List<Long> idList;
                try {
                    // manumasterids maps setting entry ids to material sets and is read through
                    // getPolicymatidlst. allMatids maps "entity@@@materialField" keys to material
                    // ids for getMaterialQFilter. A failure here releases the claim and ends the
                    // setting.
                    manumasterids = SetOffCommonUtil.getPolicymatidlst(setoffset, mrpdateid);
                    allMatids = SetOffCommonUtil.getsetAllMatid(setoffset, manumasterids);
                    // 获取物料数据
                    idList = DB.query(DBRoute.basedata, sqlk, rs -> {
                        List<Long> ret = new LinkedList<>();
                        while (rs.next()) {
                            ret.add(rs.getLong(1));
                        }
                        return ret;
                    });
                    // 一条计算耗时信息
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("获取物料数据", "FNSetoffByMatid_15", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common"),
                            ResManager.loadKDString("获取参与冲减的所有物料", "FNSetoffByMatid_17", "mmc-mds-common"), per);
                } catch (Exception e) {
                    // 一条计算耗时信息
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("获取物料数据", "FNSetoffByMatid_15", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"),
                            String.format(ResManager.loadKDString("操作失败,原因：%s", "FNSetoffByMatid_36", "mmc-mds-common"), e.getMessage()), per * 9);
                    updateSetbill(setoffset, "", "");
                    return false;
                }
                // The log's execution state is read from storage between stages. When it is "C",
                // the claim is released and the setting stops before any old data is deleted.
                String execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
                if ("C".equals(execstat)) {
                    updateSetbill(setoffset, "", "");
                    return false;
                }
                aDate = new Date();
                try {
                    // 执行反冲减
                    icount = unSetOff(setoffsetid);
                    // icount is the 0 returned by unSetOff, so the step row shows no row count for
                    // the deletion.
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("反冲减", "FNSetoffByMatid_19", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common"),
                            ResManager.loadKDString("反冲减当前冲减设置数据", "FNSetoffByMatid_20", "mmc-mds-common"), per);
                } catch (Exception e) {
                    updateSetbill(setoffset, "", "");
                    // 一条计算耗时信息
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("反冲减", "FNSetoffByMatid_19", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"),
                            String.format(ResManager.loadKDString("操作失败,原因：%s", "FNSetoffByMatid_36", "mmc-mds-common"), e.getMessage()), per * 8);
                    return false;
                }
                // Second check of the state, made after the old records are gone and before any
                // batch is sent.
                execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
                if ("C".equals(execstat)) {
                    updateSetbill(setoffset, "", "");
                    return false;
                }
                aDate = new Date();
                // Six of the setting's ten progress units go to the task as maxper, together with
                // the count of candidate materials.
                int maxper = per * 6;
                Long toolid = setofftool.getLong("id");
                FNTask fn = new FNTask(maxper, idList.size(), mrpdateid, setoffset, setseq, (Long) setoffLog.getPkValue(), toolid, null, null, manumasterids);
                // taskid is stored on both the log and the setting (as jobid), and getRuncount
                // gives the batch threshold used below.
                String taskid = fn.taskid();
                int setoffcount = fn.getRuncount();
                try {
                    SetOffCommonUtil.updateTaskid(setoffLog.getLong("id"), taskid);
                    updateSetbill(setoffset, taskid, xplanid);
                    List<Long> armatid = new ArrayList<>(setoffcount);
                    Map<Long, List<Long>> hsSub = SetOffCommonUtil.getProductSub(mrpdateid);
                    Map<Long, List<Long>> hsSub2 = SetOffCommonUtil.getProductSub2(mrpdateid);
                    // 避免重复计算
                    Set<Long> repeatid = new HashSet<>(10000);
                    // 物料上级数据确认
                    for (Long matid : idList) {
                        // 已经在提交队列中了，则不计算
                        if (!repeatid.add(matid)) {
                            continue;
                        }
                        armatid.add(matid);
                        // 关联物料一并提交
                        for (Long piditem : getPidlist(matid, hsSub, hsSub2)) {
                            if (repeatid.add(piditem)) {
                                // 未提交过的关联物料才加入
                                armatid.add(piditem);
                            }
                        }

                        // A batch is sent once it exceeds setoffcount, so it can hold more ids
                        // when relations are added; with setoffcount 500, a batch at 499 that
                        // gains one material plus three relations is sent with 503 ids. The list
                        // is copied, so the one handed to the task is not emptied by the clear()
                        // that follows.
                        if (armatid.size() > setoffcount) {
                            Map<String, QFilter> materialQFilter = getMaterialQFilter(allMatids, armatid);
                            fn.setoff(new ArrayList<>(armatid), materialQFilter);
                            armatid.clear();
                        }
                    }
                    // The last partial batch is sent without a copy, since armatid is not used
                    // afterwards.
                    if (!armatid.isEmpty()) {
                        Map<String, QFilter> materialQFilter = getMaterialQFilter(allMatids, armatid);
                        fn.setoff(armatid, materialQFilter);
                    }
                    // Waits for the task before the match is logged as done and the data is backed
                    // up.
                    fn.waitForDone();
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减", "FNSetoffByMatid_21", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common"),
                            ResManager.loadKDString("对物料的预测数据进行冲减", "FNSetoffByMatid_22", "mmc-mds-common"), -1);
                    // 备份数据
                    aDate = new Date();
                    // 备份冲减的数据
                    Long bakcount = SetOffCommonUtil.backupSetoffData(setoffsetid, (Long) setoffLog.getPkValue());
                    // The backup count goes into the row's message, while the data-count column
                    // still shows icount.
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("保存日志", "FNSetoffByMatid_24", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("成功", "FNSetoffByMatid_16", "mmc-mds-common"),
                            String.format(ResManager.loadKDString("备份冲减数据%s条", "FNSetoffByMatid_45", "mmc-mds-common"), bakcount), per);
                } catch (Exception e) {
                    // Any failure in the task stage writes a failure row worth eight units, which
                    // also marks the log "D" inside AddtoolSpeed.
                    updateSetbill(setoffset, "", "");
                    // 一条日志操作消息
                    AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减", "FNSetoffByMatid_21", "mmc-mds-common"), icount, aDate, new Date(), ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"),
                            String.format(ResManager.loadKDString("操作失败,原因：%s", "FNSetoffByMatid_36", "mmc-mds-common"), e.getMessage()), per * 8);
                    return false;
                } finally {
                    // Runs on success and on failure alike, so jobid and planid are emptied after
                    // the task stage and later runs can claim the setting.
                    updateSetbill(setoffset, "", "");
                }
                return true;
            } else {
                // 一条错误信息 没有冲减顺序
                AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0L, new Date(), new Date(),
                        ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), ResManager.loadKDString("操作失败,原因：读取冲减顺序失败。", "FNSetoffByMatid_14", "mmc-mds-common"), per * 9);
                return false;
            }
        } else {
            // 一条错误信息
            AddtoolSpeed(setoffLog, String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置", "FNSetoffByMatid_31", "mmc-mds-common"), setname), 0L, new Date(), new Date(),
                    ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common"), ResManager.loadKDString("操作失败,原因：冲减设置未审核或已禁用。", "FNSetoffByMatid_12", "mmc-mds-common"), per * 9);
            return false;
        }

    }

    /**
     * 获取供方物料ID列表信息
     *
     * @param matid  物料ID
     * @param hsSub  父物料子物料配方缓存
     * @param hsSub2 子物料父物料配方缓存
     * @return 供方物料ID列表
     */
    private List<Long> getPidlist(Long matid, Map<Long, List<Long>> hsSub, Map<Long, List<Long>> hsSub2) {
        // Collects, for matid, each id in hsSub[matid] followed by that id's hsSub2 list, then
        // matid's own hsSub2 list; ids after the first group are skipped when already present.
        // Example: hsSub[1] = [2], hsSub2[2] = [3, 4] and hsSub2[1] = [4, 5] give [2, 3, 4, 5].
        List<Long> res = new ArrayList<>();
        List<Long> pidlst = hsSub.get(matid);
        List<Long> pidlst2 = hsSub2.get(matid);
        if (pidlst != null) {
            for (Long item : pidlst) {
                res.add(item);
                List<Long> lstchild = hsSub2.get(item);
                if (lstchild != null) {
                    for (Long itemcid : lstchild) {
                        // 当前需方物料的兄弟供方物料
                        if (!res.contains(itemcid)) {
                            res.add(itemcid);
                        }
                    }
                }
            }
        }
        if (pidlst2 != null) {
            for (Long item : pidlst2) {
                // 当前需方物料的兄弟供方物料
                if (!res.contains(item)) {
                    res.add(item);
                }
            }
        }
        return res;
    }

    /**
     * Keeps the ids of matidlst found in manumatids, in matidlst order. A null set means no
     * restriction and returns matidlst itself rather than a copy, while an empty set returns an
     * empty list.
     */
    private List<Long> getPolicymatidlst(Set<Long> manumatids, List<Long> matidlst) {
        List<Long> res = new ArrayList<>();
        if (manumatids == null) {
            return matidlst;
        }
        for (Long matid : matidlst) {
            if (manumatids.contains(matid)) {
                res.add(matid);
            }
        }
        return res;
    }

    /**
     * 执行需方物料数据凭证生成
     *
     * @param setoffset    冲减设置
     * @param setseq       冲减顺序
     * @param toolid       冲减工具ID
     * @param matidlst     物料列表
     * @param orderidlst   订单数据版本
     * @param mdsidlist    MDS工厂列表
     * @param manumasterids 供应策略
     * @return true（处理成功）
     */
    public boolean setOffByMatidlst(DynamicObject setoffset, DynamicObject setseq, Long toolid, List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist,
                                    Map<Long, Set<Long>> manumasterids) {
        // Here the 0 goes straight through as the date version; there is no fallback to the
        // setting's dataver as in setOffByOneSet2.
        return setOffByMatidlst2(setoffset, setseq, 0L, toolid, matidlst, orderidlst, mdsidlist, manumasterids);
    }

    /**
     * 执行需方物料数据凭证生成
     *
     * @param setoffset    冲减设置
     * @param setseq       冲减顺序
     * @param dataverid    使用MRP版本
     * @param toolid       冲减工具ID
     * @param matidlst     物料列表
     * @param orderidlst   订单数据版本
     * @param mdsidlist    MDS工厂列表
     * @param manumasterids 供应策略
     * @return true（处理成功）
     */
    public boolean setOffByMatidlst2(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid, List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist,
                                     Map<Long, Set<Long>> manumasterids) {
        // Passes a null filter map to the full overload.
        return setOffByMatidlst2(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist, manumasterids, null);
    }

    /**
     * 执行需方物料数据凭证生成
     *
     * @param setoffset       冲减设置
     * @param setseq          冲减顺序
     * @param dataverid       使用MRP版本
     * @param toolid          冲减工具ID
     * @param matidlst        物料列表
     * @param orderidlst      订单数据版本
     * @param mdsidlist       MDS工厂列表
     * @param manumasterids   供应策略
     * @param materialQFilter 物料过滤条件
     * @return true（处理成功）
     */
    public boolean setOffByMatidlst2(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid, List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist,
                                     Map<Long, Set<Long>> manumasterids, Map<String, QFilter> materialQFilter) {
        // 冲减ID
        long setoffsetid = setoffset.getLong("id");
        // 物料来源entry
        DynamicObjectCollection sentrys = setoffset.getDynamicObjectCollection("entryentitys");
        // 获取销售订单数据
        DynamicObjectCollection odb = new DynamicObjectCollection();
        // 当前需方设置名称
        String sname = "";
        // 销售订单版本
        Integer sxh = 0;
        // 查询时点
        Long mrpdateid = dataverid;
        List<Long> polimatlst = new ArrayList<>();
        // Demand stage: for each request entry whose policy-filtered materials are not empty,
        // genSetoffSourceRecords is called for that entry's salesetid, and getRequestData then
        // reads this setting's request rows for the batch. Any failure is rethrown with the name
        // of the entry that was current.
        try {
            for (DynamicObject sitem : sentrys) {
                sname = sitem.getDynamicObject("salesetid").getString("name");
                sxh = sitem.getInt("sxh");
                polimatlst = getPolicymatidlst(manumasterids.get(sitem.getLong("id")), matidlst);
                if (!polimatlst.isEmpty()) {
                    // 获取冲减运算数据
                    BillFieldChange.genSetoffSourceRecords(sitem.getDynamicObject("salesetid").getLong("id"), toolid, setoffsetid, mrpdateid, sxh, polimatlst, orderidlst, mdsidlist,
                            materialQFilter);
                }
            }
            odb = getRequestData(setoffsetid, matidlst);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("设置'%1$s'获取需方数据失败，原因：%2$s", "FNSetoffByMatid_43", "mmc-mds-common"), sname, e.getMessage()));
        }
        // 供方
        DynamicObjectCollection gentrys = setoffset.getDynamicObjectCollection("entryentityg");
        // 获取供方数据
        DynamicObjectCollection ndb = new DynamicObjectCollection();
        // 当前供方设置名称
        String gname = "";
        // key 物料ID value 该物料的供方记录
        Map<Long, List<NDBInfo>> thisNdb = new HashMap<>();
        try {
            // Supply stage: the same is done for each provider entry, with the policy-filtered
            // list for that entry's id.
            for (DynamicObject gitem : gentrys) {
                polimatlst = getPolicymatidlst(manumasterids.get(gitem.getLong("id")), matidlst);
                gname = gitem.getDynamicObject("providersetid").getString("name");
                // 获取冲减运算数据
                BillFieldChange.genSetoffSourceRecords(gitem.getDynamicObject("providersetid").getLong("id"), toolid, setoffsetid, mrpdateid, sxh, polimatlst, orderidlst, mdsidlist,
                        materialQFilter);
            }
            // Provider rows are sorted by record date before grouping, so each per-material list
            // in thisNdb is ascending; filterDataByFdate relies on this when it stops scanning at
            // the first row past its window.
            ndb = getProviderRecord(setoffsetid, matidlst);
            // 按日期排序
            ndb.sort((v1, v2) -> v1.getDate(RECORDDATE).compareTo(v2.getDate(RECORDDATE)));
            // 按物料拆分开来
            for (DynamicObject obj : ndb) {
                Long omatid = obj.getLong("materiel");
                NDBInfo nitem = new NDBInfo();
                nitem.setItemobj(obj);
                nitem.setReDate(obj.getDate(RECORDDATE));
                nitem.setMatid(omatid);
                nitem.setEntryid(obj.getLong("billentryid"));
                nitem.setMainid(obj.getLong("id"));
                nitem.setVerid(obj.getLong("fcvrnnum"));
                // Appending in sorted order keeps each material's list ascending by date.
                List<NDBInfo> tmplst = thisNdb.get(omatid);
                if (tmplst == null) {
                    tmplst = new ArrayList<>();
                }
                tmplst.add(nitem);
                thisNdb.put(omatid, tmplst);
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("设置'%1$s'获取供方数据失败，原因：%2$s", "FNSetoffByMatid_44", "mmc-mds-common"), gname, e.getMessage()));
        }
        // 读取供应策略
        DynamicObject tmpseq = setoffset.getDynamicObject("setofforderid");
        Map<Long, Long> lstmatAndpol = new HashMap<>();
        // Manufacturing strategies are looked up only when the setting has a setofforderid.
        // Without one, or when the lookup throws (logged and ignored), every report row gets
        // strategy 0.
        if (tmpseq != null) {
            try {
                // 返回物料和供应策略信息
                lstmatAndpol = getPolicyAndMatidLst(matidlst);
            } catch (Exception e) {
                logger.warn(e);
            }
        }
        // PlanMap 计划单的已分配信息
        List<Map<Long, BigDecimal>> remainData = new ArrayList<>();
        Map<Long, BigDecimal> planhsMap = new HashMap<>();
        Map<Long, BigDecimal> orderhsMap = new HashMap<>();
        Map<Long, List<Long>> matidSub = new HashMap<>();
        try {
            // 第一步，以订单为主，按物料 逐条冲减 （筛选供方物料在计划数据上没有数据时，使用父的，否则为自由需求）
            // 第二步，以计划单为主，处理剩余预测物料需求
            // 订单按物料ID分开来计算
            // 获取父子关系
            matidSub = SetOffCommonUtil.getProductSub(mrpdateid);
            // setoffSelf both allocates and saves the matched rows. Its result holds the quantity
            // taken per provider row id at index 0 and per request row id at index 1, which the
            // leftover passes below subtract. matidSub is its source of related materials.
            remainData = setoffSelf(odb, thisNdb, setseq, lstmatAndpol, matidSub);
            planhsMap = remainData.get(0);
            orderhsMap = remainData.get(1);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("冲减失败，原因：%s", "FNSetoffByMatid_39", "mmc-mds-common"), e.getMessage()));
        }
        // 处理订单剩余物料
        try {
            // Leftovers are written after the matched rows, request rows first and then provider
            // rows, each through save.
            CreateRemainOrder(odb, orderhsMap, lstmatAndpol, thisNdb, matidSub);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("处理订单剩余物料失败，原因：%s", "FNSetoffByMatid_40", "mmc-mds-common"), e.getMessage()));
        }
        // 处理预测剩余物料
        try {
            CreateRemainPlan(ndb, planhsMap, lstmatAndpol);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("处理预测剩余物料失败，原因：%s", "FNSetoffByMatid_41", "mmc-mds-common"), e.getMessage()));
        }
        return true;
    }

    /**
     * 需方供方同一个物料ID
     *
     * @param odb      需方数据列表
     * @param thisNdb  供方数据（key:物料ID 值 该物料的供方记录）
     * @param setoffseq 冲减顺序设置
     * @param lstmatAndpol 物料对应供应策略
     * @param hsSub         物料配方
     * @return [0] key 计划记录ID 值 计划已经使用了数量  [1]key 需方记录ID 值 需方记录已分配了数量
     */
    private List<Map<Long, BigDecimal>> setoffSelf(DynamicObjectCollection odb, Map<Long, List<NDBInfo>> thisNdb, DynamicObject setoffseq, Map<Long, Long> lstmatAndpol, Map<Long, List<Long>> hsSub) {
        List<FNSetOffList> lstCanSave = new ArrayList<>();
        Map<Long, BigDecimal> planhsMap = new HashMap<>();
        Map<Long, BigDecimal> orderhsMap = new HashMap<>();
        List<Map<Long, BigDecimal>> res = new ArrayList<>();
        res.add(planhsMap);
        res.add(orderhsMap);
        Seqinfo setoffseqinfo = new Seqinfo();
        // Without a set-off order record, the Seqinfo is null and filterDataByFdate falls back to
        // its own defaults.
        if (setoffseq != null) {
            setoffseqinfo.setQtype(setoffseq.getString("qtype"));//加载基本信息
            setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
            setoffseqinfo.setTails(setoffseq.getLong("tails"));
            setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
        } else {
            setoffseqinfo = null;
        }
        // Pass one: each request row with positive qty takes provider rows of its own material, in
        // the order filterDataByFdate returns, until qty is used up. Example: qty 10 against
        // provider rows of 6 and 8, with nothing taken yet, writes 6 (provider used up, request
        // left with 4), then 4 (provider left with 4), and records 10 as taken by the request.
        for (DynamicObject odbitem : odb) {
            // 确认前面周期剩余需求
            BigDecimal qty = odbitem.getBigDecimal("qty");
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
            Long omatid = odbitem.getLong("materiel");
            Long oid = odbitem.getLong("id");
            Date pctime = odbitem.getDate(RECORDDATE);
            List<Long> lstmatid = new ArrayList<>();
            // 物料只使用自己
            lstmatid.add(omatid);
            DynamicObjectCollection xdb = filterDataByFdate(pctime, lstmatid, thisNdb , setoffseqinfo);
            for (DynamicObject ndbitem : xdb) {
                if (qty.compareTo(new BigDecimal(0)) <= 0) {
                    break;
                }
                // ndb当中计划单+物料明的唯一值只会有一个计划的数据
                Long nid = ndbitem.getLong("id");
                // 找到此计划的已经使用需求信息
                BigDecimal hasqty = planhsMap.get(nid);
                if (hasqty == null) {
                    hasqty = new BigDecimal(0);
                }
                BigDecimal nqty = ndbitem.getBigDecimal("qty");
                // 剩余有效需求数据为0
                if (nqty.compareTo(hasqty) <= 0) {
                    continue;
                }
                // 此计划的可用剩余量
                BigDecimal reqty = nqty.subtract(hasqty);
                // Each provider row a request touches produces one report row, so a request can
                // spread over several rows.
                FNSetOffList sOff = setSetOffValue(odbitem, ndbitem);
                // The strategy comes from the request's material, even when the provider row
                // belongs to another material.
                Long polid = lstmatAndpol.get(omatid);
                if (polid == null) {
                    polid = 0L;
                }
                sOff.setFmanufactureid(polid);
                // 此行有需求数量而且本次有对物料/日期数据进行冲减设置
                sOff.setFisqtysetoff("1");
                lstCanSave.add(sOff);
                // 剩余可用不大于需求，此计划全部用完
                if (reqty.compareTo(qty) <= 0) {
                    // planhsMap holds the running amount taken from a provider row, so storing
                    // nqty marks it fully used.
                    planhsMap.put(nid, nqty);
                    //更新此计划的剩余需求为0
                    qty = qty.subtract(reqty);
                    sOff.setFsetoffqty(reqty);
                    sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                    sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                    sOff.setFremainqty(new BigDecimal(0));
                    sOff.setFsalremainqty(qty);
                } else {
                    // 剩余可用大于需求，按剩余需求使用掉；剩余需求清0
                    // PlanMap 计划单的已经用了的数，每条计划单只会有一条
                    planhsMap.put(nid, hasqty.add(qty));
                    sOff.setFsetoffqty(qty);
                    sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                    sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                    sOff.setFremainqty(reqty.subtract(qty));
                    qty = new BigDecimal(0);
                    break;
                }
            }
            // 记录此需方记录已冲减的数量
            BigDecimal xqty = odbitem.getBigDecimal("qty");
            // Only a request that took something gets an orderhsMap entry, holding what it took:
            // its original qty minus what is left.
            if (xqty.compareTo(qty) > 0) {
                orderhsMap.put(oid, xqty.subtract(qty));
            }
        }
        // 自己没有可用的，需求找子物料冲减
        for (DynamicObject odbitem : odb) {
            // Pass two: each request's leftover (qty minus what pass one recorded) is matched
            // against provider rows of the materials hsSub lists for its material, in the order
            // filterDataByFdate returns them. planhsMap is shared with pass one, so a provider row
            // partly used there offers only what remains.
            BigDecimal qty = odbitem.getBigDecimal("qty");
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
            Long oid = odbitem.getLong("id");
            BigDecimal selfqty = orderhsMap.get(oid);
            if (selfqty == null) {
                selfqty = new BigDecimal(0);
            }
            // 除去自己已经使用掉的，是真正可用需求
            qty = qty.subtract(selfqty);
            // 请求物料剩余可用数少于等于0则不用跑了
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
            Long omatid = odbitem.getLong("materiel");
            // 获取子物料
            List<Long> lstSub = hsSub.get(omatid);
            // 如果当前物料没有子物料，则没有意义继续执行后面 了
            if (lstSub != null) {
                Date pctime = odbitem.getDate(RECORDDATE);
                // The window is built over all listed materials in turn, so rows of the first
                // listed material come before those of the next.
                DynamicObjectCollection xdb = filterDataByFdate(pctime, lstSub, thisNdb, setoffseqinfo);
                for (DynamicObject ndbitem : xdb) {
                    //请求所有的可用完成了，剩余请求为0，则跳出
                    if (qty.compareTo(new BigDecimal(0)) <= 0) {
                        break;
                    }
                    // ndb当中计划单+物料明的唯一值只会有一个计划的数据
                    Long nid = ndbitem.getLong("id");
                    // 找到此计划的已经使用需求信息
                    BigDecimal hasqty = planhsMap.get(nid);
                    if (hasqty == null) {
                        hasqty = new BigDecimal(0);
                    }
                    BigDecimal nqty = ndbitem.getBigDecimal("qty");
                    // 剩余有效需求数据为0
                    if (nqty.compareTo(hasqty) <= 0) {
                        continue;
                    }
                    // 此计划的可用剩余量
                    BigDecimal reqty = nqty.subtract(hasqty);
                    // In these rows the source material stays the request's, while the material
                    // field takes the provider's, as setSetOffValue fills them.
                    FNSetOffList sOff = setSetOffValue(odbitem, ndbitem);
                    Long polid = lstmatAndpol.get(omatid);
                    if (polid == null) {
                        polid = 0L;
                    }
                    sOff.setFmanufactureid(polid);
                    // 此行有需求数量而且本次有对物料/日期数据进行冲减设置
                    sOff.setFisqtysetoff("1");
                    lstCanSave.add(sOff);
                    // 当前计划单剩余有效需求数量大于需求，剩余需求更新为0；此计划下次使用需求为剩余需求+此次使用需求
                    if (reqty.compareTo(qty) > 0) {
                        //此计划下次使用需求为剩余需求可用 + 此次使用需求
                        planhsMap.put(nid, hasqty.add(qty));
                        sOff.setFsetoffqty(qty);
                        sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                        sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                        sOff.setFremainqty(reqty.subtract(qty));
                        //剩余0
                        qty = new BigDecimal(0);
                        break;
                    } else {
                        // 此计划当中的有效需求扣减为0，当前订单剩余需求减少
                        planhsMap.put(nid, nqty);
                        //此计划下次使用需求为全部使用完了
                        qty = qty.subtract(reqty);
                        sOff.setFsetoffqty(reqty);
                        sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                        sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                        sOff.setFremainqty(new BigDecimal(0));
                        sOff.setFsalremainqty(qty);
                    }
                }
            }
            // 记录此需方记录已冲减的数量
            BigDecimal xqty = odbitem.getBigDecimal("qty");
            // orderhsMap is overwritten with the total taken over both passes, because qty started
            // this pass already reduced by the pass-one amount.
            if (xqty.compareTo(qty) > 0) {
                orderhsMap.put(oid, xqty.subtract(qty));
            }
        }
        // updateExecqty fills the execution and remaining fields across rows that share a material
        // and date, and then all matched rows are saved at once.
        save(updateExecqty(lstCanSave));
        return res;
    }

    /**
     * 返回有供应策略的物料和供应策略信息
     *
     * @param matidlst 物料列表
     * @return key：物料ID 值：供应策略
     */
    private Map<Long, Long> getPolicyAndMatidLst(List<Long> matidlst) {
        Map<Long, Long> res = new HashMap<>();
        // Reads inventory info for the listed masters with status "C", enable "1" and a positive
        // manustrategy.
        QFilter qfilter = new QFilter("masterid", "in", matidlst);
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("enable", "=", "1"));
        qfilter.and(new QFilter("manustrategy", ">", 0));
        DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo", "masterid,manustrategy", new QFilter[] { qfilter });
        for (DynamicObject obj : hasmatlst) {
            Long matid = obj.getLong("masterid");
            Long polid = obj.getLong("manustrategy");
            // When a master has several rows, the first one returned keeps its strategy.
            if (!res.containsKey(matid) && polid > 0L) {
                res.put(matid, polid);
            }
        }
        return res;
    }

    /**
     * 创建冲减行记录
     *
     * @param odbitem 需方行记录
     * @param ndbitem 供方行记录
     * @return 冲减行记录
     */
    private FNSetOffList setSetOffValue(DynamicObject odbitem, DynamicObject ndbitem) {
        FNSetOffList sOff = new FNSetOffList();
        // Request fields are filled first, and provider fields then overwrite set, tool, unit,
        // material and both dates. In a matched row these therefore come from the provider, while
        // order number, row number, rpd/epd, status, configuration and tracking come from the
        // request.
        if (odbitem != null) {
            sOff.setForderentryid(odbitem.getLong(BILLENTRYID));
            sOff.setFsetid(odbitem.getLong("setid"));
            sOff.setFtoolid(odbitem.getLong("toolid"));
            sOff.setForderno(odbitem.getString("billno"));
            sOff.setFrowno(odbitem.getString("billrowno"));
            sOff.setForderid(odbitem.getLong("billid"));
            sOff.setFunitid(odbitem.getLong("materiel.baseunit"));
            sOff.setFmaterialid(odbitem.getLong(RPMATERIEL));
            sOff.setFsrcmaterialid(odbitem.getLong(RPMATERIEL));
            sOff.setFrpddate(odbitem.getDate("rpd"));
            sOff.setFepddate(odbitem.getDate("epd"));
            sOff.setFoutstockqty(odbitem.getBigDecimal("accoutqty"));
            sOff.setFsendgoodsdate(odbitem.getDate("deleverydate"));
            sOff.setForderstatus(odbitem.getString("bstatus"));
            sOff.setFbilltype(odbitem.getLong("billtype"));
            sOff.setFsaleorg(odbitem.getLong("billorg"));
            sOff.setFfordate(odbitem.getDate(RECORDDATE));
            sOff.setFkqdate(odbitem.getDate(RECORDDATE));
            sOff.setFconfigid(odbitem.getLong("configid"));
            sOff.setFtrackid(odbitem.getLong("trackid"));
        }
        if (ndbitem != null) {
            // The source material stays the request's and takes the provider's only when no
            // positive one was set, as in rows built from provider data alone.
            if (sOff.getFsrcmaterialid() <= 0) {
                sOff.setFsrcmaterialid(ndbitem.getLong(RPMATERIEL));
            }
            sOff.setFfordate(ndbitem.getDate(RECORDDATE));
            sOff.setFplanid(ndbitem.getLong("billid"));
            sOff.setFsetoffverid(ndbitem.getLong("fcvrnnum"));
            sOff.setFplanentryid(ndbitem.getLong(BILLENTRYID));
            sOff.setFkqdate(ndbitem.getDate(RECORDDATE));
            sOff.setFsetid(ndbitem.getLong("setid"));
            sOff.setFtoolid(ndbitem.getLong("toolid"));
            sOff.setFunitid(ndbitem.getLong("materiel.baseunit"));
            sOff.setFmaterialid(ndbitem.getLong(RPMATERIEL));
            if (odbitem == null) {
                sOff.setFrpddate(null);
                sOff.setFepddate(null);
                sOff.setFsendgoodsdate(null);
            }
        }
        return sOff;
    }

    /**
     * Builds the ordered list of provider rows a request dated curdate may take, material by
     * material, and relies on each thisNdb list being sorted by date. Rows in the request's own
     * period come first: the same day, or the seven days from the Monday when qtype is "A". For
     * ordertype "A", later rows in the window follow in ascending order, then earlier rows; for
     * other types, earlier rows come before later ones. Earlier rows are nearest-first when
     * iscurPeriod holds, and oldest-first otherwise.
     */
    private DynamicObjectCollection filterDataByFdate(Date curdate, List<Long> matids, Map<Long, List<NDBInfo>> thisNdb, Seqinfo setoffseq) {
        DynamicObjectCollection resdb = new DynamicObjectCollection();
        String ordertype="B";
        //增加冲减顺序逻辑，在当前时间周期下处理
        String qtype = "B";
        // Defaults without an order record: daily periods, ordertype "B", and offsets of -10000
        // and 10000 passed to cutDate.
        Long aheads = (long) -10000;
        Long  tails = (long) 10000;
        if (setoffseq != null){
            //提前天
            qtype = setoffseq.getQtype();
            // aheads is negated, so the start offset handed to cutDate is negative.
            aheads = setoffseq.getAheads()*-1;
            //冲减结束范围
            tails =  setoffseq.getTails();
            //供应时间顺序
            ordertype = setoffseq.getOrdertype();
        }
        //当前计划时间编排周的周一
        Date curPerioddate = SetOffCommonUtil.getDateWeekMonday(new Date(), SetOffCommonUtil.WeekFirst);
        Date xdate = curdate;
        // Weekly mode: offsets count in weeks, the end offset adds 6 to reach the last day of its
        // week, and xdate becomes the Monday of the request's week. Example: aheads 2 and tails 1
        // give offsets -14 and 13 from that Monday.
        if ("A".equals(qtype)) {
            //按周计算
            aheads = aheads * 7;
            tails = tails * 7 + 6;
            xdate = SetOffCommonUtil.getDateWeekMonday(curdate, SetOffCommonUtil.WeekFirst);
        }
        //当前时间是否不早于当前周期
        boolean iscurPeriod = false;
        // iscurPeriod is true when xdate is on or after the Monday of today's week, and it decides
        // where earlier rows are placed below.
        if (xdate.compareTo(curPerioddate) >= 0) {
            iscurPeriod = true;
        }
        Date sDate = curdate;
        Date eDate = curdate;
        // Window bounds: "A" and "B" use both offsets, "C" ends at xdate so nothing later is
        // taken, and any other type starts at xdate so nothing earlier is taken.
        if ("A".equals(ordertype) || "B".equals(ordertype)) {
            if ("A".equals(qtype)) {
                //倒序或者 从当前开始,取计算区间
                sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
                eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
            } else {
                sDate = SetOffCommonUtil.cutDate(curdate, aheads.intValue());
                eDate = SetOffCommonUtil.cutDate(curdate, tails.intValue());
            }
        } else if ("C".equals(ordertype)) {
            if ("A".equals(qtype)) {
                //前移
                sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
                eDate = xdate;
            } else {
                sDate = SetOffCommonUtil.cutDate(curdate, aheads.intValue());
                eDate = xdate;
            }
        } else {
            if ("A".equals(qtype)) {
                //正序
                sDate = xdate;
                eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
            } else {
                //正序
                sDate = xdate;
                eDate = SetOffCommonUtil.cutDate(curdate, tails.intValue());
            }
        }
        // index counts positions in this material's list, and addlst holds positions already
        // emitted, so later passes skip them.
        for (Long pmatid : matids) {
            Long index = 0L;
            Set<Long> addlst = new HashSet<>();
            List<NDBInfo> matNdbs = thisNdb.get(pmatid);
            if (matNdbs == null) {
                continue;
            }
            // First pass: rows in the request's own day or week; the scan stops at the first row
            // dated past that period.
            for (NDBInfo obj : matNdbs) {
                Date brkdate = obj.getReDate();
                if ("A".equals(qtype)){
                    if (SetOffCommonUtil.isInAreaDate(xdate, SetOffCommonUtil.cutDate(xdate, 6), brkdate)) {
                        // 确认周需求是否相等
                        resdb.add(obj.getItemobj());
                        addlst.add(index);
                    }
                }else{
                    if (SetOffCommonUtil.isSameDate(xdate, brkdate)) {
                        // 确认日需求是否相等
                        resdb.add(obj.getItemobj());
                        addlst.add(index);
                    }
                }
                if ("A".equals(qtype)) {
                    if (brkdate.compareTo(SetOffCommonUtil.cutDate(xdate, 6)) > 0) {
                        break;
                    }
                } else {
                    if (brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                }
                index = index + 1;
            }
            // Reverse order: later rows from xdate to eDate are appended ascending, then earlier
            // rows from sDate to xdate follow.
            if ("A".equals(ordertype)) {
                index = 0L;
                for (NDBInfo obj : matNdbs) {
                    // 加入在一个倒序计算区间内的计划数据
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
                        if (addlst.add(index)) {
                            resdb.add(obj.getItemobj());
                        }
                    }
                    if (brkdate.compareTo(eDate) > 0) {
                        break;
                    }
                    index = index + 1;
                }
                //倒序
                int insertindex = resdb.size();
                index = 0L;
                for (NDBInfo obj : matNdbs) {
                    // 加入在一个倒序计算区间内的计划数据
                    Date brkdate = obj.getReDate();
                    // 区间内的计划时间
                    if (SetOffCommonUtil.isInAreaDate(sDate, xdate, brkdate)) {
                        if (!addlst.contains(index)) {
                            // 当前周期及之后插到前一段数据之后，否则追加到末尾
                            if (iscurPeriod) {
                                // Inserting each row at the same index reverses them, so the row
                                // closest before xdate comes first; rows dated the 3rd, 5th and
                                // 7th come out as 7th, 5th, 3rd.
                                resdb.add(insertindex, obj.getItemobj());
                            } else {
                                resdb.add(obj.getItemobj());
                            }
                        }
                    }
                    if (brkdate.compareTo(xdate) > 0) {
                        //当前周期之后的时间,跳出
                        break;
                    }
                    index = index + 1;
                }
            } else {
                //非倒序
                index = 0L;
                // Other types: earlier rows from sDate to xdate go straight after the own-period
                // rows, nearest-first when iscurPeriod holds, and later rows are appended
                // afterwards.
                int insertindex = resdb.size();
                for (NDBInfo obj : matNdbs) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(sDate, xdate, brkdate)) {
                        if (addlst.add(index)) {
                            if (iscurPeriod) {
                                resdb.add(insertindex, obj.getItemobj());
                            } else {
                                resdb.add(obj.getItemobj());
                            }
                        }
                    }
                    if (brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                    index = index + 1;
                }
                // Later rows from xdate to eDate not yet emitted are appended in date order.
                index = 0L;
                for (NDBInfo obj : matNdbs) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
                        if (!addlst.contains(index)) {
                            //不存在
                            resdb.add(obj.getItemobj());
                        }
                    }
                    if (brkdate.compareTo(eDate) > 0) {
                        break;
                    }
                    index = index + 1;
                }
            }
        }
        return resdb;
    }

    /**
     * 反冲预测数据
     *
     * @param setoffsetid 冲减设置ID
     */
    private Long unSetOff(long setoffsetid) {
        // Deletes this setting's request records, provider records and report rows on the scm
        // route, each by fsetid, and returns 0 whatever the number of deleted rows.
        StringBuilder sb = new StringBuilder();
        //删除自己表单上的单据记录
        sb.append("delete from t_mds_requestrecord  where fsetid=? ");
        DB.execute(DBRoute.of("scm"), sb.toString(), new Object[] { setoffsetid });
        sb = new StringBuilder();
        sb.append("delete from t_mds_providerrecord where fsetid=? ");
        DB.execute(DBRoute.of("scm"), sb.toString(), new Object[] { setoffsetid });
        sb = new StringBuilder();
        sb.append("delete from t_mds_fnreport  where fsetid=? ");
        DB.execute(DBRoute.of("scm"), sb.toString(), new Object[] { setoffsetid });
        return 0L;
    }

    /**
     * 未冲减完的计划写入到报表当中
     *
     * @param ndb      计划预测信息
     * @param PlanMap  计划单分配信息
     * @param lstmatAndpol 供应策略
     * @return bool
     */
    private boolean CreateRemainPlan(DynamicObjectCollection ndb, Map<Long, BigDecimal> PlanMap, Map<Long, Long> lstmatAndpol) {
        List<FNSetOffList> lstCanSave = new ArrayList<>();
        // Each provider row with quantity left after allocation (qty minus its planhsMap amount)
        // becomes a report row without request data, and the leftover fills the remaining,
        // execution and Fhwremainqty fields. Example: qty 8 with 4 taken writes 4, and a row never
        // touched writes its full 8.
        for (DynamicObject ndbitem : ndb) {
            Long nid = ndbitem.getLong("id");
            BigDecimal hasqty = PlanMap.get(nid);
            if (hasqty == null) {
                hasqty = new BigDecimal(0);
            }
            // 计划单的使用数少于计划单数量
            BigDecimal qty = ndbitem.getBigDecimal("qty");
            BigDecimal rqty = qty.subtract(hasqty);
            if (rqty.compareTo(new BigDecimal(0)) > 0) {
                FNSetOffList sOff = setSetOffValue(null, ndbitem);
                Long nmatid = ndbitem.getLong(RPMATERIEL);
                Long polid = lstmatAndpol.get(nmatid);
                if (polid == null) {
                    polid = 0L;
                }
                sOff.setFmanufactureid(polid);
                sOff.setFqty(qty);
                sOff.setFforecastqty(qty);
                sOff.setFremainqty(rqty);
                sOff.setFexecqty(rqty);
                sOff.setFhwremainqty(rqty);
                sOff.setFisqtysetoff("1");
                lstCanSave.add(sOff);
            }
        }
        save(lstCanSave);
        return true;
    }

    /**
     * 未冲减完的订单写入到报表当中
     *
     * @param odb      需求订单信息
     * @param orderMap 订单分配信息
     * @param lstmatAndpol 供应策略
     * @param thisNdb  预测信息
     * @param matidSub 物料配方
     * @return bool
     */
    private boolean CreateRemainOrder(DynamicObjectCollection odb, Map<Long, BigDecimal> orderMap, Map<Long, Long> lstmatAndpol, Map<Long, List<NDBInfo>> thisNdb, Map<Long, List<Long>> matidSub) {
        List<FNSetOffList> lstCanSave = new ArrayList<>();
        // Each request row with positive qty and quantity not covered by the two passes becomes a
        // report row, with the uncovered amount as remaining and sales-remaining quantity.
        for (DynamicObject odbitem : odb) {
            BigDecimal qty = odbitem.getBigDecimal("qty");
            // 请求物料剩余可用数少于等于0则不用跑了
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
            // 此记录已分配数
            Long oid = odbitem.getLong("id");
            BigDecimal selfqty = orderMap.get(oid);
            if (selfqty == null) {
                selfqty = new BigDecimal(0);
            }
            // A row fully covered by the passes writes nothing here.
            if (qty.compareTo(selfqty) <= 0) {
                // 没有剩余数量不处理
                continue;
            }
            // 剩余数量
            BigDecimal rqty = qty.subtract(selfqty);
            if (rqty.compareTo(new BigDecimal(0)) > 0) {
                FNSetOffList sOff = setSetOffValue(odbitem, null);
                Long nmatid = odbitem.getLong(RPMATERIEL);
                Long polid = lstmatAndpol.get(nmatid);
                if (polid == null) {
                    polid = 0L;
                }
                sOff.setFmanufactureid(polid);
                // Fqty takes the row's setoffqty, not the qty used for the leftover.
                sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                sOff.setFremainqty(rqty);
                sOff.setFsalremainqty(rqty);
                // A row that took nothing is flagged "0" only when neither its own material nor
                // any of its matidSub materials has provider rows in thisNdb; a partly covered row
                // is always flagged "1".
                if (qty.compareTo(rqty) == 0) {
                    // 此行未进行冲减数据处理
                    sOff.setFisqtysetoff("0");
                    if (thisNdb.containsKey(nmatid)) {
                        sOff.setFisqtysetoff("1");
                    } else {
                        // 判断子物料是否有供方数据
                        List<Long> lstSub = matidSub.get(nmatid);
                        if (lstSub != null) {
                            for (Long pmatid : lstSub) {
                                if (thisNdb.containsKey(pmatid)) {
                                    sOff.setFisqtysetoff("1");
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // 此行有进行冲减数据处理
                    sOff.setFisqtysetoff("1");
                }
                lstCanSave.add(sOff);
            }
        }
        save(lstCanSave);
        return true;
    }

    /**
     * 获取冲减日志中所有冲减器的冲减设置总数
     *
     * @param setoffLog
     */
    private int getCursize(DynamicObject setoffLog) {
        int res = 0;
        DynamicObjectCollection logentrys = setoffLog.getDynamicObjectCollection("setofftoolentry");
        if (logentrys == null) {
            return 0;
        }
        // Sums the settings of every tool entry, loading each tool by id; entries without a tool
        // add nothing.
        for (DynamicObject item : logentrys) {
            DynamicObject dobj = item.getDynamicObject("setoffid");
            if (dobj == null) {
                continue;
            } else {
                DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(dobj.getLong("id"), "mds_setofftool");
                res = res + setofftool.getDynamicObjectCollection("entryentity").size();
            }
        }
        return res;
    }

    /**
     * 计算小于需求的数据
     *
     * @param lstCanSave 冲减后需求单据信息
     * @return List<FNSetOffList> 更新后的需求单据信息
     */
    private List<FNSetOffList> updateExecqty(List<FNSetOffList> lstCanSave) {
        // 从后面开始计算，之前有剩余未计算处理
        List<FNSetOffList> res = new ArrayList<>();
        Set<String> issame = new HashSet<>(500);
        Map<String, BigDecimal> reqtymap = new HashMap<>();
        Map<Long, BigDecimal> salqtymap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        // Walks the rows from last to first and rebuilds the list in its original order with
        // res.add(0, ...). Keys are the material plus the text of Ffordate. For each key, the last
        // row in the list sets Fhwremainqty for every row of that key, and gets Fexecqty equal to
        // its remaining quantity when that is positive. Example: two rows of one key with
        // remaining 2, then 5, both get Fhwremainqty 5, and only the second gets Fexecqty 5.
        for (int i = lstCanSave.size() - 1; i >= 0; i--) {
            FNSetOffList sOffList = lstCanSave.get(i);
            sb.setLength(0);
            sb.append(sOffList.getFmaterialid()).append(',').append(sOffList.getFfordate());
            // Rows of the same order entry all take the Fsalremainqty of the last such row in the
            // list.
            if (salqtymap.containsKey(sOffList.getForderentryid())) {
                sOffList.setFsalremainqty(salqtymap.get(sOffList.getForderentryid()));
            } else {
                salqtymap.put(sOffList.getForderentryid(), sOffList.getFsalremainqty());
            }
            String samekey = sb.toString();
            //如果相同数据中存在剩余大于0并且从未有过相同的数据，
            //则此条为最后的冲减需求数据并在后面的正常处理中会有更新剩余分配数
            if (sOffList.getFremainqty().compareTo(new BigDecimal(0)) > 0 && !issame.contains(samekey)) {
                sOffList.setFexecqty(sOffList.getFremainqty());
            }
            //相同物料日期使用最后一条的剩余数
            BigDecimal reqty = reqtymap.get(samekey);
            if (reqty == null) {
                reqtymap.put(samekey, sOffList.getFremainqty());
                sOffList.setFhwremainqty(sOffList.getFremainqty());
            } else {
                sOffList.setFhwremainqty(reqty);
            }
            issame.add(samekey);
            res.add(0, sOffList);
        }
        return res;
    }

    /**
     * Every report write in this class goes through here to SetOffCommonUtil.SaveFNREPORT.
     */
    public void save(List<FNSetOffList> setoff) {
        SetOffCommonUtil.SaveFNREPORT(setoff);
    }

    /**
     * 获取供方的记录信息
     *
     * @param setid    冲减设置ID
     * @param matidlst 物料列表
     * @return db
     */
    private DynamicObjectCollection getProviderRecord(Long setid, List<Long> matidlst) {
        // Reads this setting's provider rows for the batch's materials, with no ordering
        // requested; the caller sorts them by date.
        QFilter qFilter = new QFilter("setid", "=", setid);
        QFilter matFilter = new QFilter(RPMATERIEL, "in", matidlst);
        QFilter[] qfs = {qFilter, matFilter};
        String providerSelectors = getProviderSelectors();
        return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qfs);
    }

    /**
     * 获取需方的记录信息
     *
     * @param setid    冲减设置ID
     * @param matidlst 物料列表
     * @return db
     */
    private DynamicObjectCollection getRequestData(Long setid, List<Long> matidlst) {
        QFilter qFilter = new QFilter("setid", "=", setid);
        // 时间大于
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse("1900-1-1");
        } catch (Exception e) {
            logger.warn(e);
        }
        // Only request rows dated after 1900-01-01 and with a positive material are read; if
        // parsing fails, date stays null and the error is only logged.
        qFilter.and(new QFilter(RECORDDATE, ">", date));
        qFilter.and(new QFilter(RPMATERIEL, ">", 0));

        QFilter matFilter = new QFilter(RPMATERIEL, "in", matidlst);
        QFilter[] qfs = {qFilter, matFilter};
        String selstring = getRequestSelectors();
        // Sorting by sxh and then recorddate sets the priority in setoffSelf: rows with a lower
        // sxh, and within one sxh the earlier dates, take provider quantity first.
        return QueryServiceHelper.query("mds_requestrecord", selstring, qfs, "sxh,recorddate");
    }

    /**
     * 获取供方select list
     *
     * @return string
     */
    private String getProviderSelectors() {
        // fcvrnnum feeds the version kept on NDBInfo and on matched rows, and materiel.baseunit is
        // read through the material reference for the unit.
        List<String> selectors = new ArrayList<>(20);
        selectors.add(BILLENTRYID);
        selectors.add("billid");
        selectors.add("setoffqty");
        selectors.add("billno");
        selectors.add("id");
        selectors.add("qty");
        selectors.add(RECORDDATE);
        selectors.add(RPMATERIEL);
        selectors.add("billrowno");
        // 单位
        selectors.add("billunit");
        selectors.add("materiel.baseunit");
        selectors.add("setid");
        selectors.add("toolid");
        selectors.add("bstatus");
        selectors.add("org");
        selectors.add("billtype");
        selectors.add("fcvrnnum");
        return String.join(",", selectors);
    }

    /**
     * 获取需方select list
     *
     * @return string
     */
    private String getRequestSelectors() {
        // Includes the delivery, rpd/epd, configuration and tracking fields that setSetOffValue
        // copies from request rows, and sxh for the ordering in getRequestData.
        List<String> selectors = new ArrayList<>(25);
        selectors.add(BILLENTRYID);
        selectors.add("billid");
        selectors.add("setoffqty");
        selectors.add("billno");
        selectors.add("id");
        selectors.add("qty");
        selectors.add("accoutqty");
        selectors.add(RECORDDATE);
        selectors.add(RPMATERIEL);
        selectors.add("materiel.baseunit");
        selectors.add("deleverydate");
        selectors.add("billrowno");
        selectors.add("billunit");
        selectors.add("bstatus");
        selectors.add("org");
        selectors.add("billtype");
        selectors.add("rpd");
        selectors.add("epd");
        selectors.add("setid");
        selectors.add("toolid");
        selectors.add("sxh");
        selectors.add("billorg");
        selectors.add("configid");
        selectors.add("trackid");
        return String.join(",", selectors);
    }

    private Map<String, QFilter> getMaterialQFilter(Map<String, Set<Long>> allMat, List<Long> thisMat) {
        Map<String, QFilter> mapqf = new HashMap<>(15);
        if (allMat == null || allMat.isEmpty()) {
            return mapqf;
        }
        Iterator<Map.Entry<String, Set<Long>>> matits = allMat.entrySet().iterator();
        while (matits.hasNext()) {
            Map.Entry<String, Set<Long>> entry = matits.next();
            Set<Long> matidlst = entry.getValue();
            String keys = entry.getKey();
            String entityKey = getEntityKey(keys);
            String materialKey = getMaterialKey(keys);
            Set<Long> newids = new HashSet<>();
            for (Long iditem : thisMat) {
                if (matidlst.contains(iditem)) {
                    newids.add(iditem);
                }
            }
            mapqf.put(entityKey, getEntityMatQFilter(materialKey, newids));
        }
        return mapqf;
    }

    /**
     * 获取实体物料条件
     *
     * @param mapKey
     * @param newids
     * @return
     */
    private QFilter getEntityMatQFilter(String mapKey, Set<Long> newids) {
        // A null filter stands for an entity with no material field or no matching id in this
        // batch.
        if ("".equals(mapKey) || newids.isEmpty()) {
            return null;
        }
        return new QFilter(mapKey, "in", newids);
    }

    /**
     * 获取实体维度
     *
     * @param mapKey
     * @return
     */
    private String getEntityKey(String mapKey) {
        // Returns the text before the first "@@@", or the whole key when it has none.
        String[] split = mapKey.split("@@@");
        String EntityKey = "";
        if (split.length > 0) {
            EntityKey = split[0];
        }
        return EntityKey;
    }

    /**
     * 获取实体维度物料字段
     *
     * @param mapKey
     * @return
     */
    private String getMaterialKey(String mapKey) {
        // Only a key with exactly one "@@@" and text after it yields a material field; anything
        // else gives an empty field, which getEntityMatQFilter turns into a null filter.
        String[] split = mapKey.split("@@@");
        String MaterialKey = "";
        if (split.length == 2) {
            MaterialKey = split[1];
        }
        return MaterialKey;
    }

    /**
     * Reloads the setting before writing jobid and planid, so the update carries the stored state
     * rather than the copy the caller loaded at the start; writing both empty releases the
     * setting's claim.
     */
    private void updateSetbill(DynamicObject setbill, String jobid, String planid) {
        //加载冲减设置
        DynamicObject setoffset = BusinessDataServiceHelper.loadSingle(setbill.getPkValue(), "mds_setoffsetting");
        setoffset.set("jobid", jobid);
        setoffset.set("planid", planid);
        SaveServiceHelper.update(setoffset);
    }

    /**
     * 增加冲减的执行日志明细信息
     *
     * @param bill       单据信息
     * @param stepname   冲减阶段名称
     * @param datacount  数据数量
     * @param sDate      计算开始时间
     * @param eDate      计算结束时间
     * @param reString   冲减结果
     * @param remrk      备注
     * @param per        进度条步长（不大于0为不处理）
     */
    private void AddtoolSpeed(DynamicObject bill, String stepname, Long datacount, Date sDate, Date eDate, String reString, String remrk, int per) {
        // 需要重新查询一次
        bill = BusinessDataReader.loadSingle(bill.getPkValue(), bill.getDynamicObjectType());
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("logentry");
        DynamicObjectType sType = entrys.getDynamicObjectType();
        DynamicObject entry = new DynamicObject(sType);
        // A positive per adds to calculatepro, capped at 100; 0 and -1 leave it unchanged.
        if (per > 0) {
            BigDecimal bval = bill.getBigDecimal("calculatepro").add(new BigDecimal(per));
            if (bval.compareTo(new BigDecimal(100)) > 0) {
                bill.set("calculatepro", 100);
            } else {
                bill.set("calculatepro", bval);
            }
        }
        // Results are compared as text, so a row marks the log "D" only when it uses the same
        // localized failure resource that callers pass.
        if (ResManager.loadKDString("失败", "FNSetoffByMatid_1", "mmc-mds-common").equals(reString)) {
            // 标记冲减任务失败
            bill.set("execstat", "D");
        }
        // Step number and seq both follow the current row count, so rows are numbered from 1 in
        // the order they are added.
        entry.set("entrystepseq", String.valueOf(entrys.size() + 1));
        entry.set("seq", entrys.size() + 1);
        entry.set("entrystepname", stepname);
        entry.set("entryprocessdata", datacount);
        entry.set("entryoperatmin", SetOffCommonUtil.calLastedTime(sDate, eDate));
        entry.set("entryresult", reString);
        // Detail text longer than 1000 characters is cut to its first 900.
        if (remrk.length() > 1000) {
            entry.set("entrydetailmsg", remrk.substring(0, 900));
        } else {
            entry.set("entrydetailmsg", remrk);
        }
        // Saving the reloaded copy stores each row as soon as it is written; the caller's log
        // object is left unchanged, which is why setOff2 reloads it before its final save.
        entrys.add(entry);
        // 不想校验，可以直接保存
        SaveServiceHelper.save(new DynamicObject[] { bill });
    }

}
