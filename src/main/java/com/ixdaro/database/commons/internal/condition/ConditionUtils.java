package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.Types;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * This class contains some functions to re-write a condition merging conditions wherever it is
 * relevant.
 *
 */
public class ConditionUtils {

  /** Private constructor. */
  private ConditionUtils() {}

  /**
   * Entry point that runs the operand type checks and casts first, then flattens and merges nested
   * AND/OR conditions.
   */
  public static ICondition optimize(
      ICondition condition,
      IDatabaseSchemaEntityResolver entityResolver,
      String baseTableName) {
    // Casting has to come before merging, so that merged operands are already of the field's type,
    // for example an Integer rather than a Long on an int field.
    final ICondition castCondition = checkTypeAndMaybeCast(condition, entityResolver, baseTableName);
    return reWrite(castCondition);
  }

  /**
   * Just convert certain operations with collection {@link ConstantCondition}
   *
   * @param condition the {@link ConstantCondition} being built
   * @param entityResolver the {@link IDatabaseSchemaEntityResolver}
   * @param baseTableName the base table name
   * @return the {@link IConstantCondition} taking into account the casts
   */
  static ICondition checkTypeAndMaybeCast(
      ICondition condition,
      IDatabaseSchemaEntityResolver entityResolver,
      String baseTableName) {
    // Only constant conditions are rebuilt, recursively through their sub-conditions; any other
    // condition comes back as the same instance.
    if (condition instanceof final ConstantCondition constantCondition) {
      // CONTAINS_IGNORE_CASE stops here: it is only checked to have a String operand, and its
      // sub-conditions are not visited.
      if (constantCondition.getImplementationCode().equals(ImplementationCode.CONTAINS_IGNORE_CASE)) {
        return checkContainsIgnoreCaseCondition(constantCondition);
      }
      final List<ICondition> subConditions =
          constantCondition.getSubConditionsAsList().stream()
              .map(c -> checkTypeAndMaybeCast(c, entityResolver, baseTableName))
              .collect(Collectors.toUnmodifiableList());
      final Object castOperand =
          checkAndMaybeCastOperand(
              constantCondition.getFieldPaths(),
              constantCondition.getOperand(),
              entityResolver,
              baseTableName);
      // A new instance is always returned, even when nothing was cast, because the sub-condition
      // list is rebuilt every time.
      return new ConstantCondition(
          constantCondition.getFieldPaths(),
          subConditions,
          castOperand,
          constantCondition.getImplementationCode());
    }
    // Dynamic conditions do not need checks for the operand.
    return condition;
  }

  /**
   * Re-writes the passed condition. Merges conditions if relevant.
   *
   * @param condition The condition to re-write.
   * @return The re-write of the condition.
   */
  public static ICondition reWrite(ICondition condition) {
    // Only AND or OR roots are flattened and merged; leaf conditions come back unchanged and are
    // not recursed into.
    if (isMultipleCondition(condition)) {
      final IConstantCondition cc = (IConstantCondition) condition;
      final ImplementationCode code = cc.getImplementationCode();
      final List<ICondition> rwSubConditions = new ArrayList<>();
      reWrite(condition, code, rwSubConditions);
      final IConditionMerger merger =
          (code == ImplementationCode.AND) ? AndConditionMerger.INSTANCE : OrConditionMerger.INSTANCE;
      return merger.mergeConditions(rwSubConditions);
    }

    // Nothing to do.
    return condition;
  }

  /**
   * If {@code childCondition} has an implementationCode identical to {@code parentCode}, then
   * <code>{@link #reWrite}(childCondition)</code> will not be added to the {@code otherChildren}
   * list. Instead all its subConditions are added. The goal is to avoid adding useless <code>
   * and(and(..), and(..))</code> or <code>or(or(..), or(..))</code>.
   *
   * @param childCondition : the condition to consider for next list filling.
   * @param parentCode : the implementation code of the parent condition
   * @param otherChildren : the list to fill.
   */
  protected static void reWrite(
      ICondition childCondition, ImplementationCode parentCode, List<ICondition> otherChildren) {
    // Callers must only pass AND or OR, because the flattening below assumes an associative
    // operator.
    assert (parentCode == ImplementationCode.AND || parentCode == ImplementationCode.OR);
    // we add subConditions rather than the re-write source with the same operator.
    if (BaseConditions.isConstantCondition(childCondition, parentCode)) {
      final IConstantCondition multiCondition = (IConstantCondition) childCondition;
      // Recursing through the nested children flattens any depth: and(a, and(b, and(c))) fills the
      // list with a, b, c, in that order.
      for (final ICondition child : multiCondition.getSubConditions()) {
        reWrite(child, parentCode, otherChildren);
      }
    } else {
      // otherwise, we look for possible merge in the re-write of the condition.
      otherChildren.add(reWrite(childCondition));
    }
  }

  /**
   * Checks that the operand is of type String using by {@link ImplementationCode#CONTAINS_IGNORE_CASE} .
   *
   * @param condition input condition
   * @return input condition after test
   */
  private static IConstantCondition checkContainsIgnoreCaseCondition(
      final IConstantCondition condition) {
    final Object operand = condition.getOperand();
    // A null operand is allowed through.
    if (operand != null && !(operand instanceof String)) {
      throw new IxdaRoRuntimeException(
          "A CONTAINS_IGNORE_CASE condition should have an operand of type String, but found "
              + operand.getClass());
    }
    return condition;
  }

  /**
   * Cast operand when needed.
   *
   * @param fieldPaths to cast
   * @param operand to cast
   * @param entityResolver to find {@link FieldPath}
   * @param baseTableName to find {@link FieldPath}
   * @return the casted operand
   */
  public static Object checkAndMaybeCastOperand(
      List<FieldPath> fieldPaths,
      Object operand,
      final IDatabaseSchemaEntityResolver entityResolver,
      final String baseTableName) {
    // Conditions on several fields, or with a null operand, cannot be matched to a single field
    // type, so they pass through unchanged.
    if (fieldPaths.size() != 1 || operand == null) {
      return operand;
    }

    final ReachableField reachableField = new ReachableField(baseTableName, fieldPaths.get(0));
    final IDataTableField tableField = entityResolver.getField(reachableField);
    // Array fields skip all checks, so the operand is returned as given whatever its type.
    if (tableField.getType().isArray()) {
      // Do not check array content type.
      return operand;
    }

    // Content type codes returned by Types.getContentType.
    switch (Types.getContentType(tableField.getType().getDataType())) {
      case 48:
        {
          return checkAndCastToInt(operand, reachableField);
        }
      case 64:
        {
          return checkAndCastToLong(operand, reachableField);
        }
      case 80:
      case 96:
        {
          return checkDecimal(operand, reachableField);
        }
      case 128:
        {
          final Class<?> fieldDataClass = tableField.getType().getDataClass();
          // Instant and ZonedDateTime fields both compare against Instant operands, so a
          // ZonedDateTime operand is normalized.
          if (fieldDataClass.equals(Instant.class) || fieldDataClass.equals(ZonedDateTime.class)) {
            return checkAndCastToInstant(operand, reachableField);
          }
          // Other object fields need the operand's class to equal the field class exactly; a
          // subclass instance is rejected.
          return checkObject(operand, reachableField, tableField.getType().getDataClass());
        }
      case 144:
        {
          return checkString(operand, reachableField);
        }
      default:
        {
          return operand;
        }
    }
  }

  private static RuntimeException onWrongType(
      Class<?> operandClass, Class<?> fieldClass, ReachableField field) {
    return new IxdaRoRuntimeException(
        "Found the incompatible "
            + operandClass
            + " for a condition on the field "
            + field
            + " with "
            + fieldClass);
  }

  /**
   * Each element is checked and cast one by one, and the collection is rebuilt as the same broad
   * kind: a List stays a List and a Set stays a Set.
   */
  private static Collection<?> checkAndMaybeCastCollection(
      Collection<?> operand, UnaryOperator<Object> checkOperandElement, ReachableField field) {
    if (operand instanceof List<?>) {
      return operand.stream().map(checkOperandElement).collect(Collectors.toList());
    }

    if (operand instanceof Set<?>) {
      // After casting, elements that were distinct can become equal, so the resulting Set may be
      // smaller than the input.
      return operand.stream().map(checkOperandElement).collect(Collectors.toSet());
    }

    // Collections that are neither a List nor a Set are rejected rather than guessed at.
    throw new IxdaRoRuntimeException(
        "Illegal collection type "
            + operand.getClass()
            + " for condition on field "
            + field);
  }

  private static Object checkAndCastToInt(Object operand, ReachableField field) {
    if (operand == null) {
      return null;
    }

    // We check whether the operand is an integer or not.
    if (operand instanceof Integer) {
      return operand;
    }

    // A long operand is cast to an integer.
    if (operand instanceof Long) {
      // A value outside the int range is rejected rather than narrowed.
      final long value = (Long) operand;
      if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
        throw new IxdaRoRuntimeException(
            "The operand " + value + " is out of the int range for a condition on the field " + field);
      }
      return (int) value;
    }

    if (operand instanceof Collection<?>) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkAndCastToInt(o, field), field);
    }

    // Other numeric types such as Short or Double are rejected for int fields; they are not
    // converted.
    throw onWrongType(operand.getClass(), Integer.class, field);
  }

  private static Object checkAndCastToLong(Object operand, ReachableField field) {
    if (operand == null) {
      return null;
    }

    // We check whether the operand is an integer or not.
    if (operand instanceof Integer) {
      return ((Integer) operand).longValue();
    }

    // We check whether the operand is a long or not.
    if (operand instanceof Long) {
      return operand;
    }

    if (operand instanceof Collection<?>) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkAndCastToLong(o, field), field);
    }

    throw onWrongType(operand.getClass(), Long.class, field);
  }

  private static Object checkString(Object operand, ReachableField field) {
    if (operand == null) {
      return null;
    }

    // We check whether the operand is a string or not.
    if (operand instanceof String) {
      return operand;
    }

    if (operand instanceof Collection<?>) {
      return checkAndMaybeCastCollection((Collection<?>) operand, o -> checkString(o, field), field);
    }

    throw onWrongType(operand.getClass(), String.class, field);
  }

  private static Object checkDecimal(Object operand, ReachableField field) {
    if (operand == null) {
      return null;
    }

    // We check whether the operand is a number or not.
    if (operand instanceof Number) {
      // Any Number is accepted as it is, with no conversion, so an Integer operand stays an
      // Integer on a double field.
      return operand;
    }

    if (operand instanceof Collection<?>) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkDecimal(o, field), field);
    }

    throw onWrongType(operand.getClass(), Number.class, field);
  }

  private static Object checkAndCastToInstant(Object operand, ReachableField field) {
    if (operand == null) {
      return null;
    }

    // We check whether the operand is an Instant or not.
    if (operand instanceof Instant) {
      return operand;
    }

    // We check whether the operand is a ZonedDateTime that we can safely convert to an Instant.
    if (operand instanceof ZonedDateTime) {
      // The zone is dropped and only the instant on the time line is kept, so 10:00+02:00 and
      // 08:00Z compare as equal.
      return ((ZonedDateTime) operand).toInstant();
    }

    if (operand instanceof Collection<?>) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkAndCastToInstant(o, field), field);
    }

    throw onWrongType(operand.getClass(), Instant.class, field);
  }

  private static Object checkObject(Object operand, ReachableField field, Class<?> fieldDataClass) {
    if (operand == null) {
      return null;
    }

    if (operand.getClass().equals(fieldDataClass)) {
      return operand;
    }

    if (operand instanceof Collection<?>) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkObject(o, field, fieldDataClass), field);
    }

    throw onWrongType(operand.getClass(), fieldDataClass, field);
  }

  /**
   * Tells whether the passed condition is a multiple condition: either an and condition or an or
   * condition.
   *
   * @param cd The condition to test.
   * @return {@code true} iff the condition is a multiple condition.
   */
  protected static boolean isMultipleCondition(ICondition cd) {
    return BaseConditions.isBaseCondition(cd, ImplementationCode.AND)
        || BaseConditions.isBaseCondition(cd, ImplementationCode.OR);
  }

  /**
   * Implementations receive a flattened list of sub-conditions and return a single condition.
   */
  public interface IConditionMerger {
    /**
     * Merges an list of conditions into a single condition.
     *
     * @param conditions the conditions to be merged
     * @return the merged condition
     */
    ICondition mergeConditions(List<ICondition> conditions);
  }

  protected abstract static class AConditionMerger implements IConditionMerger {

    /**
     * Merge two conditions (either with an AND or OR operator depending on the subclass).
     *
     * @param condition the first condition
     * @param otherCondition the condition to merge with
     * @return a condition which matches the operands (and/or) `condition` and `otherCondition`
     */
    protected abstract IConstantCondition merge(
        IConstantCondition condition, IConstantCondition otherCondition);

    /**
     * Tells whether two constant conditions on the same field can be folded into one with this
     * merger's operator.
     */
    protected abstract boolean canMerge(
        IConstantCondition condition, IConstantCondition otherCondition);

    /**
     * Combines merged conditions with operators and handle filtering of trivial true/false conditions
     *
     * @param conditions the conditions on which to apply the operators
     * @return a condition which matches the operands (and/or) conditions
     */
    protected abstract ICondition combineConditions(List<ICondition> conditions);

    /**
     * The output follows the first-seen order of each field key, not the input order; for example
     * a1, b, a2 comes out as the merges of a, then b.
     */
    @Override
    public ICondition mergeConditions(List<ICondition> conditions) {
      // We first group conditions by evaluation fields.
      final Map<Object, Object> condsByFields = groupConditionsByFields(conditions);
      // We are now able to merge conditions with the same evaluation field.
      final List<ICondition> conditionsToAnd = new ArrayList<>(conditions.size());
      for (final Map.Entry<Object, Object> entry : condsByFields.entrySet()) {
        final Object key = entry.getKey();
        // Single-field keys are stored as a FieldPath, and multi-field keys as a List of
        // FieldPath, so the two kinds never collide.
        if (key instanceof FieldPath) {
          // This key represents a single field.

          final Object value = entry.getValue();
          if (value instanceof ICondition) {
            conditionsToAnd.add((ICondition) value);
            continue;
          }

          // By construction, the conditions are either ICondition or List<ICondition>.
          final List<ICondition> fieldConditions = (List<ICondition>) value;
          // Each constant condition is merged into every candidate it can merge with, so it may be
          // folded into more than one candidate.
          final List<IConstantCondition> candidateConditions = new ArrayList<>(1);
          for (final ICondition cond : fieldConditions) {
            if (cond instanceof IConstantCondition) {
              // We can merge two single field conditions and add the merges to the candidates.
              final IConstantCondition constantCond = (IConstantCondition) cond;
              final ListIterator<IConstantCondition> it = candidateConditions.listIterator();
              boolean hasMerged = false;
              while (it.hasNext()) {
                final IConstantCondition candidateToMerge = it.next();
                // The merge result replaces the candidate in place; later conditions are then
                // tested against the merged result.
                if (canMerge(constantCond, candidateToMerge)) {
                  it.set(merge(constantCond, candidateToMerge));
                  hasMerged = true;
                }
              }
              // If the constant condition has not been merged, we add it to the candidates.
              if (!hasMerged) {
                candidateConditions.add(constantCond);
              }
            } else {
              // Non-constant conditions are kept as they are.
              conditionsToAnd.add(cond);
            }
          }
          conditionsToAnd.addAll(candidateConditions);
        } else {
          // This key represents multiple field.
          final Object value = entry.getValue();
          if (value instanceof ICondition) {
            conditionsToAnd.add((ICondition) value);
            continue;
          }

          // By construction, we have a list.
          final List<ICondition> multiConditions = (List<ICondition>) value;
          // Conditions on several fields are never merged; they are only passed through.
          conditionsToAnd.addAll(multiConditions);
        }
      }

      // And we obtain the final condition.
      return combineConditions(conditionsToAnd);
    }

    /**
     * Groups the passed sub-conditions by field or field group.
     *
     * @param conditions The sub-conditions to group by field or field group.
     * @return A map from field (or field group) to the conditions defined on that field.
     */
    protected Map<Object, Object> groupConditionsByFields(List<ICondition> conditions) {
      // A LinkedHashMap keeps the order in which fields first appear, which makes the rewrite
      // deterministic.
      final Map<Object, Object> conditionsByField = new LinkedHashMap<>(conditions.size());

      for (final ICondition cond : conditions) {
        final List<FieldPath> fields = cond.getFieldPaths();

        // A condition with zero fields is keyed by its empty list, so all field-less conditions
        // are grouped together.
        if (fields.size() == 1) {
          addConditionByKey(fields.get(0), cond, conditionsByField);
        } else {
          addConditionByKey(fields, cond, conditionsByField);
        }
      }

      return conditionsByField;
    }

    /**
     * Adds {@code cond} to the list of the {@code condMap} at key {@code key}, where the values are
     * either ICondition (when there is only on) or a List<ICondition>.
     *
     * @param key the field or field group
     * @param cond the condition to add
     * @param condMap the map to fill
     */
    protected void addConditionByKey(Object key, ICondition cond, Map<Object, Object> condMap) {
      // The value is either a lone condition or a mutable list, which saves allocating a list for
      // the common single-condition case.
      final Object currentConds = condMap.get(key);
      if (currentConds == null) {
        condMap.put(key, cond);
      } else if (currentConds instanceof ICondition) {
        final List<ICondition> currentCondsList = new ArrayList<>();
        currentCondsList.add((ICondition) currentConds);
        currentCondsList.add(cond);
        condMap.put(key, currentCondsList);
      } else if (currentConds instanceof List<?>) {
        // This has to be a List<ICondition>.
        final List<ICondition> currentCondsList = (List<ICondition>) currentConds;
        currentCondsList.add(cond);
      } else {
        // Reached only if the map holds something other than a condition or a list, which this
        // class never puts there.
        throw new IllegalStateException();
      }
    }
  }

  public static class AndConditionMerger extends AConditionMerger {

    /** The unique instance of the {@link AndConditionMerger} class. */
    public static final IConditionMerger INSTANCE =
        new AndConditionMerger();

    @Override
    public boolean canMerge(IConstantCondition condition, IConstantCondition otherCondition) {
      return condition
          .getImplementationCode()
          .canMergeForAnd(otherCondition.getImplementationCode());
    }

    @Override
    public IConstantCondition merge(
        IConstantCondition condition, IConstantCondition otherCondition) {
      return condition.getImplementationCode().mergeForAnd(condition, otherCondition);
    }

    /**
     * Transforms a list of single condition merges into an and condition.
     *
     * @param conditions the condition list to combine
     * @return an and condition on the single condition list.
     */
    @Override
    protected ICondition combineConditions(List<ICondition> conditions) {
      // The list passed in is changed in place: true conditions are removed from it.
      final Iterator<ICondition> it = conditions.iterator();
      while (it.hasNext()) {
        final ICondition cd = it.next();
        if (BaseConditions.isTrueCondition(cd)) {
          // No need to and with something which always true.
          it.remove();
        } else if (BaseConditions.isFalseCondition(cd)) {
          // And anything with a false condition is false.
          return BaseConditions.FALSE;
        }
      }

      final int numConditions = conditions.size();
      if (numConditions == 0) {
        // The list may be empty if it is initially empty or if all sub conditions are true.
        // In case of an AND condition, it means that the whole condition is true.
        return BaseConditions.TRUE;
      } else if (numConditions == 1) {
        // One single sub-condition is actually not a multi-condition.
        return conditions.get(0);
      } else {
        // Two or more conditions that remain become a single flat AND.
        return BaseConditions.and(conditions);
      }
    }
  }

  public static class OrConditionMerger extends AConditionMerger {

    /** The unique instance of the {@link OrConditionMerger} class. */
    public static final IConditionMerger INSTANCE = new OrConditionMerger();

    @Override
    public boolean canMerge(IConstantCondition condition, IConstantCondition otherCondition) {
      return condition.getImplementationCode().canMergeForOr(otherCondition.getImplementationCode());
    }

    @Override
    public IConstantCondition merge(
        IConstantCondition condition, IConstantCondition otherCondition) {
      return condition.getImplementationCode().mergeForOr(condition, otherCondition);
    }

    /**
     * Transforms a list of single condition merges into an or condition.
     *
     * @param conditions the condition list to combine
     * @return an or condition on the single condition list.
     */
    @Override
    protected ICondition combineConditions(List<ICondition> conditions) {
      // The list passed in is changed in place: false conditions are removed from it.
      final Iterator<ICondition> it = conditions.iterator();
      while (it.hasNext()) {
        final ICondition cd = it.next();
        if (BaseConditions.isTrueCondition(cd)) {
          // or anything with a true condition is true.
          return BaseConditions.TRUE;
        } else if (BaseConditions.isFalseCondition(cd)) {
          // No need to or with something which always false.
          it.remove();
        }
      }

      final int numConditions = conditions.size();
      if (numConditions == 0) {
        // The list may be empty if it is initially empty or if all sub conditions are false.
        // In case of an OR condition, it means that the whole condition is false.
        return BaseConditions.FALSE;
      } else if (numConditions == 1) {
        // One single sub-condition is actually not a multi-condition.
        return conditions.get(0);
      } else {
        // Two or more conditions that remain become a single flat OR.
        return BaseConditions.or(conditions);
      }
    }
  }
}
