package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Utility class responsible for vectorizing {@link ISqlFieldDescription} of {@link ISqlDataTable}
 * according to given columns prefixes
 *
 */
public class Vectorizer {

	/**
	 * Minimum size to auto vectorize a prefix. Vectorizing a prefix with a single field makes no
	 * sense so minimum is 2.
	 */
	private static final int ABSOLUTE_MIN_AUTO_VECTOR_SIZE = 2;

	/** Regular expression matching a digit at the end of a string. */
	private static final String END_DIGIT_REGEXP = "\\d+$";

	/** Pattern matching for digit at the end of a string. */
	private static final Pattern END_DIGIT = Pattern.compile(END_DIGIT_REGEXP);

	private Vectorizer() {
		// Private constructor for utility class
	}

	/**
	 * Returns a table with some of its fields possibly vectorized based on common prefixes.
	 *
	 * @param sqlTable the sql table with fields to vectorize.
	 * @param prefixes the common prefixes to vectorize.
	 *
	 * @return a new SQL table with vectorized fields.
	 */
	public static ISqlDataTable vectorizeTable(ISqlDataTable sqlTable, List<String> prefixes) {
		// The source table's field list is copied so vectorizing can remove and add entries
		// without touching the original table.
		final List<ISqlFieldDescription> fields = new ArrayList<>(sqlTable.getFields());
		vectorizeFields(fields, prefixes);
		return tableWithVectorizedFields(sqlTable, fields);
	}

	/**
	 * Returns a table with vectorized fields based on (single-column) fields with common prefix with the
	 * given delimiter. The vectorizer logic is applied to all prefixes.
	 *
	 * @param sqlTable the sql table with fields to vectorize.
	 * @param delimiter the delimiter separating the vector base name from element indexes.
	 *
	 * @return a new SQL table with vectorized fields.
	 */
	public static ISqlDataTable vectorizeTable(ISqlDataTable sqlTable, String delimiter) {
		final List<ISqlFieldDescription> fields = new ArrayList<>(sqlTable.getFields());
		vectorizeFields(fields, delimiter);
		return tableWithVectorizedFields(sqlTable, fields);
	}

	private static SqlDataTable tableWithVectorizedFields(
			ISqlDataTable sqlTable, List<ISqlFieldDescription> fields) {
		// Only plain SQL tables can be rebuilt with the new field list; an unnested table already
		// stores one index and value per row, so any attempt fails.
		return ISqlDataTableVisitor.switchOnType(
				sqlTable,
				sqlDataTable -> sqlDataTable.toBuilder().fields(fields).build(),
				unnested -> {
					throw new IxdaRoRuntimeException(
							"Cannot vectorize table with one column per vector element as it is already vectorized as a table with one index and value per row.");
				}
		);
	}

	/**
	 * Vectorize fields according to the emulated vector settings, if auto vectorization is enabled.
	 *
	 * @param fields fields to be vectorized
	 * @param emulatedVectorSettings parameters used for auto vectorization
	 */
	public static void autoVectorizeFieldsIfEnabled(
			final List<ISqlFieldDescription> fields,
			final IDirectQueryEmulatedVectorSettings emulatedVectorSettings) {
		if (emulatedVectorSettings.useAutoVectorizer()) {
			regroupVectorColumns(
					fields,
					emulatedVectorSettings.autoVectorizerDelimiter(),
					emulatedVectorSettings.minThresholdForAutoVectorizer());
		}
	}

	/**
	 * Vectorize the given fields if the prefix exist.
	 *
	 * @param fields fields in which to look for the prefix.
	 * @param prefixes the common prefixes to vectorize.
	 */
	public static void vectorizeFields(final List<ISqlFieldDescription> fields, final List<String> prefixes) {
		// Each prefix infers its own delimiter, and each pass works on the list left by the
		// previous prefix, so a field grouped under one prefix is no longer there for the next.
		prefixes.forEach(prefix -> vectorizeFields(fields, prefix, inferDelimiter(fields, prefix)));
	}

	/**
	 * Vectorize the given fields sharing a common prefix followed by the given delimiter and an
	 * element index.
	 *
	 * @param fields the fields in which to look for the prefixes.
	 * @param delimiter the delimiter separating the vector base name from element indexes.
	 */
	public static void vectorizeFields(final List<ISqlFieldDescription> fields, final String delimiter) {
		// A fixed minimum of 2 is used here, so every prefix with at least two numbered columns is
		// regrouped, whatever the auto-vectorizer settings say.
		regroupVectorColumns(fields, delimiter, Vectorizer.ABSOLUTE_MIN_AUTO_VECTOR_SIZE);
	}

	/**
	 * Vectorize the given fields whom names start with the prefix string.
	 *
	 * @param fields fields in which to look for the prefix.
	 * @param prefix the prefix string.
	 * @param delimiter the delimiter separating the vector base name from element indexes.
	 */
	private static void vectorizeFields(final List<ISqlFieldDescription> fields, final String prefix, final String delimiter) {
		final String literalPrefix = Pattern.quote(prefix);
		// Both prefix and delimiter are quoted, so regex characters in column names match
		// literally; only the trailing digits are a pattern. The pattern is anchored at the start,
		// so "xa_1" does not match prefix "a" with delimiter "_".
		final Pattern regex = Pattern.compile("^" + literalPrefix + Pattern.quote(delimiter) + END_DIGIT_REGEXP);
		final List<ISqlFieldDescription> vectorFields = fields.stream()
				.filter(f -> regex.matcher(f.getName()).find())
				.sorted(Comparator.comparing(Vectorizer::extractEndDigits))
				.collect(Collectors.toList());
		// When the indexes are not a gap-free run starting at 0 or 1, the method returns quietly
		// and the fields stay as they are.
		if (!checkVectorIndexes(vectorFields)) {
			return;
		}
		// This is reached only by a single column indexed 0 or 1, since an empty list or a broken
		// run returns earlier.
		if (vectorFields.size() < 2) {
			throw new IxdaRoRuntimeException(
					"There is only one column with the prefix: " + prefix + ". This column will not be vectorized.");
		}
		final ISqlFieldDescription firstColumn = vectorFields.get(0);
		final String tableName = firstColumn.getTableName();
		final List<IExternalColumn> vectorExternalColumns = vectorFields.stream()
				.map(ISingleColumnFieldDescription::getExternalColumn)
				.collect(Collectors.toList());
		
		// The element type comes from the first column only; the other columns' types are not
		// checked against it.
		final IFieldType newType = FieldType.toArray(firstColumn.getType());
		final ISqlFieldDescription vectorColumn = new MultiColumnVectorSqlFieldDescription(
				tableName,
				prefix,
				newType,
				vectorExternalColumns
		);
		
		// The single columns are replaced by one vector field placed at the end of the list, so
		// the field order changes.
		fields.removeAll(vectorFields);
		fields.add(vectorColumn);
	}

	/**
	 * Vectorize columns that have a common prefix.
	 *
	 * @param fields all fields with a defined external column.
	 * @param delimiter the delimiter between the vector base name and the element index.
	 * @param minVectorSize the minimum number of columns to build a vector field.
	 */
	public static void regroupVectorColumns(
			final List<ISqlFieldDescription> fields,
			final String delimiter,
			final int minVectorSize) {
		final Map<String, Long> prefixCounts = countPrefixes(fields, delimiter);
		// Each prefix is vectorized while its count is read, and vectorizeFields changes the list
		// in place; the counts were taken once, before any change.
		prefixCounts.forEach((prefix, count) -> {
			if (count >= minVectorSize) {
				vectorizeFields(fields, prefix, delimiter);
			}
		});
	}

	/**
	 * Infer the delimiter used between column prefix and vector element index.
	 *
	 * @param fields Fields where the prefix is looked for.
	 * @param prefix Prefix used to find corresponding columns.
	 *
	 * @return The delimiter use in cube fields to separate prefix of a column and element index
	 */
	static String inferDelimiter(final List<ISqlFieldDescription> fields, final String prefix) {
		final String literalPrefix = Pattern.quote(prefix);
		// The lazy group captures the shortest text between the prefix and the trailing digits,
		// e.g. "price_3" with prefix "price" gives "_" and "price3" gives "".
		final Pattern regex = Pattern.compile(literalPrefix + "(.*?)" + END_DIGIT_REGEXP);
		final List<String> delimiters = fields.stream()
				.map(f -> regex.matcher(f.getName()))
				.filter(Matcher::find)
				.map(matcher -> matcher.group(1))
				.distinct()
				.collect(Collectors.toUnmodifiableList());
		if (delimiters.isEmpty()) {
			throw new IxdaRoRuntimeException(
					"No columns with prefix \"" + prefix + "\" can be vectorized.");
		}
		// Exactly one distinct delimiter is required; "p_1" together with "p-2" makes the prefix
		// ambiguous and throws.
		if (delimiters.size() == 1) {
			return delimiters.get(0);
		}
		throw new IxdaRoRuntimeException("The prefix \"" + prefix
				+ "\" is ambiguous: there are multiple candidates to create a vector field with this prefix.");
	}

	private static boolean checkVectorIndexes(final List<ISqlFieldDescription> vectorFields) {
		if (vectorFields.isEmpty()) {
			return false;
		}
		final Iterator<ISqlFieldDescription> fieldIt = vectorFields.iterator();
		final ISqlFieldDescription firstField = fieldIt.next();
		final int firstDigit = extractEndDigits(firstField);
		// A vector must start at index 0 or 1, and each next index must be exactly one more, e.g.
		// 1,2,3 passes and 1,3 or 2,3 fails.
		if (firstDigit != 0 && firstDigit != 1) {
			return false;
		}
		int previousDigit = firstDigit;
		while (fieldIt.hasNext()) {
			final ISqlFieldDescription field = fieldIt.next();
			final int digit = extractEndDigits(field);
			if (digit - previousDigit != 1) {
				return false;
			}
			previousDigit = digit;
		}
		return true;
	}

	private static Map<String, Long> countPrefixes(
			final List<ISqlFieldDescription> fields,
			final String delimiter) {
		// Names that do not end with a digit are skipped. For the rest, the delimiter and trailing
		// digits are stripped to get the prefix, e.g. "v_1" and "v_2" with "_" count as v=2. A
		// digit-ending name without the delimiter is counted under its full name.
		return fields.stream()
				.map(IDataTableField::getName)
				.filter(Vectorizer::endsWithDigit)
				.map(name -> name.replaceAll(Pattern.quote(delimiter) + END_DIGIT_REGEXP, ""))
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
	}

	private static int extractEndDigits(final ISqlFieldDescription field) {
		final Matcher matcher = END_DIGIT.matcher(field.getName());
		if (!matcher.find()) {
			throw new AssertionError(
					"Field " + field.getName() + " is expected to end with digits but is does not.");
		}
		// Integer.parseInt throws NumberFormatException when the trailing digits exceed the int
		// range.
		return Integer.parseInt(matcher.group(0));
	}

	private static boolean endsWithDigit(final String str) {
		// An empty name makes charAt throw StringIndexOutOfBoundsException.
		return Character.isDigit(str.charAt(str.length() - 1));
	}

}
