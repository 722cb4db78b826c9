package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 乘以配额，并按小数位数处理：数量 = 数量 × 配额比例，按计量单位精度与舍入方式取整；
 * 没有配额（左连接未匹配）的行数量不变，分配组织取默认组织（虚拟站点，没有时为 0）。
 */
public class QuotaMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private final RowMeta rowMeta;
	private final String qtyField;
	private final String quotaField;
	private final String orgField;
	private final String precisionField;
	private final String precisionAccountField;
	private final long defaultOrg;

	public QuotaMapFunction(RowMeta rowMeta, String qtyField, String quotaField, String orgField,
			String precisionField, String precisionAccountField, long defaultOrg) {
		this.rowMeta = rowMeta;
		this.qtyField = qtyField;
		this.quotaField = quotaField;
		this.orgField = orgField;
		this.precisionField = precisionField;
		this.precisionAccountField = precisionAccountField;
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
		BigDecimal qty = row.getBigDecimal(qtyField);
		BigDecimal quota = row.getBigDecimal(quotaField);
		if (qty != null && quota != null) {
			row.set(qtyField, round(qty.multiply(quota), row.getInteger(precisionField), row.getString(precisionAccountField)));
		}
		return row;
	}

	/**
	 * 按精度舍入：舍入方式 "2" 舍位，"3" 进位，其余四舍五入；没有精度时不处理。
	 */
	static BigDecimal round(BigDecimal qty, Integer precision, String precisionAccount) {
		if (precision == null) {
			return qty;
		}
		RoundingMode mode = "2".equals(precisionAccount) ? RoundingMode.DOWN
				: "3".equals(precisionAccount) ? RoundingMode.UP : RoundingMode.HALF_UP;
		return qty.setScale(precision, mode);
	}
}
