// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One cache region, held in memory. */
public class DistributeSessionlessCache {
	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return key == null ? null : values.get(key);
	}

	public void remove(String key) {
		if (key != null) {
			values.remove(key);
		}
	}
}
