// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entry point of the data-set engine; also holds the process-wide registry of cached data sets. */
public class Algo {
	static final Map<String, CachedDataSet> CACHES = new ConcurrentHashMap<>();

	public static Algo create(String key) {
		return new Algo();
	}

	public static AlgoContext newContext() {
		return new AlgoContext();
	}

	/** The cache with this id, or null when it is unknown, closed or expired. */
	public static CachedDataSet getCacheDataSet(String cacheId) {
		CachedDataSet c = cacheId == null ? null : CACHES.get(cacheId);
		if (c != null && c.expired()) {
			CACHES.remove(cacheId);
			return null;
		}
		return c;
	}

	public DataSetBuilder createDataSetBuilder(RowMeta meta) {
		return new DataSetBuilder(meta);
	}
}
