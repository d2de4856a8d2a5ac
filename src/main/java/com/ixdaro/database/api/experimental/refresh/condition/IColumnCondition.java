package com.ixdaro.database.api.experimental.refresh.condition;

/**
 * Filter condition on granular partition refresh data.
 *
 * @see ConditionFactory
 */
public interface IColumnCondition {}
