/*
 * Builds the fixture for the forecast calculation tests by inserting rows with Store; each setUp
 * starts from an empty store. The test then adds rows with row and a plan with plan. target reads
 * the target version back and renders each row through r, the same way the expected values are
 * built, so expected and actual lists compare as plain strings.
 */
package kd.mmc.mds.common.plancalc;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.id.ID;
import kd.bos.standin.Store;
import kd.mmc.mds.common.FreshStart;

/** Rows of the forecast summary tests: a unit (precision 0), two materials, a source and a target version. */
public class PlanCalcData {
	/**
	 * Fixed ids are shared by the fixture and the assertions. Because each test starts from an
	 * empty store, they never collide across tests.
	 */
	public static final long UNIT = 11, M1 = 21, M2 = 22, ORG = 100, SRC = 31, TGT = 32, DATA_S = 41, DATA_T = 42, PLAN = 51;

	public static void setUp() {
		FreshStart.start();
		Store.update("insert into t_bd_measureunits (fid, fprecision, fprecisionaccount) values (?,?,?)", UNIT, 0, "1");
		Store.update("insert into t_bd_material (fid, fbaseunit) values (?,?), (?,?)", M1, UNIT, M2, UNIT);
		version(SRC, "0", DATA_S);
		version(TGT, "0", DATA_T);
	}

	public static void version(long id, String cytype, Long dataId) {
		// Every version counts weeks from Wednesday. A null dataId creates the version without a
		// data header.
		Store.update("insert into t_mds_vrds (fid, fnumber, fcytype, fdayofweek) values (?,?,?,?)", id, "V" + id, cytype, "WED");
		if (dataId != null) {
			Store.update("insert into t_mds_fcdata (fid, ffcvrnnum) values (?,?)", dataId, id);
		}
	}

	public static void row(long dataId, long material, Date date, String qty) {
		// Each row gets a new id from ID.genLongId, sequence 1, unit UNIT and production org ORG.
		Store.update("insert into t_mds_fcdatadtlent (fentryid, fid, fseq, fmaterialid, fbaseunitid, fdatenode, ffcqty, fprodorg)"
				+ " values (?,?,?,?,?,?,?,?)", ID.genLongId(), dataId, 1, material, UNIT, date, new BigDecimal(qty), ORG);
	}

	/** The calculation plan PLAN into the target version TGT, 30 days outlook. */
	public static void plan(String entity, String sourcetype, long source, String changeway, boolean isquota) {
		// mds_rplancal keeps the source id in fsourcename, and the other plan entities keep it in
		// fforecast. The target version is TGT in every case.
		Store.update("insert into t_" + entity + " (fid, fbillno, fsourcetype, " + ("mds_rplancal".equals(entity) ? "fsourcename" : "fforecast")
				+ ", foutlookperiod, fpredversion, fchangeway, fisquota) values (?,?,?,?,?,?,?,?)", PLAN, "P1", sourcetype, source, 30, TGT, changeway, isquota);
	}

	public static Date day(int offset) {
		// Dates are midnight in the system time zone, matching how r reads them back.
		return date(LocalDate.now().plusDays(offset));
	}

	public static Date date(LocalDate d) {
		return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** "material/org/date/qty" of one target row. */
	public static String r(long material, long org, Date date, String qty) {
		// Only the local date is printed, so any time on the same day compares equal.
		return material + "/" + org + "/" + date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() + "/" + qty;
	}

	/** The target version's rows, ordered by material, org, date and quantity. */
	public static List<String> target() {
		// Trailing zeros are stripped from quantities, so 13.000 reads as 13.
		return Store.query("select fmaterialid, fprodorg, fdatenode, ffcqty from t_mds_fcdatadtlent where fid=? order by fmaterialid, fprodorg, fdatenode, ffcqty", DATA_T)
				.stream().map(m -> r((Long) m.get("fmaterialid"), (Long) m.get("fprodorg"), (Date) m.get("fdatenode"),
						((BigDecimal) m.get("ffcqty")).stripTrailingZeros().toPlainString()))
				.collect(Collectors.toList());
	}
}
