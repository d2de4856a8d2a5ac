package com.ixdaro.database.commons.internal.condition.tree;

/**
 * An object identifying a {@link ConditionNode} to know if two {@link ConditionNode nodes} are
 * equals and can substitute one and another.
 */
public interface IConditionNodeKey {}
