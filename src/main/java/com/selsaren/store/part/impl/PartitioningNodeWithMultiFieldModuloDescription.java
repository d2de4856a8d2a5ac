package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.IClone;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;

/**
 * Partitioning node description whose last partitioning function is a modulo over multiple fields.
 */
@EqualsAndHashCode(callSuper = true)
public class PartitioningNodeWithMultiFieldModuloDescription extends PartitioningNodeDescription {

    /**
     * Describes the modulo applied after the per-field functions; the node's modulo also covers the
     * remaining key fields when multiFieldModuloOverKey is set.
     */
    protected final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multipleFieldsModuleFunction;

    /**
     * When true, the multi-field modulo also covers every store key field not already used by this
     * node or its ancestors.
     */
    protected final boolean multiFieldModuloOverKey;

    public PartitioningNodeWithMultiFieldModuloDescription(
            List<String> fields,
            List<IPartitioningFunctionDescription> functions,
            MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multipleFieldsModuleFunction,
            boolean multiFieldModuloOverKey,
            Map<Object, PartitioningNodeDescription> children) {
        super(fields, functions, children);
        this.multipleFieldsModuleFunction = multipleFieldsModuleFunction;
        this.multiFieldModuloOverKey = multiFieldModuloOverKey;
    }

    /**
     * Copy constructor: fields, functions and children are copied into new collections and each
     * function and child is cloned, so the copy and the source can be changed independently.
     */
    public PartitioningNodeWithMultiFieldModuloDescription(PartitioningNodeWithMultiFieldModuloDescription source) {
        this(
                new ArrayList<>(source.fields),
                source.functions.stream().map(IClone::clone).collect(Collectors.toList()),
                source.multipleFieldsModuleFunction.clone(),
                source.multiFieldModuloOverKey,
                source.children.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, f -> f.getValue().clone())));
    }

    public boolean isMultipleFieldModuloOverKey() {
        return multiFieldModuloOverKey;
    }

    @Override
    public PartitioningNodeWithMultiFieldModuloDescription clone() {
        return new PartitioningNodeWithMultiFieldModuloDescription(this);
    }

    @Override
    protected APartitioningNode toPartitioning(IPartitioningFormat format, Function<String, ? extends IWritableDictionary<?>> dictionaryProvider, Set<String> parentUsedFields) throws IllegalArgumentException {
        // Only the first field decides which child handles a record; with no fields there are no
        // children and no dictionary.
        final boolean hasDecisionField = !this.fields.isEmpty();

        // Initialize the children if there are any
        final IWritableDictionary<Object> dict;
        final TIntObjectMap<APartitioningNode> children;

        if (hasDecisionField) {
            // Add field to the list of parent fields used in all subnodes
            final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);
            nodeUsedFields.add(this.fields.get(0));

            // Decision values are mapped to dictionary codes so children can be looked up by the
            // int code of the field value.
            dict = (IWritableDictionary<Object>) dictionaryProvider.apply(this.fields.get(0));

            children = new TIntObjectHashMap<>(this.children.size());
            this.children.forEach((key, node) -> {
                final int code = dict.map(key);
                children.put(code, node.toPartitioning(format, dictionaryProvider, nodeUsedFields));
            });
        } else {
            dict = null;
            children = new TIntObjectHashMap<>(0);
        }

        final List<String> allFields = new ArrayList<>(this.fields);
        // The key fields are added to a copy of the function description, so this description stays
        // as it was and each call builds the same node.
        final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multiModuloFunction = multipleFieldsModuleFunction.clone();
        final List<String> multiModuloFunctionFields = multiModuloFunction.getFields();
        if (multiFieldModuloOverKey) {
            multiModuloFunctionFields.addAll(getAvailableFields(format, parentUsedFields));
        }
        allFields.addAll(multiModuloFunctionFields);

        // A single field collapses to a plain PartitioningNode; its modulo function is appended to
        // a copy of the functions, paired with the field that ends allFields.
        if (multiModuloFunctionFields.size() == 1) {
            /*
             * A multiple fields modulo over a single field is treated like a plain modulo on that field.
             */
            final List<IPartitioningFunctionDescription> allFunctions = new ArrayList<>(this.functions);
            allFunctions.add(new ModuloFunctionDescription(multipleFieldsModuleFunction.getCardinality()));

            final int[] fields = allFields.stream().mapToInt(format::getRecordFieldIndex).toArray();
            final IntIntFunction[] functions =
                    allFunctions.stream().map(IPartitioningFunctionDescription::toFunction).toArray(IntIntFunction[]::new);

            // The decision field stays first; the node expects the others in ascending order, sorted
            // together with their functions so each function stays paired with its field.
            if (!QfsArrays.isSorted(fields, 1, fields.length)) {
                // Sort the fields
                PartitioningUtil.sortFieldsAndFunctions(fields, functions, 1, fields.length);
            }

            return new PartitioningNode(fields, functions, children, dict);
        } else {
            // Order the fields and the functions such that the one where the new optional field is can be treated with a last function
            final int[] fields = allFields.stream().mapToInt(format::getRecordFieldIndex).toArray();
            final IntIntFunction[] functions =
                    this.functions.stream().map(IPartitioningFunctionDescription::toFunction).toArray(IntIntFunction[]::new);
            // Where the other fields begin
            final int startOtherFields = hasDecisionField ? 1 : 0;
            // Where does begin the modulo on multiple fields
            final int startMultiFields = functions.length;
            // Per-field entries are sorted together with their functions, within the range between
            // the decision field and the modulo fields.
            if(!QfsArrays.isSorted(fields, startOtherFields, startMultiFields)) {
                PartitioningUtil.sortFieldsAndFunctions(fields, functions, startOtherFields, startMultiFields);
            }
            // Modulo fields have no paired function, so a plain in-place sort of that tail is
            // enough. Example: indexes [2, 7, 3] with two functions keep [2, 7] and the tail [3]
            // stays as is.
            if(!QfsArrays.isSorted(fields, startMultiFields, fields.length)) {
                Arrays.sort(fields, startMultiFields, fields.length);
            }

            return new PartitioningNodeWithMultiFieldModulo(fields, functions, multiModuloFunction.toFunction(format), children, dict, hasDecisionField);
        }
    }

    @Override
    protected void validatePartitioningField(IPartitioningFormat.IStorePartitioningFormat format,
                                             Set<String> parentUsedFields) {
        super.validatePartitioningField(format, parentUsedFields);
        final List<String> allFields = new ArrayList<>(fields.size() + multipleFieldsModuleFunction.fields.size());
        if(multiFieldModuloOverKey) {
            // A modulo over key fields needs at least one key field, so a store without key fields
            // is rejected.
            if(format.getKeyFields().length == 0) {
                throw new ConfigurationException("Store " +format.getStoreName()+": A partitioning node has a multiple field modulo function over key field whereas the store has no key.", "Declare some key for the store or use another partitioning.");
            }
            /* As we connect the key to the partitioning, we need availableKeyFields */
            final List<String> availableFields = getAvailableFields(format, parentUsedFields);
            // All key fields may already be used by ancestors or by this node, leaving nothing for
            // the modulo to use.
            if(availableFields.isEmpty()) {
                throw new ConfigurationException("Store " +format.getStoreName()+": no available key field to define the multiple field modulo function over key field.\n"
                        + "The key fields of the store are " + format.getAvailableFieldNames() + " and they have been already been used in the partitioning description .",
                        "Add some more keys to the store or use another partitioning.");
            }
            allFields.addAll(availableFields);
        } else {
            allFields.addAll(multipleFieldsModuleFunction.fields);
        }
        allFields.addAll(fields);

        // Each explicit modulo field must not be used by an ancestor or appear again among this
        // node's own fields. Only the explicit list is checked, even when the key option is set.
        for (String field : multipleFieldsModuleFunction.fields) {
            if (parentUsedFields.contains(field)) {
                throw new ConfigurationException(
                        "Store " +format.getStoreName() + ": The partitioning field " + field + " has already been used to define a sub partitioning or a partitioning node.",
                        "Please use another partitioning field.");
            } else if (fields.contains(field)) {
                throw new ConfigurationException(
                        "Store " + format.getStoreName() + ": Duplicated fields in provided list " + allFields + ".",
                        "A partitioning field can only be used once to define the partitioning.");
            }
        }
    }

    /**
     * Returns the format's available field names minus those used by ancestors and by this node.
     * The result may be empty.
     */
    protected List<String> getAvailableFields(IPartitioningFormat format, Set<String> parentUsedFields) {
        final List<String> availableFields = new ArrayList<>(format.getAvailableFieldNames());
        availableFields.removeAll(parentUsedFields);
        availableFields.removeAll(fields);
        return availableFields;
    }

    @Override
    protected void validate(IPartitioningFormat.IStorePartitioningFormat format,
                            Set<String> parentUsedFields) {
        validatePartitioningField(format, parentUsedFields);
        // Children exist only under a decision field; each subtree is validated with that field
        // marked as used.
        if (!fields.isEmpty()) {
            // Validate sub nodes
            final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);
            final String fieldName = fields.get(0);
            nodeUsedFields.add(fieldName);

            // Check that all children decision values type matches the field type
            final int fieldType = format.getFieldType(fieldName);
            assert fieldType > -1;

            final String errorMsgPrefix = "Field " + fieldName;
            children.forEach((decisionValue, node) -> {
                // Decision values must match the field's type, because they are later turned into
                // dictionary codes for that field.
                Types.validateValueType(errorMsgPrefix, " decision value", decisionValue, fieldType);
                node.validate(format, nodeUsedFields);
            });
        }
    }

    @Override
    protected void toHumanString(StringBuilder sb, int indentLevel) {
        final String indent = IntStream.range(0, indentLevel).mapToObj(i -> "\t").collect(Collectors.joining());
        // With no fields there is no decision field, and so no children to print.
        final String fieldName = fields.isEmpty() ? null : fields.get(0);

        if (!children.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(LINE_SEPARATOR);
            }

            sb.append(indent).append("Field ").append(fieldName).append(LINE_SEPARATOR);
            children.forEach((key, child) -> {
                sb.append(indent).append("For ").append(key).append(" --> ");
                child.toHumanString(sb, indentLevel + 1);
            });

            sb.append(indent).append("For others").append(" --> ");
        }

        sb.append(
                        IntStream.range(0, fields.size()).mapToObj(index -> functions.get(index).toHumanString(fields.get(index))).collect(Collectors.joining(" | ")))
                .append(fields.isEmpty() ? "" : " | ")
                .append(multipleFieldsModuleFunction.toHumanString())
                .append(LINE_SEPARATOR);
    }
}
