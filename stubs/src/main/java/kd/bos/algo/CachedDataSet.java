// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kd.bos.standin.algo.ArrayRow;

/** Rows kept in the process-wide cache (Algo.getCacheDataSet), read page by page. */
public class CachedDataSet {
	private final String cacheId = UUID.randomUUID().toString();
	private final RowMeta meta;
	private final List<Object[]> rows;
	private final long expiresAt;

	public CachedDataSet(RowMeta meta, List<Object[]> rows, CacheHint hint) {
		this.meta = meta;
		this.rows = rows;
		long timeout = hint == null ? 0 : hint.getTimeout();
		this.expiresAt = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		Algo.CACHES.put(cacheId, this);
	}

	boolean expired() {
		return System.currentTimeMillis() > expiresAt;
	}

	public String getCacheId() {
		return cacheId;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	public int getRowCount() {
		return rows.size();
	}

	/** Rows fromIndex .. fromIndex+length-1, clipped at the end. */
	public List<Row> getList(int fromIndex, int length) {
		List<Row> out = new ArrayList<>();
		for (int i = Math.max(fromIndex, 0); i < rows.size() && i < fromIndex + length; i++) {
			out.add(new ArrayRow(meta, rows.get(i)));
		}
		return out;
	}

	/** Rows from .. to-1. */
	public Iterator<Row> iterator(int from, int to) {
		return getList(from, to - from).iterator();
	}

	/** Releases the cache. */
	public void close() {
		Algo.CACHES.remove(cacheId);
	}
}
