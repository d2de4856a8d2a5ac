package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.ICondition;

import java.util.List;
import java.util.Set;

import lombok.NonNull;

/**
 * Dynamic implementation of the {@link ICondition} interface.
 */
public class DynamicCondition extends BaseCondition implements IDynamicCondition {

  /**
   * A constant, used to specify that a condition should not be linked to a parameter index.
   */
  public static final int PARAMETER_INDEX_NOT_GIVEN = -1;

  /**
   * Parameter name.
   */
  private final String userDefinedName;

  /**
   * Parameter index in the list of query parameters.
   */
  private final int paraIndex;

  /**
   * Creates a dynamic condition on the given parameter.
   *
   * @param evaluationFields the field paths used for the condition evaluation
   * @param implementationCode the implementation code
   * @param parameterName The parameter name.
   */
  public DynamicCondition(
      List<FieldPath> evaluationFields,
      ImplementationCode implementationCode,
      @NonNull String parameterName) {
    super(evaluationFields, implementationCode);
    userDefinedName = parameterName;
    // Dynamic conditions built this way report -1 as their parameter index.
    paraIndex = PARAMETER_INDEX_NOT_GIVEN;
  }

  /**
   * Creates a dynamic condition on the given parameter and parameter index.
   *
   * @param evaluationFields the field paths used for the condition evaluation
   * @param implementationCode the implementation code
   * @param parameterName The parameter name.
   * @param parameterIndex The parameter index in the list of query parameters.
   * @deprecated Use {@link #DynamicCondition(List, ImplementationCode, String)}
   */
  @Deprecated(forRemoval = true)
  public DynamicCondition(
      List<FieldPath> evaluationFields,
      ImplementationCode implementationCode,
      @NonNull String parameterName,
      int parameterIndex) {
    super(evaluationFields, implementationCode);
    userDefinedName = parameterName;
    paraIndex = parameterIndex;
  }

  @Override
  public String getParameterName() {
    return userDefinedName;
  }

  @Override
  public int getParameterIndex() {
    return paraIndex;
  }

  @Override
  public boolean hasConstantOperand() {
    return false;
  }

  @Override
  public ICondition[] getSubConditions() {
    return new ICondition[0];
  }

  @Override
  public String operandToString() {
    // Renders as "$name", or as "$name[2]" when an index was given.
    return "$" + userDefinedName + (paraIndex == PARAMETER_INDEX_NOT_GIVEN ? "" : "[" + paraIndex + "]");
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + paraIndex;
    result = prime * result + userDefinedName.hashCode();
    return result;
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
    final DynamicCondition other = (DynamicCondition) obj;
    if (this.implementationCode != other.implementationCode) {
      return false;
    }
    // Field order and duplicates are ignored, as in ConstantCondition.
    if (!Set.copyOf(evaluationFields).equals(Set.copyOf(other.evaluationFields))) {
      return false;
    }
    if (paraIndex != other.getParameterIndex()) {
      return false;
    }
    return userDefinedName.equals(other.userDefinedName);
  }
}
