/*
 * Converts a column condition tree into a database condition, anchoring every column on one join
 * path. Constant conditions become the TRUE and FALSE base conditions. Equal and in leaves become
 * conditions on a FieldPath built from joinPath and the column identifier. And, Or and Not rebuild
 * the same structure from their converted children without simplifying it, and any other type
 * throws.
 */
package com.ixdaro.database.commons.internal.condition.column;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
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

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class ColumnConditionToDatabaseCondition {

  /**
   * Join path that prefixes every column identifier, so all field paths produced by one instance
   * share it.
   */
  private final JoinPath joinPath;

  public ICondition toDatabaseCondition(final IColumnConditionInternal columnCondition) {
    if (columnCondition instanceof TrueColumnConditionInternal) {
      return BaseConditions.TRUE;
    } else if (columnCondition instanceof FalseColumnConditionInternal) {
      return BaseConditions.FALSE;
    } else if (columnCondition instanceof EqualColumnConditionInternal) {
      EqualColumnConditionInternal equalCondition = (EqualColumnConditionInternal) columnCondition;
      // The FieldPath pairs the join path with the column, so an equal leaf on some column becomes
      // an equal on that column reached through joinPath, with the same value.
      return BaseConditions.equal(
          new FieldPath(this.joinPath, equalCondition.getColumnIdentifier()),
          equalCondition.getValue());
    } else if (columnCondition instanceof InColumnConditionInternal) {
      InColumnConditionInternal inCondition = (InColumnConditionInternal) columnCondition;
      return BaseConditions.in(
          new FieldPath(this.joinPath, inCondition.getColumnIdentifier()),
          inCondition.getValues());
    } else if (columnCondition instanceof AndColumnConditionInternal) {
      AndColumnConditionInternal andCondition = (AndColumnConditionInternal) columnCondition;
      // Children are converted recursively in list order, so the database AND keeps the same order
      // as the column condition; an empty child list is passed on as is.
      final List<ICondition> databaseConditions = andCondition.getSubConditions().stream()
          .map(this::toDatabaseCondition)
          .collect(Collectors.toList());
      return BaseConditions.and(databaseConditions);
    } else if (columnCondition instanceof OrColumnConditionInternal) {
      OrColumnConditionInternal orCondition = (OrColumnConditionInternal) columnCondition;
      // Same recursion as for AND; no child is dropped or merged here.
      final List<ICondition> databaseConditions = orCondition.getSubConditions().stream()
          .map(this::toDatabaseCondition)
          .collect(Collectors.toList());
      return BaseConditions.or(databaseConditions);
    } else if (columnCondition instanceof NotColumnConditionInternal) {
      NotColumnConditionInternal notCondition = (NotColumnConditionInternal) columnCondition;
      return BaseConditions.not(this.toDatabaseCondition(notCondition.getSubCondition()));
    } else {
      // A null condition matches no instanceof test and also ends here, where getClass() throws
      // NullPointerException before this exception is built.
      throw new IxdaRoRuntimeException("Unexpected type " + columnCondition.getClass());
    }
  }
}
