package synapse.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-in for an Azure Synapse server (TDS over an embedded H2 database): turns the T-SQL the
 * driver and the connector send into SQL that H2 (in its MSSQLServer mode) runs with the same meaning.
 * <p>
 * Only what H2 cannot take as written is changed, outside string literals, quoted identifiers and comments:
 * <ul>
 * <li>parameters {@code @name} become {@code ?}, their names collected in order;</li>
 * <li>{@code IIF(} becomes H2's {@code CASEWHEN(};</li>
 * <li>{@code SELECT DISTINCT TOP n} becomes {@code SELECT TOP n DISTINCT};</li>
 * <li>{@code CONVERT(type, value, style)} becomes {@code CAST(TSQL_CONVERT(value, style) AS type)};</li>
 * <li>{@code LIKE pattern} gets {@code ESCAPE ''}, as T-SQL has no default escape character;</li>
 * <li>the types {@code datetime}, {@code smalldatetime}, {@code datetime2(n)} and {@code datetimeoffset(n)}
 * become {@code TIMESTAMP(3)}, {@code TIMESTAMP(0)}, {@code TIMESTAMP(n)} and
 * {@code TIMESTAMP(n) WITH TIME ZONE} (n defaults to 7).</li>
 * </ul>
 */
final class TransactSqlTranslator {

	/** The H2 function that does T-SQL's {@code CONVERT} with a style. */
	static final String CONVERT_WITH_STYLE = "TSQL_CONVERT";

	private final String sql;
	private final List<String> parameters;
	private final StringBuilder out = new StringBuilder();
	private int position;

	private TransactSqlTranslator(final String sql, final List<String> parameters) {
		this.sql = sql;
		this.parameters = parameters;
	}

	/**
	 * Translates a T-SQL statement.
	 *
	 * @param sql the T-SQL text
	 * @param parameters receives the names of the {@code @} parameters, in the order of the {@code ?}
	 *        that replace them
	 * @return the H2 SQL text
	 */
	static String translate(final String sql, final List<String> parameters) {
		final TransactSqlTranslator translator = new TransactSqlTranslator(sql, parameters);
		translator.run();
		return translator.out.toString();
	}

	/**
	 * Splits a script into statements at the semicolons and {@code GO} lines outside literals.
	 *
	 * @param script the script text
	 * @return the non-blank statements
	 */
	static List<String> split(final String script) {
		final List<String> statements = new ArrayList<>();
		int start = 0;
		int i = 0;
		while (i < script.length()) {
			final char c = script.charAt(i);
			if (startsLiteral(script, i)) {
				i = skipLiteral(script, i);
			} else if (c == ';' || (isLineStart(script, i) && script.regionMatches(true, i, "GO", 0, 2)
					&& isLineEnd(script, i + 2))) {
				// Only a bare GO on its own line ends a statement here. sqlcmd also takes a repeat
				// count after it ("GO 5"), and this stub does not split at such a line.
				addStatement(statements, script.substring(start, i));
				i += c == ';' ? 1 : 2;
				start = i;
			} else {
				i++;
			}
		}
		addStatement(statements, script.substring(start));
		return statements;
	}

	private static boolean isLineStart(final String text, final int index) {
		int i = index - 1;
		while (i >= 0 && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
			i--;
		}
		return i < 0 || text.charAt(i) == '\n';
	}

	private static boolean isLineEnd(final String text, final int index) {
		int i = index;
		while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t' || text.charAt(i) == '\r')) {
			i++;
		}
		return i == text.length() || text.charAt(i) == '\n';
	}

	private static void addStatement(final List<String> statements, final String statement) {
		if (!statement.isBlank()) {
			statements.add(statement.strip());
		}
	}

	/** Tells whether a string literal, a quoted identifier or a comment starts at an index. */
	private static boolean startsLiteral(final String text, final int index) {
		final char c = text.charAt(index);
		return c == '\'' || c == '"' || c == '[' || text.startsWith("--", index) || text.startsWith("/*", index);
	}

	/** Gives the index after the literal, quoted identifier or comment that starts at {@code start}. */
	private static int skipLiteral(final String text, final int start) {
		final char c = text.charAt(start);
		if (c == '-') {
			final int end = text.indexOf('\n', start);
			return end < 0 ? text.length() : end;
		}
		if (c == '/') {
			final int end = text.indexOf("*/", start + 2);
			return end < 0 ? text.length() : end + 2;
		}
		final char close = c == '[' ? ']' : c;
		int i = start + 1;
		while (i < text.length()) {
			if (text.charAt(i) == close) {
				if (i + 1 < text.length() && text.charAt(i + 1) == close) {
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		return text.length();
	}

	private void run() {
		while (this.position < this.sql.length()) {
			step();
		}
	}

	/** Copies or translates the next token. */
	private void step() {
		final char c = this.sql.charAt(this.position);
		if (startsLiteral(this.sql, this.position)) {
			final int end = skipLiteral(this.sql, this.position);
			this.out.append(this.sql, this.position, end);
			this.position = end;
		} else if (c == '@' && this.position + 1 < this.sql.length() && isWordStart(this.sql.charAt(this.position + 1))) {
			final int end = wordEnd(this.position + 1);
			this.parameters.add(this.sql.substring(this.position, end));
			this.out.append('?');
			this.position = end;
		} else if (isWordStart(c) && (this.position == 0 || !isWordPart(this.sql.charAt(this.position - 1)))) {
			word();
		} else {
			this.out.append(c);
			this.position++;
		}
	}

	private void word() {
		final int end = wordEnd(this.position);
		final String word = this.sql.substring(this.position, end);
		final String upper = word.toUpperCase(Locale.ROOT);
		this.position = end;
		switch (upper) {
		case "IIF":
			this.out.append(nextChar() == '(' ? "CASEWHEN" : word);
			break;
		case "DATETIME":
			// SQL Server rounds a datetime to steps of .000, .003 or .007 seconds. TIMESTAMP(3)
			// here keeps any millisecond.
			this.out.append("TIMESTAMP(3)");
			break;
		// SQL Server keeps only whole minutes in a smalldatetime, so its seconds are always 00.
		// TIMESTAMP(0) here keeps the seconds as given.
		case "SMALLDATETIME":
			this.out.append("TIMESTAMP(0)");
			break;
		case "DATETIME2":
			this.out.append("TIMESTAMP(").append(typeScale()).append(')');
			break;
		case "DATETIMEOFFSET":
			this.out.append("TIMESTAMP(").append(typeScale()).append(") WITH TIME ZONE");
			break;
		case "DISTINCT":
			distinct(word);
			break;
		case "CONVERT":
			convert(word);
			break;
		case "LIKE":
			like(word);
			break;
		default:
			this.out.append(word);
		}
	}

	/** Reads the optional {@code (n)} after a time type; 7 when absent. */
	private String typeScale() {
		final int open = skipSpaces(this.position);
		if (open < this.sql.length() && this.sql.charAt(open) == '(') {
			final int close = this.sql.indexOf(')', open);
			this.position = close + 1;
			return this.sql.substring(open + 1, close).strip();
		}
		return "7";
	}

	private void distinct(final String word) {
		final int top = skipSpaces(this.position);
		if (top + 3 <= this.sql.length() && this.sql.regionMatches(true, top, "TOP", 0, 3)
				&& top + 3 < this.sql.length() && !isWordPart(this.sql.charAt(top + 3))) {
			final int count = skipSpaces(top + 3);
			int end = count;
			while (end < this.sql.length() && Character.isDigit(this.sql.charAt(end))) {
				end++;
			}
			if (end > count) {
				this.out.append("TOP ").append(this.sql, count, end).append(' ').append(word);
				this.position = end;
				return;
			}
		}
		this.out.append(word);
	}

	private void convert(final String word) {
		final int open = skipSpaces(this.position);
		if (open >= this.sql.length() || this.sql.charAt(open) != '(') {
			this.out.append(word);
			return;
		}
		final int close = closingParenthesis(open);
		final List<String> arguments = arguments(open + 1, close);
		this.position = close + 1;
		if (arguments.size() == 3) {
			this.out.append("CAST(").append(CONVERT_WITH_STYLE).append('(')
					.append(translate(arguments.get(1), this.parameters)).append(", ")
					.append(translate(arguments.get(2), this.parameters)).append(") AS ")
					.append(translate(arguments.get(0), this.parameters)).append(')');
		} else {
			this.out.append(word).append('(').append(translate(this.sql.substring(open + 1, close), this.parameters))
					.append(')');
		}
	}

	private void like(final String word) {
		this.out.append(word);
		final int start = skipSpaces(this.position);
		this.out.append(this.sql, this.position, start);
		this.position = start;
		if (start >= this.sql.length()) {
			return;
		}
		// The pattern: a literal, a parameter, a function call, a parenthesised expression or a name.
		final char c = this.sql.charAt(start);
		if ((c == 'N' || c == 'n') && start + 1 < this.sql.length() && this.sql.charAt(start + 1) == '\'') {
			this.out.append(c);
			this.position++;
			step();
		} else if (c == '(') {
			final int close = closingParenthesis(start);
			this.out.append('(').append(translate(this.sql.substring(start + 1, close), this.parameters)).append(')');
			this.position = close + 1;
		} else if (isWordStart(c)) {
			final int end = wordEnd(start);
			this.out.append(this.sql, start, end);
			this.position = end;
			final int open = skipSpaces(end);
			if (open < this.sql.length() && this.sql.charAt(open) == '(') {
				final int close = closingParenthesis(open);
				this.out.append('(').append(translate(this.sql.substring(open + 1, close), this.parameters)).append(')');
				this.position = close + 1;
			}
		} else {
			step();
		}
		final int next = skipSpaces(this.position);
		if (!(next + 6 <= this.sql.length() && this.sql.regionMatches(true, next, "ESCAPE", 0, 6))) {
			this.out.append(" ESCAPE ''");
		}
	}

	/** Splits the text between two indexes at its top-level commas. */
	private List<String> arguments(final int start, final int end) {
		final List<String> arguments = new ArrayList<>();
		int depth = 0;
		int from = start;
		int i = start;
		while (i < end) {
			final char c = this.sql.charAt(i);
			if (c == '\'' || c == '"' || c == '[') {
				i = skipLiteral(this.sql, i);
				continue;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				arguments.add(this.sql.substring(from, i));
				from = i + 1;
			}
			i++;
		}
		arguments.add(this.sql.substring(from, end));
		return arguments;
	}

	/** Gives the index of the parenthesis that closes the one at {@code open}. */
	private int closingParenthesis(final int open) {
		int depth = 0;
		int i = open;
		while (i < this.sql.length()) {
			final char c = this.sql.charAt(i);
			if (c == '\'' || c == '"' || c == '[') {
				i = skipLiteral(this.sql, i);
				continue;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
			i++;
		}
		throw new IllegalArgumentException("Incorrect syntax: unclosed parenthesis in " + this.sql);
	}

	private char nextChar() {
		final int i = skipSpaces(this.position);
		return i < this.sql.length() ? this.sql.charAt(i) : 0;
	}

	private int skipSpaces(final int from) {
		int i = from;
		while (i < this.sql.length() && Character.isWhitespace(this.sql.charAt(i))) {
			i++;
		}
		return i;
	}

	private int wordEnd(final int from) {
		int i = from;
		while (i < this.sql.length() && isWordPart(this.sql.charAt(i))) {
			i++;
		}
		return i;
	}

	private static boolean isWordStart(final char c) {
		return Character.isLetter(c) || c == '_' || c == '#';
	}

	private static boolean isWordPart(final char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
	}

}
