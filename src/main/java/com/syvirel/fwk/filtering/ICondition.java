package com.syvirel.fwk.filtering;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Boolean condition.
 * <p>
 * This interface defines a predicate, generally applied to an object
 * to create a sub-set. In this case the predicate is applied to all
 * objects in field <code>input</code>. Objects for which the predicate
 * is <code>true</code> appear in a sub-set.
 */
@FunctionalInterface
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property="className")
public interface ICondition extends Serializable {

	/**
	 * Evaluate condition for input input.
	 * @param o the input
	 * @return <code>true</code> if condition is <code>true</code>,
	 * 	<code>false</code> otherwise
	 * @throws ConditionEvaluationException in case the condition
	 * 	cannot be evaluated (exception details in message).
	 */
	boolean evaluate(Object o) throws ConditionEvaluationException;
}
