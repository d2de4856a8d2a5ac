package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.selsaren.condition.ICondition;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Represents a SQL query.
 */
@Data
@AllArgsConstructor
@Builder(toBuilder = true)
public class SqlQuery implements ISqlView {

  /** Alias of the table that contains the result */
  @Nullable
  private final SanitizedTableIdentifier alias;

  /** Fields to select (in SELECT clause) */
  private final List<ISqlSelectField> selectFields;

  /** Fields to group by (in GROUP BY clause) */
  private final List<ISqlField> groupingFields;

  /** Source of the query, used in FROM clause */
  private final ISqlView baseTable;

  /** Successive joins performed against the source table */
  private final List<SqlQueryJoin> joins;

  /** Filtering conditions */
  private final ICondition condition;

  /** Maximum number of rows in the result */
  private final int resultLimit;

  /**
   * If true, the query only returns distinct values (equivalent of calling {@link
   * java.util.stream.Stream#distinct()}) on its result.
   */
  private final boolean distinct;
}
