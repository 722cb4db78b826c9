/*
 * Moves a date back to the first day of its week by overriding the day-level transform of
 * DayTransformMapFunction, with the start day resolved once at construction.
 */
package kd.mmc.mds.mservice.algox;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import kd.bos.algo.RowMeta;

/**
 * 日期转换到周：把日期字段换成所在周的第一天，一周从版本的周起始日（MON…SUN，其他值为周一）开始。
 */
public class WeekTransformMapFunction extends DayTransformMapFunction {

	private static final long serialVersionUID = 1L;

	private static final List<String> DAYS = List.of("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");

	private final DayOfWeek firstDay;

	public WeekTransformMapFunction(RowMeta rowMeta, String dateField, String dayofweek) {
		super(rowMeta, dateField);
		this.firstDay = firstDay(dayofweek);
	}

	@Override
	protected LocalDate transform(LocalDate day) {
		// A date already on the start day stays as it is; with a Sunday start, a Wednesday goes
		// back three days.
		return day.with(TemporalAdjusters.previousOrSame(firstDay));
	}

	/** MON, TUE … SUN in any case; any other value starts the week on Monday. */
	private static DayOfWeek firstDay(String dayofweek) {
		// A null setting becomes the text "null", which is not in DAYS, so it also starts on
		// Monday; indexes 0 to 6 give DayOfWeek 1 to 7, matching the list order.
		int index = DAYS.indexOf(String.valueOf(dayofweek).toUpperCase());
		return DayOfWeek.of(Math.max(index, 0) + 1);
	}
}
