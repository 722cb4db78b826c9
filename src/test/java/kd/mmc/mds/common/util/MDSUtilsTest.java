/*
 * These tests call the MDSUtils helpers the way plug-ins do, each from a fresh context. They cover
 * a system setting looked up by key, operation log rows that take user, org and IP from the
 * context, and permission grants per org. They also cover mutex release, field tips, dirty and
 * business-change flags, and snapshot reads that need a scheme id. Clones and whitespace checks
 * come last. Several tests change ctx (user, org, or null) to reach the refusal branches.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FieldTip;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.HeadlessView;
import kd.bos.standin.Store;
import kd.mmc.mds.common.FreshStart;

/**
 * The MDSUtils jobs as the plug-ins call them: settings, operation log, permission, locks, field tips,
 * change flags, snapshot reads, clones and string checks.
 */
public class MDSUtilsTest {

	/**
	 * The context FreshStart.start returns. Tests change its user and org, or clear it with
	 * RequestContext.set(null).
	 */
	RequestContext ctx;

	@BeforeEach
	void setUp() {
		ctx = FreshStart.start();
		// The log row's fclientip is read from this value.
		ctx.setLoginIP("localhost");
	}

	@Test
	void sysConfigValueByKeyIgnoringCaseElseDefault() {
		assertEquals("N", MDSUtils.getMdsSysConfig("dps_mode", "N"));
		// The setting is read only from record 1286763671371907072. The key matches ignoring case,
		// so 'DPS_Mode' answers "dps_mode".
		Store.update("insert into t_mds_sysconfig(fid, fnumber) values (1286763671371907072, 'SYS'), (2, 'OTHER')");
		Store.update("insert into t_mds_sysconfigentry(fentryid, fid, fseq, fkey, fvalue) values"
				+ " (1, 1286763671371907072, 1, 'DPS_Mode', 'Y'), (2, 1286763671371907072, 2, 'other', 'X'), (3, 2, 1, 'missing', 'Z')");
		assertEquals("Y", MDSUtils.getMdsSysConfig("dps_mode", "N"));
		// only the fixed record counts
		assertEquals("N", MDSUtils.getMdsSysConfig("missing", "N"));
	}

	@Test
	void operationLogRecordsUserOrgAndApp() {
		Store.update("insert into t_bos_app(fid, fnumber) values ('APP01', 'mds')");
		assertTrue(MDSUtils.writeOperationLog("mds", "mds_data", "save", "saved 3 rows"));
		assertTrue(MDSUtils.writeOperationLog("nosuchapp", "mds_data", "audit", ""));

		// Sorting by fopname descending puts "save" before "audit", so logs.get(0) is the mds row.
		List<Map<String, Object>> logs = Store.query("select * from t_bos_applog order by fopname desc");
		assertEquals(2, logs.size());
		Map<String, Object> log = logs.get(0);
		assertEquals(1L, ((Number) log.get("fuserid")).longValue());
		assertEquals(100L, ((Number) log.get("forgid")).longValue());
		assertEquals("APP01", log.get("fbizappid"));
		assertEquals("mds_data", log.get("fbizobjid"));
		assertEquals("saved 3 rows", log.get("fopdescription"));
		assertEquals("localhost", log.get("fclientip"));
		assertTrue(log.get("foptime") != null);
		assertEquals(" ", logs.get(1).get("fbizappid"));
	}

	@Test
	void operationLogRefusesBlankInputOrNoContext() {
		// A blank entity, an empty user id, or no context at all each return false, and none of
		// them writes a row.
		assertFalse(MDSUtils.writeOperationLog("mds", "", "save", "x"));
		ctx.setUserId("");
		assertFalse(MDSUtils.writeOperationLog("mds", "mds_data", "save", "x"));
		RequestContext.set(null);
		assertFalse(MDSUtils.writeOperationLog("mds", "mds_data", "save", "x"));
		assertTrue(Store.query("select fid from t_bos_applog").isEmpty());
	}

	@Test
	void permissionOnlyWhenGrantedInTheCurrentOrg() {
		Store.update("insert into t_bos_permgrant(fid, fuserid, forgid, fappid, fformid, fpermitemid)"
				+ " values (1, 1, 100, 'mds', 'mds_data', 'audit')");
		assertTrue(MDSUtils.checkPermission("mds", "mds_data", "audit"));
		assertFalse(MDSUtils.checkPermission("mds", "mds_data", "save"));
		ctx.setOrgId(101L);
		// The grant is tied to org 100. Switching the context to org 101 refuses the same
		// permission.
		assertFalse(MDSUtils.checkPermission("mds", "mds_data", "audit"));
	}

	@Test
	void releasedLocksCanBeTakenAgain() {
		assertTrue(MutexHelper.require("mds_data", "7", "save", true, new StringBuilder()));
		assertTrue(MutexHelper.require("mds_data", "8", "save", true, new StringBuilder()));
		assertFalse(MutexHelper.require("mds_data", "7", "save", true, new StringBuilder()));

		// The empty string and null keys sit beside 7L. The release still returns true, and 7 can
		// be taken again.
		List<Object> keys = new ArrayList<>(List.of(7L, ""));
		keys.add(null);
		assertTrue(MDSUtils.releaseMutex("mds_data", "save", keys));
		assertTrue(MutexHelper.require("mds_data", "7", "save", true, new StringBuilder()));

		// stops at the first key not held: 8 stays locked
		assertFalse(MDSUtils.releaseMutex("mds_data", "save", List.of(9L, 8L)));
		assertFalse(MutexHelper.require("mds_data", "8", "save", true, new StringBuilder()));
		// A blank entity is refused, while a null key list counts as nothing to release and
		// returns true.
		assertFalse(MDSUtils.releaseMutex("", "save", List.of(8L)));
		assertTrue(MDSUtils.releaseMutex("mds_data", "save", null));
	}

	@Test
	void fieldTipShowsTheTextOrSuccess() {
		HeadlessView view = new HeadlessView();
		// Text makes a failure tip, and empty text a success tip. An empty field key adds no tip,
		// so only two are recorded.
		MDSUtils.filedTip(view, "reqqty", "too large");
		MDSUtils.filedTip(view, "material", "");
		MDSUtils.filedTip(view, "", "ignored");

		List<FieldTip> tips = view.fieldTips();
		assertEquals(2, tips.size());
		assertEquals("reqqty", tips.get(0).getFieldKey());
		assertEquals("too large", tips.get(0).getTip());
		assertFalse(tips.get(0).isSuccess());
		assertEquals("material", tips.get(1).getFieldKey());
		assertTrue(tips.get(1).isSuccess());
	}

	@Test
	void changeFlagsByProperty() {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("mds_orderpooldata");
		DynamicObjectType type = bill.getDynamicObjectType();
		DataEntityState state = bill.getDataEntityState();
		bill.set("salbillno", "SO-1");
		bill.set("reqqty", 5);
		bill.set("material", 50L);

		// Afterwards salbillno is no longer dirty. reqqty, outside the set, and material, inside
		// it, both stay dirty.
		MDSUtils.clearHeadOtherData(bill, Set.of("salbillno", "material"));
		assertFalse(state.isDirty(type.getProperty("salbillno")));
		assertTrue(state.isDirty(type.getProperty("reqqty")));
		assertTrue(state.isDirty(type.getProperty("material")));

		// Marking material also marks material_id. An unknown field is ignored without an
		// exception.
		MDSUtils.setBizChanged(bill, "material", true);
		MDSUtils.setBizChanged(bill, "nosuchfield", true);
		assertTrue(state.isBizChanged(type.getProperty("material").getOrdinal()));
		assertTrue(state.isBizChanged(type.getProperty("material_id").getOrdinal()));
		assertFalse(state.isBizChanged(type.getProperty("salbillno").getOrdinal()));
		MDSUtils.setBizChanged(bill, "material", false);
		assertFalse(state.isBizChanged(type.getProperty("material").getOrdinal()));

		assertEquals("decimal", MDSUtils.getMetaDataFieldType(type.getProperty("reqqty")));
	}

	@Test
	void snapshotRowsOnlyWithAScheme() {
		Store.update("insert into t_mds_sitebasedata(fid, fnumber) values (1, 'S1')");
		Store.update("insert into t_mds_sitebasedataentry(fentryid, fid, fseq, fsupplytype, fisselected) values"
				+ " (11, 1, 1, 'A', true), (12, 1, 2, 'B', false)");
		QFilter[] filters = { new QFilter("id", "=", 1L) };
		String fields = "entryentity.supplytype,entryentity.isselected";
		// A null scheme id and a 0 scheme id both return null instead of a DataSet.
		assertNull(MDSUtils.loadCacheDatas(null, "mds_sitebasedata", fields, filters));
		assertNull(MDSUtils.loadCacheDatas(0L, null, "mds_sitebasedata", fields, filters, null));

		List<String> types = new ArrayList<>();
		try (DataSet ds = MDSUtils.loadCacheDatas(5L, "mds_sitebasedata", fields, filters)) {
			for (Row row : ds) {
				types.add(row.getString("entryentity.supplytype"));
			}
		}
		assertEquals(List.of("A", "B"), types);
		// The order-by argument is applied, so the descending sort returns "B" first.
		try (DataSet ds = MDSUtils.loadCacheDatas(5L, null, "mds_sitebasedata", fields, filters, "entryentity.supplytype desc")) {
			assertEquals("B", ds.next().getString("entryentity.supplytype"));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void clonesAndStringChecks() {
		Map<String, Object> map = new HashMap<>(Map.of("a", 1));
		// Adding to the copy leaves the original map unchanged.
		Map<String, Object> mapCopy = MDSUtils.deepClone(map);
		mapCopy.put("b", 2);
		assertEquals(Map.of("a", 1), map);
		Stack<List<String>> stack = new Stack<>();
		stack.push(new ArrayList<>(List.of("x")));
		// The copied stack is equal to the original, but its inner list is a different object.
		Stack<List<String>> stackCopy = MDSUtils.deepClone(stack);
		assertEquals(stack, stackCopy);
		assertNotSame(stack.peek(), stackCopy.peek());

		assertTrue(MDSUtils.isEmptyList(null));
		assertTrue(MDSUtils.isEmpty(""));
		assertTrue(MDSUtils.isNotEmpty(" "));
		assertFalse(MDSUtils.isNotBlank(" \t\n"));
		assertTrue(MDSUtils.isNotBlank(" a"));
		assertTrue(MDSUtils.containsOnlyWhitespaces(""));
		assertFalse(MDSUtils.isWhitespace('\u3000'));
	}
}
