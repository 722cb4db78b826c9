/*
 * Expands each quota entry row into one row per day of its validity, overwriting the effective
 * date field with each day in turn. The last day is the expiry date, or the outlook date when the
 * expiry is missing or later.
 */
package kd.mmc.mds.mservice.algox;

import java.time.LocalDate;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;

/**
 * 配额展开到日期节点：每个配额分录行按天展开，生效日期字段依次取生效日到（失效日与展望截止日中较早者）之间的每一天。
 */
public class QuotaResolveMapFunction extends FlatMapFunction {

	private static final long serialVersionUID = 1L;

	private final RowMeta rowMeta;
	private final String effectField;
	private final String loseField;
	private final Date outlookDate;

	public QuotaResolveMapFunction(RowMeta rowMeta, String effectField, String loseField, Date outlookDate) {
		this.rowMeta = rowMeta;
		this.effectField = effectField;
		this.loseField = loseField;
		this.outlookDate = outlookDate;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void flatMap(RowX row, Collector out) {
		Date effect = row.getDate(effectField);
		Date lose = row.getDate(loseField);
		Date end = lose == null || lose.after(outlookDate) ? outlookDate : lose;
		LocalDate last = DayTransformMapFunction.toLocalDate(end);
		// Both ends are inclusive, so an entry effective two days before the end yields three
		// rows, and one effective after the end yields none.
		for (LocalDate day = DayTransformMapFunction.toLocalDate(effect); !day.isAfter(last); day = day.plusDays(1)) {
			row.set(effectField, DayTransformMapFunction.toDate(day));
			out.collect(row);
		}
	}
}
