/*
 * Map step that replaces a date column with midnight at the start of its period, in the system
 * default time zone. Subclasses choose the period by overriding transform; here the period is the
 * day itself.
 */
package kd.mmc.mds.mservice.algox;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 日期转换到天：把日期字段截到当天零点。
 */
public class DayTransformMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	protected final RowMeta rowMeta;
	protected final String dateField;

	public DayTransformMapFunction(RowMeta rowMeta, String dateField) {
		this.rowMeta = rowMeta;
		this.dateField = dateField;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX row) {
		// The date becomes a LocalDate, is moved to its period start by transform, and becomes a
		// Date again at 00:00, so 14:30 on any day becomes 00:00 that day.
		row.set(dateField, toDate(transform(toLocalDate(row.getDate(dateField)))));
		return row;
	}

	/** The period start of a day; the day itself here. */
	protected LocalDate transform(LocalDate day) {
		return day;
	}

	/**
	 * Package-private static helpers, shared with the subclasses in this package.
	 */
	static LocalDate toLocalDate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	static Date toDate(LocalDate day) {
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
