package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/** Return object describing the effects of a reworked query. */
@Getter
@ToString
@AllArgsConstructor
public class QueryReworkResult {
  /** Reworked query. */
  private final SqlQuery query;

  /**
   * Maps the references of the fields of the input query to the references of the matching fields
   * of the reworked query.
   */
  private final Map<SqlColumnReference, SqlColumnReference> mapping;
}
