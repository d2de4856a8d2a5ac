package com.ixdaro.database.internal.schema;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Utility class.
 * The goal is to easily move between the old API based on strings, and the new check based on typed fields.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DeprecatedDatabaseApi {

  /** The default path separator. */
  public static final String DEFAULT_PATH_SEPARATOR = "/";

  /** @see IxdaRoProperty#PATH_SEPARATOR_SYSTEM_PROPERTY */
  public static final String PATH_SEPARATOR = PropertyRegistry.getString(
      IxdaRoProperty.PATH_SEPARATOR_SYSTEM_PROPERTY,
      DEFAULT_PATH_SEPARATOR);

  /** @see IxdaRoProperty#PATH_SEPARATOR_SYSTEM_PROPERTY */
  public static final String PATH_SPLIT_PATTERN = createPathSplitPattern(PATH_SEPARATOR);

  /**
   * Computes a {@link FieldPath} from a field expression
   *
   * @param fieldExpression the field split with path separators
   *
   * @return a {@link FieldPath}
   *
   * @deprecated use a {@link FieldPath}
   */
  @Deprecated(since = "6.0.0")
  public static FieldPath toPath(final String fieldExpression) {
    // The limit -1 keeps trailing empty segments, so "a/b/" splits to ["a", "b", ""] instead of
    // dropping the last part.
    final String[] path = fieldExpression.split(PATH_SPLIT_PATTERN, -1);
    return FieldPath.of(path);
  }

  /*
  We need to make the lookup-path's separator Ok with our string.split(No boundaries as we support multicharacter separation...)
   */
  static String createPathSplitPattern(final String lookupPathSeparator) {
    // A single character outside the regex metacharacter class is usable as a pattern as is. For
    // example "/" stays "/", while "." or "|" gets quoted.
    if (lookupPathSeparator.length() == 1) {
      final Pattern tester = Pattern.compile("[.$|()\\[{^?*+\\\\]");
      return tester.matcher(lookupPathSeparator)
          .find()
          ? Pattern.quote(lookupPathSeparator)
          : lookupPathSeparator;
    } else {
      // Multi-character separators are always quoted, so "::" is matched literally rather than as
      // a regex.
      return Pattern.quote(lookupPathSeparator);
    }
  }

  /**
   * splits the expression by {@link #PATH_SEPARATOR}
   *
   * @deprecated no replacement
   */
  @Deprecated(since = "6.0.0")
  @DeprecatedApi(forRemoval = "6.0.0", rationale = "Using a type instead of an opaque string")
  public static ReachableField createReachableFieldFrom(final String baseStore,
      final String fieldExpression) {
    return new ReachableField(baseStore, toPath(fieldExpression));
  }

  private static AliasedField createAliasedFieldFromExpression(final String fieldExpression) {
    return AliasedField.create(fieldExpression, toPath(fieldExpression));
  }

  /**
   * Convert expressions to aliased fields.
   *
   * @param expressions The expressions to convert
   *
   * @return The list of converted expressions
   *
   * @deprecated no replacement. Use a proper list of {@link AliasedField}
   */
  @Deprecated(since = "6.0.0")
  public static List<AliasedField> convert(final List<String> expressions) {
    // Duplicate expressions are rejected up front. Each alias is the expression itself, so
    // duplicates would produce two fields with the same alias.
    if (expressions.stream().distinct().count() != expressions.size()) {
      throw new IllegalStateException("Duplicates: " + expressions);
    }
    return expressions.stream()
        .map(DeprecatedDatabaseApi::createAliasedFieldFromExpression)
        .collect(Collectors.toList());
  }

  /**
   * Get the expression corresponding to the selection field.
   *
   * @param selectionField The selection field to get the expression of
   *
   * @return The expression corresponding to the selection field
   *
   * @deprecated no replacement
   */
  @Deprecated(since = "6.0.0")
  @DeprecatedApi(forRemoval = "6.0.0", rationale = "Using a type instead of an opaque string")
  public static String getExpression(final AliasedField selectionField) {
    return getExpression(selectionField.getFieldPath());
  }

  /**
   * Get the expression corresponding to a table or measure path.
   *
   * @param fieldPath The path to get the expression from
   *
   * @return The expression corresponding to the path
   *
   * @deprecated no replacement
   */
  @Deprecated(since = "6.0.0")
  @DeprecatedApi(forRemoval = "6.0.0", rationale = "Using a type instead of an opaque string")
  public static String getExpression(final FieldPath fieldPath) {
    // A field with no path is returned bare, with no leading separator.
    if (fieldPath.getPath().isEmpty()) {
      return fieldPath.getField();
    }
    // With the default separator, path [a, b] and field c give "a/b/c". The raw separator is used
    // here, not the split pattern.
    final StringBuilder builder = new StringBuilder();
    for (final String join : fieldPath.getPath()) {
      builder.append(join).append(PATH_SEPARATOR);
    }
    builder.append(fieldPath.getField());
    return builder.toString();
  }

}
