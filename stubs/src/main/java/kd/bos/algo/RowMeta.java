// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

/** Ordered columns of a data set; lookup by name is case-insensitive (first match wins). */
public class RowMeta {
	private final Field[] fields;
	private final Map<String, Integer> index = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
		for (int i = 0; i < fields.length; i++) {
			index.putIfAbsent(fields[i].getName().toLowerCase(), i);
		}
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int i) {
		return fields[i];
	}

	/** Index of the column, or -1 when there is none. */
	public int getFieldIndex(String name) {
		Integer i = index.get(name.trim().toLowerCase());
		return i == null ? -1 : i;
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(fields);
	}
}
