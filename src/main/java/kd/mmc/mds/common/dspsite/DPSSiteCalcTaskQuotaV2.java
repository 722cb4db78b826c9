package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个物料的配额（mds_quotadata）：每张配额单的生效、失效日期和各分配组织的比例。
 */
public class DPSSiteCalcTaskQuotaV2 {

	private static final long DAY = 24L * 3600 * 1000;

	private final Map<Long, Quota> quotas = new LinkedHashMap<>();

	/**
	 * Adds one quota row. Rows of the same quota bill (quotaId) share the dates; quotamod is a
	 * percentage, so 40 becomes 0.4.
	 */
	public void addQuota(Long quotaId, Date effectdate, Date losedate, Long org, BigDecimal quotamod) {
		Quota quota = quotas.computeIfAbsent(quotaId, k -> new Quota(effectdate, losedate));
		if (org != null && org != 0L && quotamod != null) {
			quota.ratios.merge(org, quotamod.divide(BigDecimal.valueOf(100)), BigDecimal::add);
		}
	}

	/**
	 * The org ratios of the quota in force at the given time: the one with the latest effect date
	 * among those whose dates cover it (the lose date counts as a whole day). Empty when none.
	 */
	public Map<Long, BigDecimal> getOrgRatios(Long time) {
		Quota found = null;
		for (Quota q : quotas.values()) {
			boolean started = q.effectdate == null || q.effectdate.getTime() <= time;
			boolean notLost = q.losedate == null || time < q.losedate.getTime() + DAY;
			if (started && notLost && (found == null || found.effectdate == null
					|| (q.effectdate != null && q.effectdate.after(found.effectdate)))) {
				found = q;
			}
		}
		return found == null ? new LinkedHashMap<>() : found.ratios;
	}

	private static class Quota {
		private final Date effectdate;
		private final Date losedate;
		private final Map<Long, BigDecimal> ratios = new LinkedHashMap<>();

		Quota(Date effectdate, Date losedate) {
			this.effectdate = effectdate;
			this.losedate = losedate;
		}
	}
}
