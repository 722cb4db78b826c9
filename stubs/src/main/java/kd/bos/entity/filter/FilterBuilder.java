// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity.filter;

import java.util.List;
import java.util.Locale;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * Turns a FilterCondition into a QFilter over the fields of the given entity (its rows name field paths
 * of that entity, checked when the query runs); null when the condition is empty.
 */
public class FilterBuilder {

	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType type, FilterCondition condition) {
		this.condition = condition;
	}

	/** Filter variables (current user) are not part of the stand-in's condition form. */
	public void setUserService(UserService userService) {
	}

	/** Filter variables (today) are not part of the stand-in's condition form. */
	public void setTimeService(TimeService timeService) {
	}

	public void buildFilter(boolean arg) {
		qFilter = null;
		if (condition == null || condition.getRows() == null) {
			return;
		}
		for (FilterCondition.FilterRow row : condition.getRows()) {
			if (row == null || row.getField() == null || row.getField().isBlank()) {
				continue;
			}
			String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase(Locale.ROOT);
			List<Object> values = row.getValues() == null ? List.of() : row.getValues();
			Object value = cp.endsWith("in") ? values : cp.startsWith("is") || values.isEmpty() ? null : values.get(0);
			QFilter q = new QFilter(row.getField().trim(), cp, value);
			qFilter = qFilter == null ? q : qFilter.and(q);
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}
}
