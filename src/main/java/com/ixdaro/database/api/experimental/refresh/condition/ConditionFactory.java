package com.ixdaro.database.api.experimental.refresh.condition;

import com.ixdaro.database.internal.refresh.condition.AndColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.EqualColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.FalseColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.IColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.InColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.NotColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.OrColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.RelativeColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.TrueColumnConditionInternal;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * {@link IColumnCondition} factory class.
 *
 * @see IColumnCondition All the type of conditions available
 */
public class ConditionFactory {

  /**
   * Static factory only; no instances.
   */
  private ConditionFactory() {}

  /**
   * A condition evaluated to {@code True} for all rows.
   *
   * @return A condition evaluated to {@code True} for all rows
   */
  public static IColumnCondition allRows() {
    // Shared singleton; the same instance is returned on every call.
    return TrueColumnConditionInternal.INSTANCE;
  }

  /**
   * A condition evaluated to {@code False} for all rows.
   *
   * @return A condition evaluated to {@code False} for all rows
   */
  public static IColumnCondition noRow() {
    return FalseColumnConditionInternal.INSTANCE;
  }

  /**
   * A condition evaluated to {@code True} for the previous rows and {@code False} for the next rows
   * included in the created condition tree or under this specific column. In particular, if the
   * condition tree is composed of a single {@link RelativeColumnConditionInternal} and this
   * condition is evaluated to {@code True}, then this means that the eventual partition to refresh
   * is a granular partition only composed of the previous rows of this granular partition.
   *
   * @return A condition evaluated to {@code True} for granular partitions created by splits
   */
  public static IColumnCondition relative() {
    // Shared singleton; its meaning depends on where it sits in the condition tree, not on a
    // column.
    return RelativeColumnConditionInternal.INSTANCE;
  }

  /**
   * @param columnIdentifier an identifier sentence uniquely matching a column
   * @param value The value that makes this condition evaluated to {@code True}
   * @param <T> type of the value
   * @return A condition that is evaluated to {@code True} for the rows where the supplied column is
   *     equal to the supplied value
   */
  public static <T> IColumnCondition equal(final String columnIdentifier, final T value) {
    // Neither the identifier nor the value is checked here.
    return new EqualColumnConditionInternal(columnIdentifier, value);
  }

  /**
   * @param columnIdentifier an identifier sentence uniquely matching a column
   * @param values The set of values that makes this condition evaluated to {@code True}
   * @param <T> type of the values
   * @return A condition that is evaluated to {@code True} for the rows where the supplied column
   *     matches a value in the supplied values
   */
  public static <T> IColumnCondition in(
      final String columnIdentifier, final Set<T> values) {
    // Raw cast drops the element type so sets of any value type fit the internal condition.
    return new InColumnConditionInternal(columnIdentifier, (Set) values);
  }

  /**
   * @param subCondition sub-condition for which a negation must be made
   * @return A nested condition that is evaluated to {@code True} only if the sub-condition is
   *     evaluated to {@code False}
   */
  public static IColumnCondition not(@NonNull final IColumnCondition subCondition) {
    // Every condition must come from this factory: another IColumnCondition implementation fails
    // here with ClassCastException.
    return new NotColumnConditionInternal((IColumnConditionInternal) subCondition);
  }

  /**
   * @param subConditions sub-conditions to combine with an <i>and</i> condition
   * @return A nested condition that is evaluated to {@code True} only if all the sub-conditions are
   *     evaluated to {@code True}
   */
  public static IColumnCondition and(
      @NonNull final List<IColumnCondition> subConditions) {
    // Each sub-condition is cast the same way, so one foreign implementation fails the whole call.
    // An empty list is passed through unchecked.
    return new AndColumnConditionInternal(
        subConditions.stream().map(IColumnConditionInternal.class::cast).collect(Collectors.toList()));
  }

  /**
   * @param subConditions sub-conditions to combine with an <i>or</i> condition
   * @return A nested condition that is evaluated to {@code True} if at least one of the
   *     sub-conditions is evaluated to {@code True}
   */
  public static IColumnCondition or(@NonNull final List<IColumnCondition> subConditions) {
    // Same cast rule as and; an empty list is passed through unchecked.
    return new OrColumnConditionInternal(
        subConditions.stream().map(IColumnConditionInternal.class::cast).collect(Collectors.toList()));
  }
}
