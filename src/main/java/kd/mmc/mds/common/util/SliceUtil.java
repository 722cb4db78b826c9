package kd.mmc.mds.common.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 集合排序工具
 */
public class SliceUtil {

	/**
	 * Sorts the list in place, ascending by priority, then time, then quantity. A missing time
	 * (supply available now) sorts first.
	 */
	public static void sortComposeCollPriority(List<JSONObject> list, String priorityKey, String timeKey, String qtyKey) {
		list.sort(Comparator.comparing((JSONObject o) -> o.getInteger(priorityKey), Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(o -> o.getLong(timeKey), Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(o -> o.getBigDecimal(qtyKey), Comparator.nullsFirst(Comparator.<BigDecimal>naturalOrder())));
	}
}
