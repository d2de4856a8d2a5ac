/*
 * Translates a column condition tree into a database condition that may only use the field paths
 * in availableFieldPaths, and gives an empty Optional when that cannot be done. Each leaf is first
 * built by the default transformer. If its field path is not available, an equivalent field
 * reachable from baseTable is looked up through the schema resolver, and the leaf is rebuilt on
 * the first one that is available. And, Or and Not recurse into their children, and any empty
 * child result makes the whole result empty.
 */
package com.ixdaro.database.commons.internal.condition.column;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.schema.SchemaUtil;
import com.ixdaro.database.internal.refresh.condition.AndColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.EqualColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.FalseColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.IColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.InColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.NotColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.OrColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.TrueColumnConditionInternal;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class ColumnConditionToConstrainedDatabaseCondition {

  private final ColumnConditionToDatabaseCondition defaultTransformer;

  private final IDatabaseSchemaEntityResolver resolver;

  private final String baseTable;

  /**
   * Field paths that a returned condition may reference; a leaf on any other path must be moved to
   * an equivalent path from this set or the translation fails.
   */
  private final Set<FieldPath> availableFieldPaths;

  /**
   * Gives an empty Optional when some equal or in leaf has neither an available path nor an
   * available equivalent, and throws for condition types not handled here.
   */
  public Optional<ICondition> toDatabaseCondition(final IColumnConditionInternal columnCondition) {
    if (columnCondition instanceof TrueColumnConditionInternal
        || columnCondition instanceof FalseColumnConditionInternal) {
      // constant conditions involve no field
      return Optional.of(this.defaultTransformer.toDatabaseCondition(columnCondition));
    } else if (columnCondition instanceof  EqualColumnConditionInternal) {
      ICondition equalCondition = this.defaultTransformer.toDatabaseCondition(columnCondition);
      // The default transformer builds an equal on one FieldPath made of its join path and the
      // column, so get(0) is that path.
      FieldPath equalFieldPath = equalCondition.getFieldPaths().get(0);
      if (availableFieldPaths.contains(equalFieldPath)) {
        return Optional.of(equalCondition);
      } else {
        // find equivalent path (if it exists).
        final Optional<FieldPath> matchingPath = findAvailablePath(equalFieldPath);
        // The original value is reused unchanged on the equivalent path; with no match the map
        // leaves the Optional empty.
        return matchingPath.map(fieldPath -> BaseConditions.equal(
            fieldPath, ((EqualColumnConditionInternal) columnCondition).getValue()));
      }
    } else if (columnCondition instanceof InColumnConditionInternal) {
      ICondition inCondition = this.defaultTransformer.toDatabaseCondition(columnCondition);
      // Same lookup as for equal; the name of this variable holds the single path of the in
      // condition.
      FieldPath equalFieldPath = inCondition.getFieldPaths().get(0);
      if (availableFieldPaths.contains(equalFieldPath)) {
        return Optional.of(inCondition);
      } else {
        // find equivalent path (if it exists).
        final Optional<FieldPath> matchingPath = findAvailablePath(equalFieldPath);
        // The full value set is carried over to the equivalent path.
        return matchingPath.map(fieldPath -> BaseConditions.in(
            fieldPath, ((InColumnConditionInternal) columnCondition).getValues()));
      }
    } else if (columnCondition instanceof AndColumnConditionInternal) {
      AndColumnConditionInternal andCondition = (AndColumnConditionInternal) columnCondition;
      final List<ICondition> databaseConditions = new ArrayList<>();
      for (IColumnConditionInternal subCondition : andCondition.getSubConditions()) {
        final Optional<ICondition> databaseCondition = this.toDatabaseCondition(subCondition);
        // Dropping this conjunct would make the AND match more than the column condition does, so
        // the whole result is abandoned instead.
        if (databaseCondition.isEmpty()) {
          return Optional.empty();
        } else {
          databaseConditions.add(databaseCondition.get());
        }
      }
      return Optional.of(BaseConditions.and(databaseConditions));
    } else if (columnCondition instanceof OrColumnConditionInternal) {
      OrColumnConditionInternal orCondition = (OrColumnConditionInternal) columnCondition;
      final List<ICondition> databaseConditions = new ArrayList<>();
      for (IColumnConditionInternal subCondition : orCondition.getSubConditions()) {
        final Optional<ICondition> databaseCondition = this.toDatabaseCondition(subCondition);
        // Dropping a disjunct would make the OR match less than asked, so an untranslatable child
        // also empties the whole result.
        if (databaseCondition.isEmpty()) {
          return Optional.empty();
        } else {
          databaseConditions.add(databaseCondition.get());
        }
      }
      return Optional.of(BaseConditions.or(databaseConditions));
    } else if (columnCondition instanceof NotColumnConditionInternal) {
      NotColumnConditionInternal notCondition = (NotColumnConditionInternal) columnCondition;
      final Optional<ICondition> databaseCondition = this.toDatabaseCondition(notCondition.getSubCondition());
      // Not is only applied to a fully translated child, because negating a partial condition
      // would not give the negation of the original.
      return databaseCondition.map(BaseConditions::not);
    } else {
      throw new IxdaRoRuntimeException("Unexpected type " + columnCondition.getClass());
    }
  }

  /**
   * Asks the schema for fields equivalent to this path as reached from baseTable and keeps the
   * first one that is available. When several match, the iteration order of the returned set
   * decides which one is used.
   */
  private Optional<FieldPath> findAvailablePath(final FieldPath equalFieldPath) {
    final Set<FieldPath> possiblePaths = SchemaUtil.findEquivalentFieldsInGraph(this.resolver, new ReachableField(
        this.baseTable, equalFieldPath));
    return possiblePaths.stream()
        .filter(availableFieldPaths::contains)
        .findFirst();
  }
}
