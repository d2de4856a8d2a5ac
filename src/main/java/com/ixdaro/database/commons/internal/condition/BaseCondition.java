package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A condition base implementation that operates on a list of data fields.
 */
public abstract class BaseCondition implements IBaseCondition {

    /** The serial version UUID. */
    private static final long serialVersionUID = 3540015747255079838L;

    /** The fields being evaluated. */
    protected final List<FieldPath> evaluationFields;
    /** The implementation code of this condition. */
    protected final ImplementationCode implementationCode;

    /**
     * Protected constructor for subclasses.
     *
     * @param fields             The field being evaluated.
     * @param implementationCode The implementation code.
     */
    protected BaseCondition(List<FieldPath> fields, ImplementationCode implementationCode) {
        // The copy is unmodifiable, so getFieldPaths can hand it out directly. List.copyOf throws
        // NullPointerException on a null list or a null element.
        this.evaluationFields = List.copyOf(fields);
        this.implementationCode = implementationCode;
    }

    @Override
    public List<FieldPath> getFieldPaths() {
        return this.evaluationFields;
    }


    @Override
    public ImplementationCode getImplementationCode() {
        return this.implementationCode;
    }

    /**
     * Merge all the field names and paths of the given array of conditions.
     *
     * @param node The array of conditions
     * @return The merged {@link FieldPath path fields}.
     */
    public static List<FieldPath> mergeFields(final ICondition[] node) {
        // The set drops fields shared by several conditions. The result follows HashSet iteration
        // order, not the order of the conditions, and an empty array yields an empty list.
        final Set<FieldPath> all = new HashSet<>();
        for (final ICondition condition : node) {
            all.addAll(condition.getFieldPaths());
        }
        return new ArrayList<>(all);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.implementationCode == null) ? 0 : this.implementationCode.hashCode());
        // Summing makes the hash independent of field order: fields [a, b] and [b, a] contribute
        // the same value.
        result = prime * result + sumOfHashCodes(this.evaluationFields);
        return result;
    }

    /**
     * Returns the sum of the hash codes of a collection of {@code Object}.
     * <i>The {@code null} values are NOT managed.</i>
     *
     * @param elements The objects list.
     * @return The hash code of this list.
     */
    protected final int sumOfHashCodes(final Collection<?> elements) {
        int sum = 0;
        for (final Object element : elements) {
            // A null element throws NullPointerException here. Integer overflow simply wraps,
            // which is acceptable for a hash.
            sum += element.hashCode();
        }
        return sum;
    }

    @Override
    public abstract boolean equals(final Object obj);

    /**
     * @return The string representation of the operand (e.g. the operand value). The human-string of the entire condition is
     * implemented to call this method.
     */
    public abstract String operandToString();

    @Override
    public String toString() {
        // A null implementation code makes this switch throw NullPointerException.
        switch (this.implementationCode) {
            case AND:
                return parentHumanString("AND", this);
            case EQ:
                // Single-operand comparisons print only the first evaluation field.
                return this.evaluationFields.get(0) + " = " + operandToString();
            case FALSE:
                return "FALSE";
            case G:
                return this.evaluationFields.get(0) + " > " + operandToString();
            case GE:
                return this.evaluationFields.get(0) + " >= " + operandToString();
            case IN:
                return this.evaluationFields.get(0) + " IN(" + operandToString() + ")";
            case L:
                return this.evaluationFields.get(0) + " < " + operandToString();
            case LE:
                return this.evaluationFields.get(0) + " <= " + operandToString();
            case LIKE:
                return this.evaluationFields.get(0) + " LIKE " + operandToString();
            case CONTAINS_IGNORE_CASE:
                return this.evaluationFields.get(0) + " LIKE_CASE_INSENSITIVE " + operandToString();
            case NOT:
                // Only the first sub-condition is printed for NOT.
                return "NOT(" + getSubConditions()[0] + ")";
            case OR:
                return parentHumanString("OR", this);
            case TRUE:
                return "TRUE";
            default:
                throw new IxdaRoRuntimeException("Unhandled type: " + this.implementationCode);
        }
    }

    /**
     * Returns the human representation of a parent (composite) condition.
     *
     * @param prefix    The prefix written before the sub-conditions.
     * @param composite The composite condition.
     * @return The string representation.
     */
    public static String parentHumanString(String prefix, final IBaseCondition composite) {
        final StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append("(");
        // The flag keeps a separator from being written before the first item. A composite with no
        // sub-conditions prints as "AND()".
        boolean first = true;
        for (final ICondition condition : composite.getSubConditions()) {
            if (!first) {
                sb.append(", ");
            }
            // Sub-conditions print through their own toString, so nesting recurses, e.g. AND(x,
            // OR(y, z)).
            sb.append(condition);
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

}
