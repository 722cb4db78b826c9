// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values of new entry rows, set field by field with a 0-based row index. */
public class TableValueSetter {
	final List<Map<String, Object>> rows = new ArrayList<>();

	public void set(String field, Object value, int rowIndex) {
		while (rows.size() <= rowIndex) {
			rows.add(new LinkedHashMap<>());
		}
		rows.get(rowIndex).put(field, value);
	}
}
