/*
 * These tests roll forecast versions forward against this week's shipments, through
 * WeekrollMain.execWeekRoll on a roll bill. setUp builds one daily and one weekly version and a
 * shipment data source whose fields come from formulas. The helpers then seed forecast nodes,
 * outbound bills and roll bills. Each test reads node quantities per version, material and day,
 * and the roll log. The tests cover carrying forward cut nodes, new nodes, substitute materials,
 * restoring from backup, missing setup, the 150-node limit and a cancel made during the run.
 */
package kd.mmc.mds.common.weekroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.FreshStart;

/**
 * Dates are days counted from this week's Monday (day 0), since the roll depends on today.
 * Versions: 11 daily, 12 weekly with its week start on Wednesday (day 2 of a week).
 */
public class WeekrollMainTest {
    /**
     * W is the roll bill most tests use, and A, B and C are material ids.
     */
    private static final long DAILY = 11L, WEEKLY = 12L, A = 1001L, B = 1002L, C = 1003L, W = 1L;
    private Date monday;

    @BeforeEach
    public void setUp() {
        FreshStart.start();
        // Computed from today, so every date in the tests is relative to the current week.
        monday = SetOffCommonUtil.getDateWeekMonday(new Date(), 2);
        ver(DAILY, "0", "MON");
        ver(WEEKLY, "1", "WED");
        source();
    }

    @Test
    public void testRunAcrossVersions() {
        node(DAILY, 301, A, 1, 20);
        node(WEEKLY, 302, A, 9, 30);
        ship(1, A, 1, 60);
        bill(W, "{\"runningtype\":\"0\"}", true, DAILY, WEEKLY);
        assertTrue(new WeekrollMain().execWeekRoll(W, false));
        List<Map<String, Object>> logs = logs(W);
        // Six log steps, all successful. The backup holds the two seeded nodes.
        assertEquals(6, logs.size());
        logs.forEach(l -> assertEquals("成功", l.get("r")));
        assertEquals("备份数据2条", logs.get(0).get("m"));
        assertEquals("发货物料数据1条", logs.get(1).get("m"));
        Map<String, Object> head = Store.query("select * from t_mds_weekroll where fid=?", W).get(0);
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) head.get("fcalculatepro")));
        assertEquals("D", head.get("fexecstatus"));
        assertEquals("D", head.get("faccstatus"));
        assertTrue(head.get("fetime") != null);
        assertEquals(2, count("select count(*) c from t_mds_fcdatadtlentbk where fweekrollid=?", W));
        // 60 shipped: daily node 20 (cut node, main version), then weekly 30, 10 left over
        assertQty(30, DAILY, A, 1);
        assertQty(0, WEEKLY, A, 9);
        assertQty(30, WEEKLY, A, 2);
        // each version's rolled data is copied to the history
        List<Map<String, Object>> his = Store.query(
            "select ffcvrnnum v, fmaterialid m, fdatenode d, ffcqty q from t_mds_plandatahis order by v, d");
        // Three rows: the daily node plus the weekly nodes on day 2 and day 9. The history must
        // equal the forecast detail row for row.
        assertEquals(3, his.size());
        assertEquals(Store.query("select a.ffcvrnnum v, b.fmaterialid m, b.fdatenode d, b.ffcqty q from t_mds_fcdata a"
            + " inner join t_mds_fcdatadtlent b on a.fid=b.fid order by v, d"), his);
    }

    @Test
    public void testDailyCutNodeAndNewNode() {
        node(DAILY, 101, A, 1, 50);
        node(DAILY, 102, A, 3, 40);
        node(DAILY, 103, A, 8, 40);
        ship(1, A, 1, 30);
        ship(2, A, 2, 15);
        bill(W, "", true, DAILY);
        assertTrue(new WeekrollMain().execWeekRoll(W, false));
        // the cut node keeps what was shipped on its day, its 20 unshipped go to the next node
        assertQty(30, DAILY, A, 1);
        // a shipment on a day without a node takes from the next node onto a new node
        assertQty(15, DAILY, A, 2);
        // Day 3 is 40 + 20 carried from day 1 - 15 taken for day 2 = 45. Day 8 lies past the
        // shipments and keeps its 40.
        assertQty(45, DAILY, A, 3);
        assertQty(40, DAILY, A, 8);
    }

    @Test
    public void testWeeklyVersion() {
        node(WEEKLY, 201, A, -5, 25);
        node(WEEKLY, 202, A, 2, 60);
        node(WEEKLY, 203, A, 9, 60);
        ship(1, A, 0, 50);
        ship(2, A, 4, 10);
        node(WEEKLY, 204, B, -14, 5);
        ship(3, B, 3, 7);
        ship(4, B, 4, 5);
        node(WEEKLY, 205, C, -7, 4);
        node(WEEKLY, 206, C, 3, 6);
        bill(W, "", true, WEEKLY);
        assertTrue(new WeekrollMain().execWeekRoll(W, false));
        // last week's nodes (A's on its week start, C's on its Monday) move to the next node of their
        // material; this week's shipments meet the week-start node
        assertQty(0, WEEKLY, A, -5);
        // A's 25 from day -5 joins the week-start node (60 + 25). The node keeps the 60 shipped
        // and passes 25 on, so day 9 has 60 + 25 = 85.
        assertQty(60, WEEKLY, A, 2);
        assertQty(85, WEEKLY, A, 9);
        assertQty(0, WEEKLY, C, -7);
        // C's 4 from day -7 moves to its next node: 6 + 4 = 10.
        assertQty(10, WEEKLY, C, 3);
        // shipments without any node left put their whole quantity on one new week-start node
        assertQty(12, WEEKLY, B, 2);
    }

    @Test
    public void testProductFamilySubstitute() {
        // A family row with item A and BOM material B, of type MBOM, which the test treats as B
        // substituting for A.
        Store.update("insert into t_mds_productfamily(fid,fmaterielitem,fmaterielpbom,fbomtype) values(?,?,?,?)", 7L,
            A, B, "MBOM");
        node(DAILY, 401, A, 1, 20);
        node(DAILY, 402, B, 3, 40);
        ship(1, A, 1, 30);
        bill(W, "", true, DAILY);
        assertTrue(new WeekrollMain().execWeekRoll(W, false));
        // the 10 that A's forecast lacked are taken from its substitute B
        assertQty(20, DAILY, A, 1);
        assertQty(10, DAILY, B, 1);
        assertQty(30, DAILY, B, 3);
    }

    @Test
    public void testRestore() {
        node(DAILY, 101, A, 1, 50);
        node(DAILY, 102, A, 3, 40);
        node(DAILY, 103, A, 8, 40);
        Store.update("insert into t_mds_receivedata(fid,fmaterialid,ftargetdate,fqty,ffcvrnnum) values(?,?,?,?,?)", 901L,
            A, day(5), 8, DAILY);
        ship(1, A, 1, 30);
        bill(W, "", true, DAILY);
        assertTrue(new WeekrollMain().execWeekRoll(W, false));
        // After the first roll, the receive row of 8 on day 5 appears as forecast 8 on day 5.
        assertQty(8, DAILY, A, 5);
        // Changing node 103 to 99 shows that the restoring roll brings it back to its backed-up
        // 40.
        Store.update("update t_mds_fcdatadtlent set ffcqty=99 where fentryid=103");
        assertTrue(new WeekrollMain().execWeekRoll(W, true));
        assertEquals("还原数据4条", logs(W).get(0).get("m"));
        // the backup (three nodes and the receive row) came back, and was rolled again
        assertQty(40, DAILY, A, 8);
        assertQty(30, DAILY, A, 1);
        // After restoring, day 1's 20 unshipped are carried again: 40 + 20 = 60.
        assertQty(60, DAILY, A, 3);
        assertQty(8, DAILY, A, 5);
        assertEquals(0, count("select count(*) c from t_mds_receivedata where ffcvrnnum=?", DAILY));
    }

    @Test
    public void testMissingSetup() {
        // A bill id with no row throws instead of logging.
        assertThrows(KDBizException.class, () -> new WeekrollMain().execWeekRoll(99L, false));
        bill(2L, "", true);
        // A bill with no versions fails at its first step, leaving status "B" and progress 0.
        assertFalse(new WeekrollMain().execWeekRoll(2L, false));
        assertFail(2L, 1, "获取周滚动版本数据", "未设置周滚动版本");
        Map<String, Object> head = Store.query("select * from t_mds_weekroll where fid=?", 2L).get(0);
        assertEquals("B", head.get("fexecstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) head.get("fcalculatepro")));
        // Without a source entry, the roll fails at its second step.
        bill(3L, "", false, DAILY);
        assertFalse(new WeekrollMain().execWeekRoll(3L, false));
        assertFail(3L, 2, "获取发货取数数据", "未设置发货取数数据");
        Store.update("delete from t_mds_plandata where ffcvrnnum=?", WEEKLY);
        // Deleting V12's plan data makes the backup step fail with a message naming that version.
        bill(4L, "", true, DAILY, WEEKLY);
        assertFalse(new WeekrollMain().execWeekRoll(4L, false));
        assertFail(4L, 1, "备份周滚动版本数据", "V12预测版本已被删除");
    }

    @Test
    public void testMoreThan150DateNodes() {
        // i runs from 0 to 150 inclusive, which makes 151 nodes, one more than the limit. The roll
        // fails at its sixth step.
        for (int i = 0; i <= 150; i++) {
            node(DAILY, 1000 + i, A, i, 1);
        }
        bill(W, "", true, DAILY);
        assertFalse(new WeekrollMain().execWeekRoll(W, false));
        assertFail(W, 6, "同步预测版本数据", "失败原因:周滚动版本‘V11’时间节点超过150个");
    }

    @Test
    public void testCancel() {
        node(DAILY, 101, A, 1, 50);
        ship(1, A, 1, 30);
        bill(W, "", true, DAILY);
        // the user cancels while the backup is being written
        Store.update("create trigger cancel_roll after insert on t_mds_fcdatadtlentbk for each row call '"
            + Cancel.class.getName() + "'");
        // The run still returns true, but the cancel leaves status "C" with no end time, no logs
        // and the node untouched at 50.
        assertTrue(new WeekrollMain().execWeekRoll(W, false));
        Map<String, Object> head = Store.query("select * from t_mds_weekroll where fid=?", W).get(0);
        assertEquals("C", head.get("fexecstatus"));
        assertNull(head.get("fetime"));
        assertEquals(0, logs(W).size());
        assertQty(50, DAILY, A, 1);
    }

    /**
     * An H2 trigger that sets fexecstatus to 'C' on every t_mds_weekroll row, on the connection H2
     * passes in.
     */
    public static class Cancel implements org.h2.api.Trigger {
        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("update t_mds_weekroll set fexecstatus='C'");
            }
        }
    }

    /**
     * Day k is counted from this week's Monday and returned as a Timestamp for the store's
     * parameters.
     */
    private Timestamp day(int k) {
        return new Timestamp(SetOffCommonUtil.cutDate(monday, k).getTime());
    }

    /**
     * Type "0" is daily and "1" weekly. The forecast header is id + 100 and the plan data id +
     * 200, which node and the tests rely on.
     */
    private void ver(long id, String type, String dayofweek) {
        Store.update("insert into t_mds_vrds(fid,fnumber,fcytype,fdayofweek) values(?,?,?,?)", id, "V" + id, type,
            dayofweek);
        Store.update("insert into t_mds_fcdata(fid,ffcvrnnum) values(?,?)", id + 100, id);
        Store.update("insert into t_mds_plandata(fid,fbillno,ffcvrnnum) values(?,?,?)", id + 200, "P" + id, id);
    }

    /**
     * Nodes go under header ver + 100, the one ver created.
     */
    private void node(long ver, long eid, long mat, int k, int qty) {
        Store.update("insert into t_mds_fcdatadtlent(fid,fentryid,fseq,fmaterialid,fdatenode,ffcqty) values(?,?,?,?,?,?)",
            ver + 100, eid, 1, mat, day(k), qty);
    }

    /**
     * Each outbound bill has one entry, with entry id id + 50.
     */
    private void ship(long id, long mat, int k, int qty) {
        Store.update("insert into t_im_saloutbill(fid,fbillno,fbiztime) values(?,?,?)", id, "S" + id, day(k));
        Store.update("insert into t_im_saloutbillentry(fentryid,fid,fseq,fmaterial,fqty) values(?,?,?,?,?)", id + 50,
            id, 1, mat, qty);
    }

    /**
     * The shipment source: record date by a formula (longer than 20 characters, so the fields in it
     * are selected), material by a field, quantity by an arithmetic formula.
     */
    private void source() {
        Store.update("insert into t_bos_entityobject(fid,fnumber) values(?,?)", "im_saloutbill", "im_saloutbill");
        Store.update("insert into t_mrp_billfieldtransfer(fid,fnumber,fsrcbill) values(?,?,?)", 500L, "BT1",
            "im_saloutbill");
        // Each row holds target field, convert type, source field and formula. Convert type "0"
        // reads the field and "1" the formula.
        String[][] maps = {{"recorddate", "1", "", "nvl(biztime, biztime)"}, {"materiel", "0", "billentry.material", ""},
            {"qty", "1", "", "billentry.qty*1"}};
        for (int i = 0; i < maps.length; i++) {
            Store.update("insert into t_mrp_billfieldtransfer_e(fentryid,fid,fseq,fdestfieldflag,fconverttype,"
                + "fsourcefieldflag,fcalculateexc) values(?,?,?,?,?,?,?)", 510L + i, 500L, i + 1, maps[i][0], maps[i][1],
                maps[i][2], maps[i][3]);
        }
        // Data source 600 points to transfer 500, and bill() links to it through fsetid.
        Store.update("insert into t_mrp_resource_dataconf_rgt(fid,fnumber,fbillfieldtransfer,ffilter_tag) values(?,?,?,?)",
            600L, "DS1", 500L, "");
    }

    /**
     * Version entries get ids id*10 + i. With no versions, the bill has no version rows, which
     * testMissingSetup uses.
     */
    private void bill(long id, String setval, boolean withSource, long... vers) {
        Store.update("insert into t_mds_weekroll(fid,fsetval,fexecstatus) values(?,?,?)", id, setval, "A");
        for (int i = 0; i < vers.length; i++) {
            Store.update("insert into t_mds_weekrollentryg(fentryid,fid,fseq,fverid) values(?,?,?,?)", id * 10 + i, id,
                i + 1, vers[i]);
        }
        if (withSource) {
            Store.update("insert into t_mds_weekrollentrys(fentryid,fid,fseq,fsetid) values(?,?,?,?)", id * 10, id, 1,
                600L);
        }
    }

    private List<Map<String, Object>> logs(long id) {
        return Store.query("select fentryresult r, fentrystepname n, fentrydetailmsg m from t_mds_weekrolllog where fid=? "
            + "order by fseq", id);
    }

    /**
     * Checks the number of log entries and that the last one is the failure with the given step
     * and message.
     */
    private void assertFail(long id, int size, String step, String msg) {
        List<Map<String, Object>> logs = logs(id);
        assertEquals(size, logs.size());
        Map<String, Object> last = logs.get(size - 1);
        assertEquals("失败", last.get("r"));
        assertEquals(step, last.get("n"));
        assertEquals(msg, last.get("m"));
    }

    private long count(String sql, Object param) {
        return ((Number) Store.query(sql, param).get(0).get("c")).longValue();
    }

    /**
     * Sums every entry of the node. A node with no row gives a null sum, so expecting 0 needs a
     * row that holds 0.
     */
    private void assertQty(int expected, long ver, long mat, int k) {
        Object qty = Store.query("select sum(ffcqty) q from t_mds_fcdatadtlent where fid=? and fmaterialid=? and fdatenode=?",
            ver + 100, mat, day(k)).get(0).get("q");
        assertEquals(expected, ((BigDecimal) qty).intValueExact(), "day " + k + " of version " + ver);
    }
}
