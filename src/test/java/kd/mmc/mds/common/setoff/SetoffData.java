/*
 * Writes through Store the rows the setoff tests read, taking every id from the shared counter
 * next, which reset sets back to 1000 after clearing the store. Builders return ids that later
 * builders take. source yields a data source for setting, order yields the setoff order, settings
 * go into a tool, and run executes one setting of a tool under a new log from log. matches reads
 * the resulting report rows back as one string, so a test can compare a whole outcome at once.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.mmc.mds.common.FreshStart;

/**
 * Rows the setoff tests share: materials, mappings (delivery notices as demand, forecast data as
 * supply), setoff orders, settings and tools. Dates are counted from a Wednesday four weeks ahead.
 */
final class SetoffData {

	/**
	 * Computed once when the class loads, so every day offset in a test run uses the same base
	 * date.
	 */
	static final Date WED = wednesday();
	/**
	 * Every builder takes the next value from this counter, so ids stay unique within a test.
	 */
	static long next = 1000;

	private SetoffData() {
	}

	static void reset() {
		FreshStart.start();
		next = 1000;
		// Registers the entity numbers that the mappings and records refer to.
		for (String entity : new String[] { "sm_delivernotice", "sm_salorder", "mds_data", "mds_requestrecord", "mds_providerrecord" }) {
			Store.update("insert into t_bos_entityobject(fid, fnumber) values (?, ?)", entity, entity);
		}
	}

	static Date wednesday() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(SetOffCommonUtil.getDateWeekMonday(new Date(), 2));
		cal.add(Calendar.DATE, 30);
		return cal.getTime();
	}

	static Timestamp day(int offset) {
		// Offsets are days from WED, cut with SetOffCommonUtil.cutDate.
		return new Timestamp(SetOffCommonUtil.cutDate(WED, offset).getTime());
	}

	static void material(long... ids) {
		for (long id : ids) {
			Store.update("insert into t_bd_material(fid, fnumber, fmasterid, fstatus, fenable) values (?, ?, ?, 'C', '1')", id, "M" + id, id);
		}
	}

	/** A mapping and its data source; each row is {dest, converttype, source or calculateexc}. Returns the data source id. */
	static long source(String src, String dest, String filter, String[]... rows) {
		// The mapping takes one id and its data source the next one. next advances a second time
		// at the end so the data source id is not handed out again.
		long id = ++next;
		Store.update("insert into t_mrp_billfieldtransfer(fid, fnumber, fsrcbill, fdestbill) values (?, ?, ?, ?)", id, "T" + id, src, dest);
		int seq = 1;
		for (String[] row : rows) {
			// Entry ids are the mapping id times ten plus the sequence. The third cell goes into
			// both the source field and the expression column.
			Store.update("insert into t_mrp_billfieldtransfer_e(fentryid, fid, fseq, fdestfieldflag, fconverttype, fsourcefieldflag, fcalculateexc)"
					+ " values (?, ?, ?, ?, ?, ?, ?)", id * 10 + seq, id, seq++, row[0], row[1], row[2], row[2]);
		}
		Store.update("insert into t_mrp_resource_dataconf_rgt(fid, fnumber, fname, fbillfieldtransfer, ffilter_tag) values (?, ?, ?, ?, ?)", id + 1,
				"D" + id, "source " + src, id, filter);
		next++;
		return id + 1;
	}

	static long demandSource() {
		// Maps delivery notice entries to demand records: the material, the quantity, the delivery
		// date as record date, and the bill number.
		return source("sm_delivernotice", "mds_requestrecord", null, new String[] { "materiel", "0", "billentry.materialmasterid" },
				new String[] { "qty", "0", "billentry.qty" }, new String[] { "recorddate", "0", "billentry.deliverydate" },
				new String[] { "billno", "0", "billno" });
	}

	static long supplySource() {
		// Maps forecast entries to supply records by material and date only.
		return source("mds_data", "mds_providerrecord", null, new String[] { "materiel", "0", "detailentity.materialid" },
				new String[] { "recorddate", "0", "detailentity.datenode" });
	}

	static long order(String qtype, long aheads, long tails, String ordertype) {
		long id = ++next;
		Store.update("insert into t_mds_setofforder(fid, fnumber, fqtype, faheads, ftails, fordertype) values (?, ?, ?, ?, ?, ?)", id, "O" + id,
				qtype, aheads, tails, ordertype);
		return id;
	}

	/** A setting with one demand source and one supply source; orderId 0 leaves it without setoff order. */
	static long setting(String status, long orderId, long demandSource, long supplySource) {
		long id = ++next;
		// Empty plan and job ids leave the setting idle. A test marks it busy by writing a log id
		// into fplanid.
		Store.update("insert into t_mds_setoffsetting(fid, fnumber, fname, fstatus, fenable, fplanid, fjobid, fsetofforderid) values (?, ?, ?, ?, '1', '', '', ?)",
				id, "S" + id, "setting " + id, status, orderId == 0 ? null : orderId);
		// Entry ids id × 10 for the demand line and id × 10 + 1 for the supply line keep both
		// lines under this setting.
		Store.update("insert into t_mds_setoffsettings(fentryid, fid, fseq, fsalesetid, fsxh) values (?, ?, 1, ?, 1)", id * 10, id, demandSource);
		Store.update("insert into t_mds_setoffsettingg(fentryid, fid, fseq, fprovidersetid) values (?, ?, 1, ?)", id * 10 + 1, id, supplySource);
		return id;
	}

	/**
	 * A tool may hold no settings, as the busy log in the match tests uses.
	 */
	static long tool(long... settings) {
		long id = ++next;
		Store.update("insert into t_mds_setofftool(fid, fnumber, fname) values (?, ?, ?)", id, "TL" + id, "tool " + id);
		int seq = 1;
		for (long setting : settings) {
			Store.update("insert into t_mds_setofftoolentry(fentryid, fid, fseq, fsetid) values (?, ?, ?, ?)", id * 10 + seq, id, seq++, setting);
		}
		return id;
	}

	/** A delivery notice line (demand); returns the entry id. */
	static long demand(long material, int qty, Timestamp date) {
		long id = ++next;
		// Header and entry share the date, and the entry id is ten times the header id.
		Store.update("insert into t_sm_delivernotice(fid, fbillno, fbiztime) values (?, ?, ?)", id, "DN" + id, date);
		Store.update("insert into t_sm_delivernoticeentry(fentryid, fid, fseq, fmaterialmasterid, fqty, fdeliverydate) values (?, ?, 1, ?, ?, ?)",
				id * 10, id, material, qty, date);
		return id * 10;
	}

	/** A forecast line (supply); returns the entry id. */
	static long supply(long material, int qty, Timestamp date) {
		long id = ++next;
		Store.update("insert into t_mds_fcdata(fid, fbillno, fenablestatus) values (?, ?, 'A')", id, "FC" + id);
		// The write-off quantity starts at 0, so the whole forecast quantity is available.
		Store.update("insert into t_mds_fcdatadtlent(fentryid, fid, fseq, fmaterialid, fdatenode, ffcqty, fwriteoffnum) values (?, ?, 1, ?, ?, ?, 0)",
				id * 10, id, material, date, qty);
		return id * 10;
	}

	static void family(long item, long pbom) {
		// Links item to pbom in a product family. This lets supply of pbom cover demand for item,
		// as the substitute test shows.
		Store.update("insert into t_mds_productfamily(fid, fbomtype, fmaterielitem, fmaterielpbom) values (?, 'MBOM', ?, ?)", ++next, item, pbom);
	}

	static DynamicObject log(long tool) {
		return SetOffCommonUtil.CreateSetoffLog(List.of(tool));
	}

	/** Runs one setting of a tool for a new log. */
	static boolean run(long tool, long setting) {
		// Loads the tool from the store, runs the setting under a fresh log and returns the run's
		// result flag.
		return new FNSetoffByMatid().setOffByOneSet(setting, log(tool), BusinessDataServiceHelper.loadSingle(tool, "mds_setofftool"), 1);
	}

	/** Report rows that consumed supply: supply date offset (days from WED) to quantity. */
	static String matches(long setting) {
		StringBuilder sb = new StringBuilder();
		// Only rows that consumed supply are read, in fid order.
		for (Map<String, Object> row : Store.query("select ffordate, fmaterialid, fsetoffqty from t_mds_fnreport where fsetid = ? and fsetoffqty > 0"
				+ " order by fid", setting)) {
			// Rounding the difference keeps whole days even when it is off by an hour, for example
			// across a daylight-saving change.
			long days = Math.round((((Date) row.get("ffordate")).getTime() - WED.getTime()) / 86400000d);
			// Entries read "material@days=qty" separated by spaces, e.g. "1@0=1 1@2=4 1@-2=1".
			sb.append(sb.length() == 0 ? "" : " ").append(row.get("fmaterialid")).append('@').append(days).append('=')
					.append(((BigDecimal) row.get("fsetoffqty")).stripTrailingZeros().toPlainString());
		}
		return sb.toString();
	}
}
