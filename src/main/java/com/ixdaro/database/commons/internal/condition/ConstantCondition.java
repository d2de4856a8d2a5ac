package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.ICondition;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Condition whose operand is known when it is created. It may also hold sub-conditions, as AND or
 * OR conditions do.
 */
public class ConstantCondition extends BaseCondition implements IConstantCondition {

  /**
   * serialVersionUID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The operand against which the condition will be evaluated.
   */
  protected final Object operand;

  /**
   * The subconditions used to build the condition.
   */
  protected final List<ICondition> subConditions;

  /**
   * Constructs a condition from its evaluation fields, sub-conditions and operand.
   *
   * @param evaluationFields The ordered list of fields used for the condition evaluation (order
   *                         might impact the evaluation
   * @param subConditions    The subconditions of this condition.
   * @param operand          an operand
   * @param implementationCode an {@link ImplementationCode}
   */
  public ConstantCondition(
      List<FieldPath> evaluationFields, ICondition[] subConditions, final Object operand,
      final ImplementationCode implementationCode) {
    super(evaluationFields, implementationCode);
    this.operand = operand;
    // List.of copies the array into an immutable list and throws if the array or any element is
    // null.
    this.subConditions = List.of(subConditions);
  }

  /**
   * Constructs a condition from its evaluation fields, sub-conditions and operand.
   *
   * @param fieldPath        The paths to the evaluation fields
   * @param subConditions    The subconditions of this condition.
   * @param operand          an operand
   * @param implementationCode an {@link ImplementationCode}
   */
  public ConstantCondition(
      List<FieldPath> fieldPath, List<ICondition> subConditions, final Object operand,
      final ImplementationCode implementationCode) {
    super(fieldPath, implementationCode);
    this.operand = operand;
    // A defensive copy, so later changes to the caller's list do not affect this condition.
    this.subConditions = Collections.unmodifiableList(new ArrayList<>(subConditions));
  }

  @Override
  public Object getOperand() {
    return this.operand;
  }

  @Override
  public boolean hasConstantOperand() {
    return true;
  }

  @Override
  @Deprecated(since = "6.0.0")
  @SuppressFBWarnings(
      value = "EI_EXPOSE_REP",
      justification = "#682"
  )
  public ICondition[] getSubConditions() {
    // A fresh array is returned on each call, so callers cannot change the internal list.
    return this.subConditions.toArray(new ICondition[0]);
  }

  public List<ICondition> getSubConditionsAsList() {
    return this.subConditions;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ConstantCondition other = (ConstantCondition) obj;
    if (this.implementationCode != other.implementationCode) {
      return false;
    }
    // Fields and sub-conditions are compared as sets, so order and duplicates are ignored: and(a,
    // b) equals and(b, a).
    if (!new HashSet<>(this.evaluationFields).equals(new HashSet<>(other.evaluationFields))) {
      return false;
    }
    if (!new HashSet<>(this.subConditions).equals(new HashSet<>(other.subConditions))) {
      return false;
    }
    if (this.operand == null) {
      if (other.operand != null) {
        return false;
      }
    } else if (this.operand instanceof Object[]) {
      // Object arrays are compared by content; an array of primitives would fall to equals and be
      // compared by identity.
      if (!(other.operand instanceof Object[])
          || !Arrays.equals((Object[]) this.operand, (Object[]) other.operand)) {
        return false;
      }
    } else if (!this.operand.equals(other.operand)) {
      return false;
    }
    return true;
  }

  @Override
  public String operandToString() {
    if (this.operand instanceof Object[]) {
      return Arrays.toString((Object[]) this.operand);
    } else {
      return String.valueOf(this.operand);
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // An Object[] operand hashes by content, matching the way equals compares arrays.
    result = prime * result + (this.operand == null ? 0
        : this.operand instanceof Object[] ? Arrays.hashCode((Object[]) this.operand)
        : this.operand.hashCode());
    // A sum is used so the hash does not depend on order, matching the set-based equals.
    result = prime * result + sumOfHashCodes(this.subConditions);
    return result;
  }
}
