package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;

/**
 * 字段映射的属性计算公式
 *
 * A mapping's calculateexc is read three ways: a plain field name (read from the row as it is),
 * an SQL arithmetic text with + - * / (selected as "tmpexe" plus the target field, see
 * SetOffCommonUtil.getExecfiledName), or a formula evaluated here on the source row.
 * A formula names the row's fields and calls functions:
 * if(cond, a, b), nvl(a, b, ...), max(a, ...), min(a, ...), adddays(date, n), today().
 * A condition compares two values with = <> != > >= < <=; literals are numbers, 'texts' and null.
 * For example "nvl(billentry.deliverydate, biztime)" or
 * "if(billentry.deliverydate > biztime, billentry.deliverydate, biztime)".
 */
public class FormulaExec {

	private final String text;
	private final Row row;
	private int pos;

	private FormulaExec(String text, Row row) {
		this.text = text;
		this.row = row;
	}

	/**
	 * 是否需要进行属性计算: neither blank, a plain field name, nor an SQL arithmetic text.
	 */
	public static boolean IsexecMode(String exestr) {
		if (exestr == null || exestr.trim().isEmpty()) {
			return false;
		}
		String str = exestr.trim();
		if (str.indexOf('+') >= 0 || str.indexOf('-') >= 0 || str.indexOf('*') >= 0 || str.indexOf('/') >= 0) {
			return false;
		}
		return !isName(str);
	}

	/**
	 * 执行公式, the value on the source row; null when there is none.
	 */
	public static Object exec(String exestr, Row srcData) {
		if (!IsexecMode(exestr)) {
			return null;
		}
		FormulaExec exec = new FormulaExec(exestr.trim(), srcData);
		Object val = exec.condition();
		exec.skipBlank();
		if (exec.pos < exec.text.length()) {
			throw exec.error();
		}
		return val;
	}

	private static boolean isName(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
				return false;
			}
		}
		return true;
	}

	private Object condition() {
		Object left = value();
		skipBlank();
		String op = null;
		for (String item : new String[] { "<>", "!=", ">=", "<=", "=", ">", "<" }) {
			if (text.startsWith(item, pos)) {
				op = item;
				break;
			}
		}
		if (op == null) {
			return left;
		}
		pos += op.length();
		Object right = value();
		if (left == null || right == null) {
			boolean same = left == right;
			return "=".equals(op) ? same : ("<>".equals(op) || "!=".equals(op)) && !same;
		}
		int cmp = compare(left, right);
		switch (op) {
		case "=":
			return cmp == 0;
		case "<>":
		case "!=":
			return cmp != 0;
		case ">":
			return cmp > 0;
		case ">=":
			return cmp >= 0;
		case "<":
			return cmp < 0;
		default:
			return cmp <= 0;
		}
	}

	private Object value() {
		skipBlank();
		if (pos >= text.length()) {
			throw error();
		}
		char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			Object val = condition();
			expect(')');
			return val;
		}
		if (c == '\'') {
			int end = text.indexOf('\'', pos + 1);
			if (end < 0) {
				throw error();
			}
			String val = text.substring(pos + 1, end);
			pos = end + 1;
			return val;
		}
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
				|| text.charAt(pos) == '.')) {
			pos++;
		}
		String word = text.substring(start, pos);
		if (word.isEmpty()) {
			throw error();
		}
		if (Character.isDigit(c)) {
			return new BigDecimal(word);
		}
		skipBlank();
		if (pos < text.length() && text.charAt(pos) == '(') {
			pos++;
			return call(word.toLowerCase(), args());
		}
		if ("null".equalsIgnoreCase(word)) {
			return null;
		}
		return row.get(word);
	}

	private List<Object> args() {
		List<Object> args = new ArrayList<>();
		skipBlank();
		if (pos < text.length() && text.charAt(pos) == ')') {
			pos++;
			return args;
		}
		while (true) {
			args.add(condition());
			skipBlank();
			if (pos < text.length() && text.charAt(pos) == ',') {
				pos++;
				continue;
			}
			expect(')');
			return args;
		}
	}

	private Object call(String name, List<Object> args) {
		switch (name) {
		case "if":
			if (args.size() != 3) {
				throw error();
			}
			return Boolean.TRUE.equals(args.get(0)) ? args.get(1) : args.get(2);
		case "nvl":
			for (Object arg : args) {
				if (arg != null) {
					return arg;
				}
			}
			return null;
		case "max":
		case "min":
			Object best = null;
			for (Object arg : args) {
				if (arg != null && (best == null || ("max".equals(name) ? compare(arg, best) > 0 : compare(arg, best) < 0))) {
					best = arg;
				}
			}
			return best;
		case "adddays":
			if (args.size() != 2 || !(args.get(1) instanceof Number)) {
				throw error();
			}
			if (args.get(0) == null) {
				return null;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) args.get(0));
			cal.add(Calendar.DATE, ((Number) args.get(1)).intValue());
			return cal.getTime();
		case "today":
			return SetOffCommonUtil.formatDate(new Date());
		default:
			throw error();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object left, Object right) {
		if (left instanceof Number && right instanceof Number) {
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
		}
		if (left instanceof Date && right instanceof Date) {
			return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
		}
		if (left instanceof Comparable && left.getClass().isInstance(right)) {
			return ((Comparable) left).compareTo(right);
		}
		return String.valueOf(left).compareTo(String.valueOf(right));
	}

	private void expect(char c) {
		skipBlank();
		if (pos >= text.length() || text.charAt(pos) != c) {
			throw error();
		}
		pos++;
	}

	private void skipBlank() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private KDBizException error() {
		return new KDBizException("Formula error at " + pos + ": " + text);
	}
}
