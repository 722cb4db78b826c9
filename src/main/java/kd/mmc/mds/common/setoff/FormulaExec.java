package kd.mmc.mds.common.setoff;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 字段映射的属性计算公式
 *
 * A mapping's calculateexc is a plain field name (read from the row as it is), an SQL arithmetic
 * text with + - * / (selected as "tmpexe" plus the target field, see
 * SetOffCommonUtil.getExecfiledName), or a formula evaluated here on the source row:
 * nvl(field, field, ...), the value of the first named field that has one, for example
 * "nvl(billentry.deliverydate, biztime)".
 */
public class FormulaExec {

	/**
	 * 是否需要进行属性计算
	 *
	 * True when the text is neither blank, a plain field name, nor an SQL arithmetic text.
	 */
	public static boolean IsexecMode(String exestr) {
		if (exestr == null || exestr.trim().isEmpty() || !exestr.equals(SetOffCommonUtil.getExecfiledName(exestr, exestr))) {
			return false;
		}
		for (char c : exestr.trim().toCharArray()) {
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
				return true;
			}
		}
		return false;
	}

	/**
	 * 执行公式
	 *
	 * The value on the source row; null when there is none.
	 */
	public static Object exec(String exestr, Row srcData) {
		String str = exestr.trim();
		if (!str.toLowerCase().startsWith("nvl(") || !str.endsWith(")")) {
			throw new KDBizException(String.format(ResManager.loadKDString("不支持的计算公式：%s", "FormulaExec_0", "mmc-mds-common"), exestr));
		}
		for (String field : str.substring(4, str.length() - 1).split(",")) {
			Object val = srcData.get(field.trim());
			if (val != null) {
				return val;
			}
		}
		return null;
	}
}
