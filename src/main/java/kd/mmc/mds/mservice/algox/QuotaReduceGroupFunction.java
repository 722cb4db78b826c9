/*
 * Corrects rounding drift in quota splits. The rows that one source row was split into are
 * regrouped and their rounded quantities summed, and the gap to the rounded total times the summed
 * ratios is added to the row with the largest ratio. The constructor fixes the output columns, and
 * reduce buffers every row of the group and adjusts the quota shares in place. It then copies each
 * row, adjusted or not, into the narrower output layout in input order.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * 配额尾差处理：同一物料、日期节点（及扩展字段）下，按配额分摊的各组织数量舍入后之和与应分数量（总数 × 配额比例之和）的差额
 * 补到配额比例最大的那一行。输出列：id, fmaterialid, fbaseunitid, fdatenode, ffcqty, fprodorg 及扩展字段。
 */
public class QuotaReduceGroupFunction extends ReduceGroupFunction {

	private static final long serialVersionUID = 1L;

	private static final String[] OUT_FIELDS = {"id", "fmaterialid", "fbaseunitid", "fdatenode", "ffcqty", "fprodorg"};

	private final RowMeta resultMeta;

	public QuotaReduceGroupFunction(RowMeta rowMeta, List<String> extAlias) {
		List<String> names = new ArrayList<>(Arrays.asList(OUT_FIELDS));
		names.addAll(extAlias);
		Field[] fields = new Field[names.size()];
		for (int i = 0; i < fields.length; i++) {
			// Each output field is looked up by name in the input meta, so every name in
			// OUT_FIELDS and extAlias must be an input column; output order is OUT_FIELDS followed
			// by extAlias.
			fields[i] = rowMeta.getField(rowMeta.getFieldIndex(names.get(i)));
		}
		resultMeta = new RowMeta(fields);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector out) {
		// 同一来源行按同一配额分出的行：配额、单位、精度、总数相同
		Map<List<Object>, List<RowX>> shares = new LinkedHashMap<>();
		List<RowX> all = new ArrayList<>();
		for (RowX row : rows) {
			all.add(row);
			// Only rows carrying a quotaId join a share; the rest stay in all and are copied out
			// unchanged.
			if (row.get("quotaId") != null) {
				// Trailing zeros are stripped so totals such as 10 and 10.00 fall into one share.
				List<Object> key = Arrays.asList(row.get("quotaId"), row.get("fbaseunitid"), row.get("fprecision"),
						row.get("fprecisionaccount"), row.getBigDecimal("totalQty").stripTrailingZeros());
				shares.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
			}
		}
		for (List<RowX> share : shares.values()) {
			RowX first = share.get(0);
			BigDecimal quota = BigDecimal.ZERO;
			BigDecimal sum = BigDecimal.ZERO;
			RowX largest = first;
			for (RowX row : share) {
				quota = quota.add(row.getBigDecimal("quotamod"));
				sum = sum.add(row.getBigDecimal("ffcqty"));
				// The strict comparison keeps the earliest row when ratios tie.
				if (row.getBigDecimal("quotamod").compareTo(largest.getBigDecimal("quotamod")) > 0) {
					largest = row;
				}
			}
			// Example: a total of 10 split 0.3333 three ways at precision 0 gives 3, 3 and 3,
			// summing 9, while round(10 × 0.9999) is 10, so the gap of 1 goes to the first row,
			// giving 4, 3, 3.
			BigDecimal expected = QuotaMapFunction.round(first.getBigDecimal("totalQty").multiply(quota), first.getInteger("fprecision"));
			largest.set("ffcqty", largest.getBigDecimal("ffcqty").add(expected.subtract(sum)));
		}
		// Each output row takes only the resultMeta columns, so helper columns such as quotaId,
		// totalQty and quotamod are dropped here.
		for (RowX row : all) {
			RowX result = new RowX(resultMeta);
			for (Field f : resultMeta.getFields()) {
				result.set(f.getName(), row.get(f.getName()));
			}
			out.collect(result);
		}
	}
}
