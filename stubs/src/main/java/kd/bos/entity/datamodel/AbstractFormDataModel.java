// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Objects;

/**
 * A headless form model: header values by key and entry rows by entry key. setValue with an array of
 * pks stores a multi-base-data value (rows whose "fbasedataid" is the referenced object with that id).
 */
public abstract class AbstractFormDataModel implements IDataModel {
	private final Map<String, Object> values = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> entries = new HashMap<>();
	private final Map<String, String> fieldEntry = new HashMap<>();

	@Override
	public Object getValue(String key) {
		return values.get(key);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		return entries.getOrDefault(fieldEntry.get(key), List.of()).get(rowIndex).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		if (value instanceof Object[]) {
			DynamicObjectCollection rows = new DynamicObjectCollection();
			for (Object pk : (Object[]) value) {
				LinkedHashMap<String, Object> ref = new LinkedHashMap<>();
				ref.put("id", pk);
				LinkedHashMap<String, Object> row = new LinkedHashMap<>();
				row.put("fbasedataid", Objects.flat(ref));
				rows.add(Objects.flat(row));
			}
			value = rows;
		}
		values.put(key, value);
	}

	public int getEntryRowCount(String entryKey) {
		return entries.getOrDefault(entryKey, List.of()).size();
	}

	/** Removes every row of the entry. */
	public void deleteEntryData(String entryKey) {
		entries.remove(entryKey);
	}

	/** Appends the setter's rows to the entry; returns their indexes. */
	public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
		List<Map<String, Object>> rows = entries.computeIfAbsent(entryKey, k -> new ArrayList<>());
		int[] idx = new int[vs.rows.size()];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = rows.size();
			rows.add(new HashMap<>(vs.rows.get(i)));
			vs.rows.get(i).keySet().forEach(f -> fieldEntry.put(f, entryKey));
		}
		return idx;
	}

	/** Starts a batch of changes that raise no change events; the headless model raises none anyway. */
	public void beginInit() {
	}

	public void endInit() {
	}
}
