/*
 * Map step for a distributed data set that overwrites idField in each row with a fresh generated
 * long id and passes the row meta through unchanged.
 */
package kd.mmc.mds.mservice.algox;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;

/**
 * 生成分录id：每行写入一个新的分录id。
 */
public class AddEntryidMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private final RowMeta rowMeta;
	private final String idField;

	public AddEntryidMapFunction(RowMeta rowMeta, String idField) {
		this.rowMeta = rowMeta;
		this.idField = idField;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX row) {
		// A new id is generated on every call; the function keeps no counter or state between
		// rows.
		row.set(idField, ID.genLongId());
		return row;
	}
}
