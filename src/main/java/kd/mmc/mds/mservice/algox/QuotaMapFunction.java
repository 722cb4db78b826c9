/*
 * Scales a row's quantity by its quota ratio and rounds the product half-up to the row's own
 * precision, after filling a missing allocation org with the default org; a row whose quota is
 * null keeps its quantity. Rows are changed in place and keep the row meta passed in.
 * QuotaReduceGroupFunction reuses round, so the remainder it computes is rounded the same way.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 乘以配额，并按小数位数处理：数量 = 数量 × 配额比例，四舍五入到计量单位精度；
 * 没有配额（左连接未匹配）的行数量不变，分配组织取默认组织（虚拟站点，没有时为 0）。
 */
public class QuotaMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private final RowMeta rowMeta;
	private final String qtyField;
	private final String quotaField;
	private final String orgField;
	private final String precisionField;
	private final long defaultOrg;

	public QuotaMapFunction(RowMeta rowMeta, String qtyField, String quotaField, String orgField,
			String precisionField, String precisionAccountField, long defaultOrg) {
		this.rowMeta = rowMeta;
		this.qtyField = qtyField;
		this.quotaField = quotaField;
		this.orgField = orgField;
		this.precisionField = precisionField;
		this.defaultOrg = defaultOrg;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX row) {
		if (row.get(orgField) == null) {
			row.set(orgField, defaultOrg);
		}
		BigDecimal quota = row.getBigDecimal(quotaField);
		if (quota != null) {
			// Example: quantity 10 at quota 0.333 with precision 2 gives 3.33, and the half-up
			// rule turns a product of 2.005 into 2.01.
			row.set(qtyField, round(row.getBigDecimal(qtyField).multiply(quota), row.getInteger(precisionField)));
		}
		return row;
	}

	/**
	 * 按精度四舍五入
	 */
	static BigDecimal round(BigDecimal qty, int precision) {
		return qty.setScale(precision, RoundingMode.HALF_UP);
	}
}
