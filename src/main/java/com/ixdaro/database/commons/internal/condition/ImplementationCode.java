package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Implementation codes of conditions, with the rules to merge constant conditions.
 */
public enum ImplementationCode {


  /**
   * Logical codes only use the default rules below, so they merge only with TRUE or FALSE.
   */
  AND,
  OR,
  NOT,

  /**
   * TRUE merges with any code: it is the identity for AND and absorbs everything for OR.
   */
  TRUE {
    @Override
    public boolean canMergeForAnd(final ImplementationCode code) {
      return true;
    }

    @Override
    public boolean canMergeForOr(final ImplementationCode code) {
      return true;
    }

    @Override
    public IConstantCondition mergeForAnd(
        final IConstantCondition trueCondition,
        final IConstantCondition otherCondition) {
      // TRUE & x => x, whatever x is.
      return otherCondition;
    }

    @Override
    public IConstantCondition mergeForOr(
        final IConstantCondition trueCondition,
        final IConstantCondition otherCondition) {
      // TRUE | x => TRUE, whatever x is.
      return trueCondition;
    }
  },
  /**
   * FALSE merges with any code: it absorbs everything for AND and is the identity for OR.
   */
  FALSE {
    @Override
    public boolean canMergeForAnd(final ImplementationCode code) {
      return true;
    }

    @Override
    public boolean canMergeForOr(final ImplementationCode code) {
      return true;
    }

    @Override
    public IConstantCondition mergeForAnd(
        final IConstantCondition falseCondition,
        final IConstantCondition otherCondition) {
      // FALSE & x => FALSE, whatever x is.
      return falseCondition;
    }

    @Override
    public IConstantCondition mergeForOr(
        final IConstantCondition falseCondition,
        final IConstantCondition otherCondition) {
      // FALSE | x => x, whatever x is.
      return otherCondition;
    }
  },

  /**
   * Comparison and pattern codes have no value merge rules, only the constant ones from the
   * defaults.
   */
  G,
  L,
  GE,
  LE,
  LIKE,
  CONTAINS_IGNORE_CASE,

  /**
   * EQ merges with EQ, IN and the constants. The first argument of its merge methods must itself
   * be an EQ condition.
   */
  EQ {
    @Override
    public boolean canMergeForAnd(final ImplementationCode code) {
      switch (code) {
        case EQ:
        case IN:
        case TRUE:
        case FALSE:
          return true;
        default:
          return false;
      }
    }

    @Override
    public boolean canMergeForOr(final ImplementationCode code) {
      switch (code) {
        case EQ:
        case IN:
        case TRUE:
        case FALSE:
          return true;
        default:
          return false;
      }
    }

    @Override
    public IConstantCondition mergeForAnd(
        final IConstantCondition equalCondition,
        final IConstantCondition otherCondition) {
      // The receiver's condition must come first; a swapped call would still run but would read
      // the wrong operands.
      assert equalCondition.getImplementationCode() == EQ;
      switch (otherCondition.getImplementationCode()) {
        case EQ: // Eq & Eq => Eq or FALSE
          return mergeAndConditionsEqEq(equalCondition, otherCondition);
        case IN: // Eq & In => Eq or FALSE
          // Arguments are swapped because the helper expects the IN condition first.
          return mergeAndConditionsInEq(otherCondition, equalCondition);
        case TRUE: // Eq & True => Eq
          return equalCondition;
        case FALSE: // Eq & False => False
          return otherCondition;
        default:
          // Reached only when canMergeForAnd was not checked first; callers must check before
          // merging.
          throw new IllegalArgumentException();
      }
    }

    @Override
    public IConstantCondition mergeForOr(
        final IConstantCondition equalCondition,
        final IConstantCondition otherCondition) {
      assert equalCondition.getImplementationCode() == EQ;
      switch (otherCondition.getImplementationCode()) {
        case EQ: // Eq | Eq => Eq or In
          return mergeOrConditionsEqEq(equalCondition, otherCondition);
        case IN: // Eq | In => In
          return mergeOrConditionsInEq(otherCondition, equalCondition);
        case TRUE: // Eq | True => True
          return otherCondition;
        case FALSE: // Eq | False => Eq
          return equalCondition;
        default:
          throw new IllegalArgumentException();
      }
    }
  },

  /**
   * IN merges with EQ, IN and the constants. The first argument of its merge methods must itself
   * be an IN condition.
   */
  IN {
    @Override
    public boolean canMergeForAnd(final ImplementationCode code) {
      switch (code) {
        case EQ:
        case IN:
        case TRUE:
        case FALSE:
          return true;
        default:
          return false;
      }
    }

    @Override
    public boolean canMergeForOr(final ImplementationCode code) {
      switch (code) {
        case EQ:
        case IN:
        case TRUE:
        case FALSE:
          return true;
        default:
          return false;
      }
    }

    @Override
    public IConstantCondition mergeForAnd(
        final IConstantCondition inCondition,
        final IConstantCondition otherCondition) {
      assert inCondition.getImplementationCode() == IN;
      switch (otherCondition.getImplementationCode()) {
        case EQ: // In & Eq => Eq or FALSE
          return mergeAndConditionsInEq(inCondition, otherCondition);
        case IN: // In & In => optimized set
          // Example: IN {1,2,3} & IN {2,3,4} => IN {2,3}; IN {1,2} & IN {2,5} => EQ 2.
          return mergeAndConditionsInIn(inCondition, otherCondition);
        case TRUE: // In & True => In
          return inCondition;
        case FALSE: // In & False => False
          return otherCondition;
        default:
          throw new IllegalArgumentException();
      }
    }

    @Override
    public IConstantCondition mergeForOr(
        final IConstantCondition inCondition,
        final IConstantCondition otherCondition) {
      assert inCondition.getImplementationCode() == IN;
      switch (otherCondition.getImplementationCode()) {
        case EQ: // In | Eq => In
          return mergeOrConditionsInEq(inCondition, otherCondition);
        case IN: // In | In => optimized set
          // Example: IN {1,2} | IN {2,3} => IN {1,2,3}.
          return mergeOrConditionsInIn(inCondition, otherCondition);
        case TRUE: // In | True => True
          return otherCondition;
        case FALSE: // In | False => In
          return inCondition;
        default:
          throw new IllegalArgumentException();
      }
    }
  };

  /**
   * Default for codes without an override: only constants can be merged.
   */
  public boolean canMergeForAnd(final ImplementationCode otherCode) {
    switch (otherCode) {
      case TRUE:
      case FALSE:
        return true;
      default:
        return false;
    }
  }

  public boolean canMergeForOr(final ImplementationCode code) {
    switch (code) {
      case TRUE:
      case FALSE:
        return true;
      default:
        return false;
    }
  }


  /**
   * The first argument is the condition carrying this code. The other must be TRUE or FALSE,
   * otherwise IllegalArgumentException.
   */
  public IConstantCondition mergeForAnd(
      final IConstantCondition condition,
      final IConstantCondition otherCondition)
      throws IllegalArgumentException {
    switch (otherCondition.getImplementationCode()) {
      case TRUE:
        return condition;
      case FALSE:
        return otherCondition;
      default:
        throw new IllegalArgumentException();
    }
  }

  public IConstantCondition mergeForOr(
      final IConstantCondition condition,
      final IConstantCondition otherCondition)
      throws IllegalArgumentException {
    switch (otherCondition.getImplementationCode()) {
      case TRUE:
        return otherCondition;
      case FALSE:
        return condition;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Merges AND conditions of type EqCondition.
   *
   * @return FALSE if the conditions are mutually exclusive or EqCondition otherwise.
   */
  protected static IConstantCondition mergeAndConditionsEqEq(
      final IConstantCondition eqCondition1,
      final IConstantCondition eqCondition2) {

    // Field paths are not compared, so both conditions must target the same field. Objects.equals
    // makes two null operands equal.
    final Object op1 = eqCondition1.getOperand();
    final Object op2 = eqCondition2.getOperand();

    // Example: x = 1 & x = 1 => x = 1; x = 1 & x = 2 => FALSE.
    return Objects.equals(op1, op2)
        ? eqCondition1
        : BaseConditions.FALSE;

  }

  /**
   * Merges OR conditions of type EqCondition.
   *
   * @return EqCondition1 if both operands are equal, InCondition otherwise.
   */
  protected static IConstantCondition mergeOrConditionsEqEq(
      final IConstantCondition eqCondition1,
      final IConstantCondition eqCondition2) {

    final Object op1 = eqCondition1.getOperand();
    final Object op2 = eqCondition2.getOperand();

    // Example: x = 1 | x = 2 => x IN {1,2}, built on the first condition's field path.
    return Objects.equals(op1, op2)
        ? eqCondition1
        : BaseConditions.in(eqCondition1.getFieldPaths().get(0), op1, op2);
  }

  /**
   * Merges conditions of type AND(InCondition, EqCondition).
   *
   * @return EqCondition if InCondition contains the value of EqCondition, FALSE otherwise.
   */
  protected static IConstantCondition mergeAndConditionsInEq(
      final IConstantCondition inCondition,
      final IConstantCondition eqCondition) {
    // Extract conditions data
    final Set<Object> setOperand = QfsCollections.castToSet(inCondition.getOperand());
    final Object constOperand = eqCondition.getOperand();

    // Example: x IN {1,2} & x = 2 => x = 2; with x = 3 the result is FALSE.
    return setOperand.contains(constOperand)
        ? eqCondition
        : BaseConditions.FALSE;
  }

  /**
   * Concat conditions of type OR(InCondition, EqCondition).
   *
   * @return InCondition with updated operand set
   */
  protected static IConstantCondition mergeOrConditionsInEq(
      final IConstantCondition inCondition,
      final IConstantCondition eqCondition) {

    final Object constOperand = eqCondition.getOperand();

    // Copy into a new set
    final Set<Object> setOperand = QfsCollections.castToSet(inCondition.getOperand());
    // A new set is built so the IN condition's operand is left untouched. The capacity leaves room
    // for the one extra value.
    final Set<Object> allowedValues = new HashSet<>(setOperand.size() + 1);
    allowedValues.addAll(setOperand);
    allowedValues.add(constOperand);

    return BaseConditions.in(inCondition.getFieldPaths().get(0), allowedValues);
  }

  /**
   * Merges AND conditions of type AND(InCondition, InCondition).
   * <p>
   * Extracts the sets to find common values. If empty -> FALSE.
   * <p>
   * If there is a single value, return an EqCondition. Otherwise return an InCondition
   * with updated operand set.
   *
   * @return The conditions with the intersected sets
   */
  protected static IConstantCondition mergeAndConditionsInIn(
      final IConstantCondition inCondition1,
      final IConstantCondition inCondition2) {

    // Extract the sets
    final Set<Object> setOperand1 = QfsCollections.castToSet(inCondition1.getOperand());
    final Set<Object> setOperand2 = QfsCollections.castToSet(inCondition2.getOperand());

    // Find common values
    final Set<Object> allowedValues = new HashSet<>(setOperand1);
    // retainAll runs on a copy so the first operand set is not mutated.
    allowedValues.retainAll(setOperand2);

    final int numAllowedValues = allowedValues.size();
    if (numAllowedValues == 0) {
      return BaseConditions.FALSE;
    } else if (numAllowedValues == 1) {
      return BaseConditions.equal(inCondition1.getFieldPaths().get(0), allowedValues.iterator().next());
    } else {
      return BaseConditions.in(inCondition1.getFieldPaths().get(0), allowedValues);
    }
  }

  /**
   * Merges OR conditions of type OR(InCondition, InCondition).
   * <p>
   * Returns an InCondition on the union of both operand sets.
   *
   * @return The condition with the united sets
   */
  protected static IConstantCondition mergeOrConditionsInIn(
      final IConstantCondition inCondition1,
      final IConstantCondition inCondition2) {

    // Extract the sets
    final Set<Object> setOperand1 = QfsCollections.castToSet(inCondition1.getOperand());
    final Set<Object> setOperand2 = QfsCollections.castToSet(inCondition2.getOperand());

    // Unite the values
    final Set<Object> allowedValues = new HashSet<>(setOperand1.size() + setOperand2.size());
    allowedValues.addAll(setOperand1);
    allowedValues.addAll(setOperand2);

    return BaseConditions.in(inCondition1.getFieldPaths().get(0), allowedValues);
  }

}
