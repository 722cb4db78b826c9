package kd.mmc.mds.mservice.algox;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import kd.bos.algo.RowMeta;

/**
 * 日期转换到周：把日期字段换成所在周的第一天，一周从版本的周起始日（MON…SUN，缺省周一）开始。
 */
public class WeekTransformMapFunction extends DayTransformMapFunction {

	private static final long serialVersionUID = 1L;

	private final DayOfWeek firstDay;

	public WeekTransformMapFunction(RowMeta rowMeta, String dateField, String dayofweek) {
		super(rowMeta, dateField);
		this.firstDay = firstDay(dayofweek);
	}

	@Override
	protected LocalDate transform(LocalDate day) {
		return day.with(TemporalAdjusters.previousOrSame(firstDay));
	}

	private static DayOfWeek firstDay(String dayofweek) {
		if (dayofweek != null) {
			String key = dayofweek.trim().toUpperCase();
			for (DayOfWeek d : DayOfWeek.values()) {
				if (!key.isEmpty() && d.name().startsWith(key)) {
					return d;
				}
			}
		}
		return DayOfWeek.MONDAY;
	}
}
