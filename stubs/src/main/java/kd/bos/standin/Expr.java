// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Small expression evaluator shared by the data-set engine and the query engine.
 * Grammar: dotted identifiers (case-insensitive), numbers, 'strings', null, true/false, + - * /,
 * = <> != < <= > >=, and, or, not, parentheses, is [not] null, [not] in (..), [not] like.
 * "x <> null" / "x != null" mean "x is not null", "x = null" means "x is null".
 */
public final class Expr {

	private interface Node {
		Object eval(Function<String, Object> vars);
	}

	private record Tok(char kind, String text) {
	}

	private final String text;
	private final List<Tok> toks = new ArrayList<>();
	private final Set<String> ids = new LinkedHashSet<>();
	private int pos;
	private final Node root;

	private Expr(String text) {
		this.text = text;
		lex(text);
		root = or();
		if (pos < toks.size()) {
			throw error("unexpected '" + toks.get(pos).text + "'");
		}
	}

	public static Expr parse(String text) {
		return new Expr(text);
	}

	/** Evaluates the expression; vars gets each identifier in lower case. */
	public Object eval(Function<String, Object> vars) {
		return root.eval(vars);
	}

	/** The dotted identifiers the expression reads, in lower case. */
	public Set<String> identifiers() {
		return Collections.unmodifiableSet(ids);
	}

	/** "a.b as x" -> {"a.b", "x"}; "a.b" -> {"a.b", "a.b"}. */
	public static String[] splitAlias(String item) {
		String t = item.trim();
		boolean quoted = false;
		int at = -1;
		for (int i = 1; i + 2 < t.length(); i++) {
			char c = t.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && Character.isWhitespace(t.charAt(i - 1)) && t.regionMatches(true, i, "as", 0, 2)
					&& Character.isWhitespace(t.charAt(i + 2))) {
				at = i;
			}
		}
		if (at < 0) {
			return new String[] { t, t };
		}
		return new String[] { t.substring(0, at).trim(), t.substring(at + 2).trim() };
	}

	// ---- lexer ----

	private void lex(String s) {
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder b = new StringBuilder();
				i++;
				while (true) {
					if (i >= n) {
						throw error("unclosed string");
					}
					char d = s.charAt(i++);
					if (d == '\'') {
						if (i < n && s.charAt(i) == '\'') {
							b.append('\'');
							i++;
						} else {
							break;
						}
					} else {
						b.append(d);
					}
				}
				toks.add(new Tok('s', b.toString()));
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				int j = i;
				while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				toks.add(new Tok('n', s.substring(i, j)));
				i = j;
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_.$".indexOf(s.charAt(j)) >= 0)) {
					j++;
				}
				toks.add(new Tok('i', s.substring(i, j)));
				i = j;
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
					toks.add(new Tok('o', two));
					i += 2;
				} else if ("(),+-*/=<>".indexOf(c) >= 0) {
					toks.add(new Tok('o', String.valueOf(c)));
					i++;
				} else {
					throw error("unexpected character '" + c + "'");
				}
			}
		}
	}

	private IllegalArgumentException error(String msg) {
		return new IllegalArgumentException("expression \"" + text + "\": " + msg);
	}

	private boolean kw(String word) {
		if (pos < toks.size() && toks.get(pos).kind == 'i' && toks.get(pos).text.equalsIgnoreCase(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private boolean op(String o) {
		if (pos < toks.size() && toks.get(pos).kind == 'o' && toks.get(pos).text.equals(o)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String o) {
		if (!op(o)) {
			throw error("'" + o + "' expected");
		}
	}

	// ---- parser ----

	private Node or() {
		Node l = and();
		while (kw("or")) {
			Node a = l, b = and();
			l = v -> truth(a.eval(v)) || truth(b.eval(v));
		}
		return l;
	}

	private Node and() {
		Node l = not();
		while (kw("and")) {
			Node a = l, b = not();
			l = v -> truth(a.eval(v)) && truth(b.eval(v));
		}
		return l;
	}

	private Node not() {
		if (kw("not")) {
			Node a = not();
			return v -> !truth(a.eval(v));
		}
		return cmp();
	}

	private Node cmp() {
		Node l = add();
		if (kw("is")) {
			boolean neg = kw("not");
			if (!kw("null")) {
				throw error("null expected after is");
			}
			return v -> (l.eval(v) == null) != neg;
		}
		boolean neg = kw("not");
		if (kw("in")) {
			expect("(");
			List<Node> items = new ArrayList<>();
			do {
				items.add(add());
			} while (op(","));
			expect(")");
			return v -> {
				Object x = l.eval(v);
				if (x == null) {
					return false;
				}
				boolean found = false;
				// Null items in the list never match, so "x not in (1, null)" is true for x = 2.
				// In standard SQL that test is unknown, and the row is not kept.
				for (Node n : items) {
					Object y = n.eval(v);
					if (y != null && compare(x, y) == 0) {
						found = true;
						break;
					}
				}
				return found != neg;
			};
		}
		if (kw("like")) {
			Node p = add();
			return v -> {
				Object x = l.eval(v), y = p.eval(v);
				return x != null && y != null && like(text(x), text(y)) != neg;
			};
		}
		if (neg) {
			throw error("in or like expected after not");
		}
		if (pos < toks.size() && toks.get(pos).kind == 'o' && Set.of("=", "<>", "!=", "<", "<=", ">", ">=").contains(toks.get(pos).text)) {
			String o = toks.get(pos++).text;
			int save = pos;
			// A comparison with the word null is read as a null test, so "x = null" is true when x
			// is null. In standard SQL, a comparison with null is never true.
			if (kw("null") && (o.equals("=") || o.equals("<>") || o.equals("!="))) {
				boolean isNull = o.equals("=");
				return v -> (l.eval(v) == null) == isNull;
			}
			pos = save;
			Node r = add();
			return v -> {
				Object x = l.eval(v), y = r.eval(v);
				if (x == null || y == null) {
					return false;
				}
				int c = compare(x, y);
				return switch (o) {
				case "=" -> c == 0;
				case "<>", "!=" -> c != 0;
				case "<" -> c < 0;
				case "<=" -> c <= 0;
				case ">" -> c > 0;
				default -> c >= 0;
				};
			};
		}
		return l;
	}

	private Node add() {
		Node l = mul();
		while (true) {
			char o = op("+") ? '+' : op("-") ? '-' : 0;
			if (o == 0) {
				return l;
			}
			Node a = l, b = mul();
			l = v -> arith(o, a.eval(v), b.eval(v));
		}
	}

	private Node mul() {
		Node l = unary();
		while (true) {
			char o = op("*") ? '*' : op("/") ? '/' : 0;
			if (o == 0) {
				return l;
			}
			Node a = l, b = unary();
			l = v -> arith(o, a.eval(v), b.eval(v));
		}
	}

	private Node unary() {
		if (op("-")) {
			Node a = unary();
			return v -> arith('-', 0L, a.eval(v));
		}
		if (op("+")) {
			return unary();
		}
		return primary();
	}

	private Node primary() {
		if (pos >= toks.size()) {
			throw error("unexpected end");
		}
		Tok t = toks.get(pos++);
		switch (t.kind) {
		case 'n': {
			Object num = t.text.indexOf('.') < 0 && t.text.length() < 19 ? (Object) Long.valueOf(t.text) : new BigDecimal(t.text);
			return v -> num;
		}
		case 's':
			return v -> t.text;
		case 'i': {
			String w = t.text.toLowerCase();
			switch (w) {
			case "null":
				return v -> null;
			case "true":
				return v -> Boolean.TRUE;
			case "false":
				return v -> Boolean.FALSE;
			default:
				ids.add(w);
				return v -> v.apply(w);
			}
		}
		default:
			if (t.text.equals("(")) {
				Node e = or();
				expect(")");
				return e;
			}
			throw error("unexpected '" + t.text + "'");
		}
	}

	// ---- values ----

	private static Object arith(char o, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		BigDecimal x = toDecimal(a), y = toDecimal(b);
		if (x == null || y == null) {
			throw new IllegalArgumentException("not a number: " + (x == null ? a : b));
		}
		switch (o) {
		case '+':
			return x.add(y);
		case '-':
			return x.subtract(y);
		case '*':
			return x.multiply(y);
		default:
			// Division by zero gives null here, where standard SQL raises an error.
			if (y.signum() == 0) {
				return null;
			}
			BigDecimal r = x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
			return r.scale() < 0 ? r.setScale(0) : r;
		}
	}

	/** Truth of a value: Boolean, non-zero number, '1' or 'true'. */
	public static boolean truth(Object v) {
		if (v instanceof Boolean b) {
			return b;
		}
		if (v instanceof Number n) {
			return toDecimal(n).signum() != 0;
		}
		if (v instanceof String s) {
			return s.trim().equals("1") || s.trim().equalsIgnoreCase("true");
		}
		return false;
	}

	/** A number as BigDecimal (numeric strings too); null when it is no number. */
	public static BigDecimal toDecimal(Object v) {
		if (v instanceof BigDecimal d) {
			return d;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number n) {
			return new BigDecimal(n.toString());
		}
		if (v instanceof String s) {
			try {
				return new BigDecimal(s.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Text form of a value: plain decimals, dates as yyyy-MM-dd HH:mm:ss. */
	public static String text(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal d) {
			return d.toPlainString();
		}
		if (v instanceof Date d) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
		}
		return v.toString();
	}

	/** Compares across Long/Integer/BigDecimal, numbers and numeric text, dates and date text, booleans; null when not comparable. */
	public static Integer tryCompare(Object a, Object b) {
		if (a instanceof Boolean || b instanceof Boolean) {
			Boolean x = bool(a), y = bool(b);
			return x == null || y == null ? null : Boolean.compare(x, y);
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = toDecimal(a), y = toDecimal(b);
			return x == null || y == null ? null : x.compareTo(y);
		}
		if (a instanceof Date || b instanceof Date) {
			Date x = date(a), y = date(b);
			return x == null || y == null ? null : Long.compare(x.getTime(), y.getTime());
		}
		return a.toString().compareTo(b.toString());
	}

	private static Boolean bool(Object v) {
		if (v instanceof Boolean b) {
			return b;
		}
		if (v instanceof Number n) {
			return n.intValue() != 0;
		}
		String s = v.toString().trim();
		return s.equals("1") || s.equalsIgnoreCase("true") ? Boolean.TRUE
				: s.isEmpty() || s.equals("0") || s.equalsIgnoreCase("false") ? Boolean.FALSE : null;
	}

	private static Date date(Object v) {
		if (v instanceof Date d) {
			return d;
		}
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(f).parse(v.toString().trim());
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/** Compares two non-null values as tryCompare does; values it cannot compare compare as text. */
	public static int compare(Object a, Object b) {
		Integer c = tryCompare(a, b);
		return c != null ? c : text(a).compareTo(text(b));
	}

	/** A value normalised for use as a grouping or join key (equal numbers and dates give equal keys). */
	public static Object key(Object v) {
		if (v instanceof Number) {
			BigDecimal d = toDecimal(v).stripTrailingZeros();
			return d.scale() < 0 ? d.setScale(0) : d;
		}
		if (v instanceof Date d) {
			return d.getTime();
		}
		return v;
	}

	/** SQL like: % any text, _ one character. */
	static boolean like(String s, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
	}
}
