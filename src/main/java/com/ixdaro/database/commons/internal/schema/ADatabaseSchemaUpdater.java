package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.cells.ICellFunction;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Abstract implementation of {@link IInternalDatabaseSchemaUpdater}.
 *
 * <p>The transformations are applied on the object returned by {@link #getCurrentSchema()}.
 *
 * <p>StructurePatchers should be applied on this object using the helper method {@link
 * #applyTransformer(UnaryOperator)}.
 *
 * <p>The resulting {@link IDatabaseSchema schema} is frozen and accessible by calling
 * {@link #freeze()}.
 *
 * @param <SchemaT> the type of the schema.
 * @param <FieldT> the type of the fields.
 */
public abstract class ADatabaseSchemaUpdater<SchemaT extends IDatabaseSchema, FieldT extends IDataTableField>
        implements IInternalDatabaseSchemaUpdater {

    /**
     * The current schema, pending commit.
     * Be aware that it can become immutable in some cases (e.g. if {@link #freeze()} was called).
     */
    protected SchemaT underlying;
    /**
     * Accessor which will be used to manage domain dictionaries related to the
     * {@link #underlying current schema}.
     */
    protected final IDomainDictionaryTransaction dictionaryTransaction;

    /**
     * Whether or not the underlying schema is frozen and should not be modified anymore.
     */
    protected boolean frozen = false;

    @Override
    public SchemaT getCurrentSchema() {
        return underlying;
    }

    /**
     * Freezes the updater and returns the resulting schema.
     * <p>
     * It is the caller's responsibility to ensure its self-consistency and to commit the
     * dictionary transactions ({@link #dictionaryTransaction}).
     *
     * @return the current schema
     */
    public SchemaT freeze() {
        // After this point applyTransformer throws, but the returned schema object is still the
        // same instance held in underlying.
        frozen = true;
        return getCurrentSchema();
    }

    @Override
    public void dictionarizeField(final ReachableField field) {
        // The reachable field is first resolved to its concrete table field, then handled by its
        // store-level form.
        dictionarizeField(StoreField.from(resolveField(field)));
    }

    @Override
    public void rejectEmptyString(final StoreField field) {
        final IFieldType type = ensureFieldExists(field).getType();
        // Only types that can hold a String qualify; the check runs before any default value is
        // touched.
        if (!Types.canBeString(type.getDataType())) {
            throw new UnsupportedOperationException(
                    "Cannot reject empty String on a non String or Object field " + field);
        }
        // Adapt the default value such that '' is not used anymore
        if (type.isNullable()) {
            // Change the field to non-nullable with the global default value
            makeFieldNonNullable(field, Optional.empty());
        } else if (type.getDefaultValue().toString().isEmpty()) {
            // Replace the empty default value with the global default value
            changeDefaultValue(field, Optional.empty());
        }

        // Is it supported by this datastore?
        if (!type.supportsEmptyString()) {
            // The default value has already been adjusted at this point, so a datastore without
            // empty-string support still loses '' as its default.
            return;
        }

        // Set the emptyStringAsNull
        doRejectEmptyString(field);
    }

    /**
     * Makes the given field reject empty strings.
     *
     * @param field the field which must reject empty strings
     */
    protected abstract void doRejectEmptyString(StoreField field);

    @Override
    public void makeFieldNonNullable(final StoreField field, final Optional<Object> defaultValue) {
        // Throws IllegalArgumentException when the table is missing; the field lookup itself is
        // left to the table.
        final IFieldType type = ensureFieldExists(field).getType();
        // A field that is already non-nullable keeps its current default value, even when a new
        // one is passed.
        if (!type.isNullable()) {
            return;
        }
        // Uses the unchecked private variant, because the public changeDefaultValue returns early
        // on nullable fields, which is exactly the case here.
        changeDefaultValue(field, defaultValue);
    }

    /**
     * Change the default value of the field, without any check: Call directly {@link #doChangeDefaultValue(StoreField, Object)}.
     * @param field the field to change
     * @param defaultValue the new default value, or empty to use the global default value of the type
     */
    private void changeDefaultValue(final StoreField field, final Optional<Object> defaultValue) {
        final IFieldType type = ensureFieldExists(field).getType();
        // An empty Optional falls back to the type's global default value.
        final Object newDefaultValue =
                defaultValue.orElseGet(() -> TypeValues.getGlobalDefaultValue(type));

        doChangeDefaultValue(field, newDefaultValue);
    }

    @Override
    public void changeDefaultValue(final StoreField field, final Object defaultValue) {
        final IFieldType type = ensureFieldExists(field).getType();
        // Checks that the value fits the field's data type and class before any other test, so a
        // mismatched value throws even on a nullable field.
        FieldType.checkConsistency(type.getDataType(), type.getDataClass(), defaultValue);
        // A nullable field is skipped without error; defaultValue must be non-null here, or equals
        // throws.
        if (type.isNullable() || defaultValue.equals(type.getDefaultValue())) {
            // Change the default value only on non-nullable field and when not already equal
            return;
        }
        doChangeDefaultValue(field, defaultValue);
    }

    /**
     * Change the default value of the field without any checks
     * @param field the field to change
     * @param defaultValue the new default value
     */
    protected abstract void doChangeDefaultValue(StoreField field, Object defaultValue);

    @Override
    public void changeFieldType(final StoreField field, final IFieldType type, final ICellFunction transformation) {
        final IFieldType currentType = ensureFieldExists(field).getType();
        // Narrowing from nullable to non-nullable is allowed; only widening is rejected.
        if (type.isNullable() && !currentType.isNullable()) {
            throw new UnsupportedOperationException(
                    "Cannot turn a non-nullable field into a nullable field " + field);
        }

        // Change the type
        doChangeFieldType(field, type);

        // The transformation argument is not used here; dictionarization is decided only by the
        // new data type.
        if (Types.isDictionary(type.getDataType())) {
            // Apply dictionarization
            dictionarizeField(field);
        }
    }

    /**
     * Basic change of a field type to the given {@code newType}.
     *
     * @param field the field whose type needs to be changed
     * @param newType the new type of the field
     */
    protected abstract void doChangeFieldType(StoreField field, IFieldType newType);

    @Override
    public void useSameDictionary(final StoreField field1, final StoreField field2) {
        useSameDictionary(resolveField(field1), resolveField(field2));
    }

    @Override
    public void useSameDictionary(final StoreField field1, final ReachableField field2) {
        useSameDictionary(resolveField(field1), resolveField(field2));
    }

    @Override
    public void useSameDictionary(final ReachableField field1, final ReachableField field2) {
        useSameDictionary(resolveField(field1), resolveField(field2));
    }

    /**
     * Both fields must exist before anything is changed, so a missing table fails without leaving
     * field1 half-processed.
     */
    private void useSameDictionary(final FieldT field1, final FieldT field2) {
        final StoreField storeField1 = StoreField.from(field1);
        final StoreField storeField2 = StoreField.from(field2);

        // Ensure the fields exist
        ensureFieldExists(storeField1);
        ensureFieldExists(storeField2);

        // First dictionarize field1 if necessary
        final FieldT cleanField1 = dictionarizeIfNecessary(field1);
        // The check comes after field1 is dictionarized, so pairing a field with itself still
        // leaves it dictionarized.
        if (storeField1.equals(storeField2)) {
            return;
        }
        // Second dictionarize field2 if necessary
        final FieldT cleanField2 = dictionarizeIfNecessary(field2);

        // Merge the dictionaries
        final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey = mergeDictionaries(cleanField1, cleanField2);

        // The merged key is passed on so that both fields end up tracking the same domain
        // dictionary.
        doUseSameDictionary(storeField1, storeField2, dictionaryKey);
    }

    /**
     * Dictionarize the given {@code field} if it is not already dictionarized.
     *
     * @param field the original field (that may be already dictionarized)
     * @return the original or dictionarized field
     */
    private FieldT dictionarizeIfNecessary(final FieldT field) {
        // A field that is already dictionarized is returned as is, so an existing dictionary is
        // never replaced.
        if (!field.isDictionarized()) {
            final StoreField storeField = StoreField.from(field);
            dictionarizeField(storeField);
            // The field is resolved again so the caller gets its dictionarized state rather than
            // the stale instance.
            return resolveField(storeField);
        } else {
            return field;
        }
    }

    /**
     * Merges the dictionaries currently associated to the provided fields into one
     * and returns its key.
     *
     * @param field1 the first field
     * @param field2 the second field
     * @return the key of the merged dictionary
     */
    protected abstract IApplicationDictionaryProvider.IDomainDictionaryKey mergeDictionaries(
            FieldT field1,
            FieldT field2
    );

    /**
     * Change the column tracking to use the fields' dedicated dictionaries.
     *
     * @param field1 the first field to use the same dictionary
     * @param field2 the second field to use the same dictionary
     * @param domainDictionaryKey the key of the domain dictionary shared by the first and second fields
     */
    protected abstract void doUseSameDictionary(
            StoreField field1,
            StoreField field2,
            IApplicationDictionaryProvider.IDomainDictionaryKey domainDictionaryKey
    );

    /**
     * Ensures that a table with the provided name exists and returns it.
     *
     * @param tableName the name of the table
     * @return the table
     * @throws IllegalArgumentException if the table does not exists in the schema
     */
    protected IDataTable ensureTableExists(final String tableName) {
        // A missing name gives null from the map, which is turned into an error listing the known
        // tables.
        final IDataTable table = getCurrentSchema().getTables().get(tableName);
        if (table == null) {
            throw new IllegalArgumentException(String.format(
                    "%s was not found in %s", tableName, getCurrentSchema().getTables().keySet()));
        }
        return table;
    }

    /**
     * Ensures that a table with the given {@code tableName} does not exist.
     *
     * @param tableName the name of the potential table
     */
    protected void ensureTableDoesNotExists(final String tableName) {
        if (getCurrentSchema().getTables().containsKey(tableName)) {
            throw new IllegalArgumentException(
                    "There is already a table named " + tableName + " in schema.");
        }
    }

    /**
     * Ensures that a table with the given name exists and returns the field with the given name in this table.
     *
     * @param field the desired field
     * @return The field present in the schema
     * @throws IllegalArgumentException if the table does not exist in the schema
     */
    protected IDataTableField ensureFieldExists(final StoreField field) {
        // Only the table's presence is checked here; a missing field is handled by the table's own
        // getField.
        final IDataTable table = ensureTableExists(field.getStore());
        return table.getField(field.getName());
    }

    /**
     * Ensures that a table with the given name exists and a field with a given name does not already exist in this table.
     *
     * @param field the desired field
     */
    protected void ensureFieldDoesNotExist(final StoreField field) {
        final IDataTable table = ensureTableExists(field.getStore());
        if (table.hasField(field.getName())) {
            throw new IllegalArgumentException("There is already a field named "
                    + field.getName()
                    + " in table "
                    + field.getStore());
        }
    }

    /**
     * Ensures that a join with the given name does not already exist in the schema.
     *
     * @param joinName the name of the join to check
     * @throws ConflictException if the check fails
     */
    protected void checkJoinDoesNotExist(final String joinName) {
        // Join names are compared exactly; duplicates are reported as a conflict rather than an
        // argument error.
        if(getCurrentSchema().getJoins().stream()
                .map(ITableJoin::getName)
                .anyMatch(joinName::equals)){
            throw new ConflictException(
                    "There is already a join named "
                            + joinName);
        }
    }

    /**
     * Ensures that a join with the given {@code joinName} exists.
     *
     * @param joinName the name of the expected join
     * @throws NotFoundException if the join does not exist in the schema
     */
    protected void ensureJoinExists(final String joinName){
        if(getCurrentSchema().getJoins().stream()
                .map(ITableJoin::getName)
                .noneMatch(joinName::equals)){
            throw new NotFoundException(
                    "There is no join named "
                            + joinName);
        }
    }

    /**
     * Ensures that no joins in the schema reference the table with the given {@code tableName}.
     *
     * @param tableName the table whose usage in the schema is checked
     * @throws IllegalStateException if the table is used by a join
     */
    protected void checkTableNotUsedInJoins(final String tableName){
        // A join counts if the table is either its source or its target.
        Collection<ITableJoin> joinsUsingTable = getCurrentSchema().getJoins().stream()
                .filter(join -> isJoinReferencingTable(join, tableName))
                .collect(Collectors.toUnmodifiableList());

        if(!joinsUsingTable.isEmpty()) {
          List<String> joinNames = joinsUsingTable.stream().map(ITableJoin::getName).collect(Collectors.toUnmodifiableList());
          throw new IllegalStateException(
                  "Cannot remove table "
                          + tableName
                          + " because it is used in the following joins "
                          + joinNames
          );
        }
    }

    /**
     * Ensures that no joins in the schema reference the given {@code field}.
     *
     * @param field the field whose usage is checked
     * @throws IllegalArgumentException if the field is referenced by a join
     */
    protected void checkFieldNotUsedInJoins(final StoreField field){
        checkFieldNotUsedInJoins(field, "Cannot remove field {0} because it is used in "
                + "the mapping of the following joins {1}");
    }

    /**
     * Ensures that no joins in the schema reference the given {@code field}.
     *
     * @param field the field whose usage is checked
     * @param errorMessageTemplate the template of the error message when the field is used by
     *     the joins
     * @throws IllegalArgumentException if the field is referenced by a join
     */
    protected void checkFieldNotUsedInJoins(final StoreField field, String errorMessageTemplate){
        // A field counts only if its table is on the join and its name appears on either side of a
        // mapping. A field with the same name on the other table of the join therefore also
        // matches.
        Collection<ITableJoin> joinsUsingField = getCurrentSchema().getJoins().stream()
                .filter(join -> isJoinReferencingTable(join, field.getStore()))
                .filter(join -> isJoinReferencingField(join, field.getName()))
                .collect(Collectors.toUnmodifiableList());

        if(!joinsUsingField.isEmpty()) {
            List<String> joinNames = joinsUsingField.stream().map(ITableJoin::getName).collect(Collectors.toUnmodifiableList());
            // {0} receives the StoreField and {1} the list of join names.
            String message = MessageUtil.formMessage(errorMessageTemplate, field, joinNames);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Applies a {@link UnaryOperator transformation} on the {@link #underlying}.
     *
     * @param transformer the transformation to apply
     */
    protected void applyTransformer(final UnaryOperator<SchemaT> transformer) {
        // Only changes made through this method are blocked after freeze; direct writes to
        // underlying are not.
        if (frozen) {
            throw new IllegalStateException("Updater is frozen and cannot be modified anymore.");
        }
        underlying = transformer.apply(underlying);
    }

    /**
     * @return the {@link IDatabaseSchemaEntityResolver} to use on the {@link #underlying} to resolve fields.
     */
    protected abstract IDatabaseSchemaEntityResolver entityResolver();

    /**
     * Resolves the field denoted by the {@link StoreField} using the underlying entity resolver.
     *
     * @param field the store field
     * @return the corresponding field
     */
    protected FieldT resolveField(final StoreField field) {
        // Unchecked cast: the resolver is expected to return fields of type FieldT for this
        // schema.
        return (FieldT) entityResolver().getField(field);
    }

    /**
     * Resolves the field denoted by the {@link ReachableField} using the underlying entity resolver.
     *
     * @param field the reachable field
     * @return the corresponding field
     */
    protected FieldT resolveField(final ReachableField field) {
        return (FieldT) entityResolver().getField(field);
    }

    /**
     * Test whether join is referencing a given table.
     *
     * @param join the join to test
     * @param store the table to search
     * @return true if join is referencing store
     */
    private static boolean isJoinReferencingTable(ITableJoin join, String store){
        return join.getSourceTableName().equals(store)
                || join.getTargetTableName().equals(store);
    }

    /**
     * Test whether the table's join mapping is referencing a given field of a table.
     *
     * @param join the join to test
     * @param fieldName the field to search
     * @return true if fieldName is referenced
     */
    private static boolean isJoinReferencingField(ITableJoin join, String fieldName){
        return join.getFieldMappings().stream().anyMatch(
                m -> m.getSourceField().equals(fieldName)
                        || m.getTargetField().equals(fieldName));
    }

    @Override
    public IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(final StoreField storeField) {
        // The store field is scoped into this transaction's domain to form the global dictionary
        // key.
        return dictionaryTransaction.toGlobalDictionaryKey(FieldDomainDictionaryKey.of(storeField));
    }

    /**
     * Constructor.
     *
     * @param dictionaryTransaction the transaction managing the domain dictionaries
     */
    public ADatabaseSchemaUpdater(final IDomainDictionaryTransaction dictionaryTransaction) {
        this.dictionaryTransaction = dictionaryTransaction;
    }


}
