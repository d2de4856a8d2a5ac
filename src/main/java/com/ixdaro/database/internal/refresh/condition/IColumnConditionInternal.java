package com.ixdaro.database.internal.refresh.condition;

/**
 * The condition to validate on the columns of a table to determine whether it is relative or not.
 * <p>
 * Condition on constant columns have a special evaluation, relative columns are not allowed.
 * <p>
 * This internal object enables some simplifications on the condition like removing the {@link ColumnCondition#TRUE_CONDITION}.
 */
public interface IColumnConditionInternal {

}
