/*
 * Overrides only transform, so each date becomes midnight on the first day of its month.
 */
package kd.mmc.mds.mservice.algox;

import java.time.LocalDate;

import kd.bos.algo.RowMeta;

/**
 * 日期转换到月：把日期字段换成所在月的第一天（周起始日不影响月）。
 */
public class MonthTransformMapFunction extends DayTransformMapFunction {

	private static final long serialVersionUID = 1L;

	public MonthTransformMapFunction(RowMeta rowMeta, String dateField, String dayofweek) {
		super(rowMeta, dateField);
	}

	@Override
	protected LocalDate transform(LocalDate day) {
		// The 17th of a month becomes the 1st of the same month and year.
		return day.withDayOfMonth(1);
	}
}
