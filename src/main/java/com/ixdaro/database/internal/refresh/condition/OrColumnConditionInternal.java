package com.ixdaro.database.internal.refresh.condition;

import com.ixdaro.database.api.experimental.refresh.condition.IColumnCondition;

import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Value;

/**
 * Internal column condition representing a disjunction of conditions.
 */
@Value
public class OrColumnConditionInternal implements IColumnCondition, IColumnConditionInternal {

  /**
   * The sub conditions of this condition.
   */
  @NonNull
  List<IColumnConditionInternal> subConditions;

  @Override
  public String toString() {
    // Produces e.g. "OR{a, b}". An empty list gives "OR{}". Equality comes from the ordered
    // sub-condition list.
    return "OR" + subConditions.stream().map(Object::toString).collect(Collectors.joining(", ", "{", "}"));
  }
}
