/*
 * Builds SQL as an ordered list of string parts and placeholder parts, with each placeholder's
 * value stored in a map keyed by that placeholder instance. The constructor rejects any
 * placeholder that has no value, and the append methods then change the fragment in place and
 * return it for chaining. Getters hand out copies, and toString inlines each placeholder value as
 * a literal.
 */
package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

/**
 * Raw SQL query consisting of {@link SqlPartString} and {@link SqlPartPlaceholder} in {@link
 * #sqlParts}. {@link SqlPartPlaceholder}s have corresponding values provided in {@link #parameters}
 */
@EqualsAndHashCode
public class SqlFragment {
  private static final String PLACEHOLDER_REPRESENTATION = "?";

  private final List<ISqlPart> sqlParts;

  private final Map<SqlPartPlaceholder, Object> parameters;

  public SqlFragment() {
    this(List.of(), Map.of());
  }

  public SqlFragment(String sql) {
    this(List.of(new SqlPartString(sql)), Map.of());
  }

  public SqlFragment(List<ISqlPart> sqlParts, Map<SqlPartPlaceholder, Object> parameters) {
    // Copying lets the other constructors pass immutable List.of and Map.of and still allow
    // appends. It also keeps later appends from touching the caller's collections.
    this.sqlParts = new ArrayList<>(sqlParts);
    this.parameters = new HashMap<>(parameters);

    // SqlPartPlaceholder has no equals of its own, so a placeholder counts as present only if that
    // same instance is a key. Example: one new placeholder with an empty map throws.
    final List<Object> missingPlaceholderParameters =
        sqlParts.stream()
            .filter(sqlPart -> sqlPart instanceof SqlPartPlaceholder)
            .filter(sqlPart -> !parameters.containsKey(sqlPart))
            .collect(Collectors.toUnmodifiableList());
    if (!missingPlaceholderParameters.isEmpty()) {
      throw new IllegalArgumentException("A placeholder does not have a parameter");
    }
  }

  public SqlFragment append(String sql) {
    this.sqlParts.add(new SqlPartString(sql));
    return this;
  }

  public SqlFragment append(SqlFragment fragment) {
    // Reads through the other fragment's copying getters, so that fragment is left unchanged.
    this.sqlParts.addAll(fragment.getSqlParts());
    this.parameters.putAll(fragment.getParameters());
    return this;
  }

  public SqlFragment appendLiteral(Object value) {
    // Each call makes a fresh placeholder, so two equal literals still get separate map entries.
    final SqlPartPlaceholder literalPlaceholder = new SqlPartPlaceholder();
    this.sqlParts.add(literalPlaceholder);
    this.parameters.put(literalPlaceholder, value);
    return this;
  }

  public List<ISqlPart> getSqlParts() {
    return List.copyOf(sqlParts);
  }

  public Map<SqlPartPlaceholder, Object> getParameters() {
    return Collections.unmodifiableMap(new HashMap<>(this.parameters));
  }

  /**
   * Currently implementation replaces all the placeholder to hardcoded values.
   *
   * @return Computed {@link String} representation of the fragment.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (ISqlPart sqlPart : getSqlParts()) {
      if (sqlPart instanceof SqlPartString) {
        sb.append(((SqlPartString) sqlPart).sql());
      } else if (sqlPart instanceof SqlPartPlaceholder) {
        // Every placeholder has a map entry, because the constructor checks it and both append
        // paths add parts together with their values.
        sb.append(serializeLiteral(getParameters().get(sqlPart)));
      }
    }
    return sb.toString();
  }

  /**
   * With q as the dialect quote, a list of "a" and 2 renders as [qaq,2]. Collections recurse
   * through each element.
   */
  private static String serializeLiteral(final Object literal) {
    if (literal instanceof String) {
      return ISqlDialect.DEFAULT_INSTANCE.literalQuote()
          + literal
          + ISqlDialect.DEFAULT_INSTANCE.literalQuote();
    } else if (literal instanceof Collection) {
      // Should we flatMap collection here for list/multi list?
      return ((Collection<?>) literal)
          .stream()
              .map(SqlFragment::serializeLiteral)
              .collect(Collectors.joining(",", "[", "]"));
    } else {
      // A null parameter reaches this line and is rendered as null.
      return String.valueOf(literal);
    }
  }
}
