package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Joins a {@link ISqlView} or a {@link ISqlDataTable} over a {@link SqlQueryView}'s main {@link
 * ISqlDataTable}, by a set of fields.
 */
@Value
@NonFinal
public class SqlQueryJoin {

  /** Type of the join. */
  JoinType type;
  /** View that will be used as the target of the join. */
  ISqlView targetView;
  /** Conditions of the join. All of them need to be true in order for the join to be enabled. */
  List<SqlEqualsPredicate> conditions;

  /**
   * Constructor of {@link SqlQueryJoin}. {@link ISqlDataTable} that will be used as the source of
   * this join should be defined in the {@link #conditions}.
   *
   * @param type type of the join. See {@link JoinType}
   * @param sourceTableAlias table alias of the source
   * @param targetView the view joined to the table.
   * @param conditions field that will be used in the conditions of the join. To have more details,
   *     see {@link SqlEqualsPredicate}.
   */
  public SqlQueryJoin(
      JoinType type,
      SanitizedTableIdentifier sourceTableAlias,
      ISqlView targetView,
      List<SqlEqualsPredicate> conditions) {
    this.type = type;
    this.targetView = targetView;
    this.conditions = conditions;
    // Both checks run after the fields are assigned, so an inconsistent join throws from the
    // constructor and no instance escapes.
    checkSourceTableConsistency(sourceTableAlias, conditions);
    // The target side is checked against the alias of the joined view, while the source side is
    // checked against the alias passed in by the caller.
    checkTargetTableConsistency(targetView.getAlias(), conditions);
  }

  /**
   * Check that all the conditions refer to the same table.
   *
   * @param table The name of the table, used to avoid a {@code reduce()} stream operator.
   * @param conditions The conditions to check.
   * @throws IllegalArgumentException if all the conditions do not refer to the same table.
   */
  private static void checkSourceTableConsistency(
      SanitizedTableIdentifier table,
      Collection<? extends SqlEqualsPredicate> conditions) {
    // Check all main table alias are the same
    if (conditions.isEmpty()) {
      // An empty condition list passes both checks, so a join with no conditions is accepted.
      return;
    }

    final Set<SanitizedTableIdentifier> tableNames =
        conditions.stream()
            .map(SqlEqualsPredicate::getSourceField)
            .map(ISqlField::getTableAlias)
            .collect(Collectors.toUnmodifiableSet());

    // Collecting to a set merges duplicates, so many conditions on one source alias give a size of
    // 1 and two distinct aliases give a size of 2.
    if (tableNames.size() > 1) {
      throw new IllegalArgumentException(
          "Inconsistencies between the source tables: found "
              + tableNames
      );
    }

    // Since all the table names of the conditions are equal, we just consider that the left
    // side answer is pertinent.
    final SanitizedTableIdentifier conditionTableAlias = tableNames.iterator().next();
    // This is reached only with exactly one alias, so the iterator's single element is the source
    // alias every condition uses.
    if (!table.equals(conditionTableAlias)) {
      throw new IllegalArgumentException(String.format(
          "Inconsistency between the source alias and the one in the conditions: source %s <> %s",
          table.getIdentifier(), conditionTableAlias));
    }
  }

  /**
   * Check that all the target table names are consistent and do not point to different tables.
   *
   * @param table The name of the view/table, used to avoid a {@code reduce()} stream operator.
   * @param conditions The conditions to check.
   * @throws IllegalArgumentException if targets refer to different tables.
   */
  private static void checkTargetTableConsistency(
      SanitizedTableIdentifier table,
      Collection<? extends SqlEqualsPredicate> conditions) {
    // Check all targetTableName are the same
    if (conditions.isEmpty()) {
      return;
    }
    final Set<SanitizedTableIdentifier> tableNames =
        conditions.stream()
            .map(SqlEqualsPredicate::getTargetField)
            .map(ISqlField::getTableAlias)
            .collect(Collectors.toUnmodifiableSet());

    // Same rule as for the source side: every condition's target field must carry one single table
    // alias.
    if (tableNames.size() > 1) {
      throw new IllegalArgumentException(
          "Inconsistencies between the target tables: found "
              + tableNames
      );
    }
    final SanitizedTableIdentifier conditionTableAlias = tableNames.iterator().next();
    // The message says "source" here although the alias being compared is the target view's alias.
    if (!table.equals(conditionTableAlias)) {
      throw new IllegalArgumentException(String.format(
          "Inconsistency between the target alias "
          + "and the one in the conditions: source %s <> %s",
          table.getIdentifier(), conditionTableAlias));
    }
  }
}
