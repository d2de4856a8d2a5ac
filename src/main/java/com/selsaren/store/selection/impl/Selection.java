package com.selsaren.store.selection.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.store.selection.ISelection;
import com.selsaren.util.impl.QfsToStringBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ISelection}.
 *
 */
public final class Selection implements ISelection {

	/** Identifier used when serializing this object */
	private static final long serialVersionUID = 60000L;

	/** @see ISelection#getBaseStore() */
	protected String baseStore;

	/** @see ISelection#getFields() */
	protected List<AliasedField> fields;

	/**
	 * Constructor.
	 */
	public Selection() {

	}

	/**
	 * Constructor.
	 * 
	 * @param baseStore The name of the table.
	 * @param fields The list of fields to select in the query.
	 * @throws IllegalArgumentException if several fields are selected with the same alias
	 */
	public Selection(String baseStore, List<AliasedField> fields) throws IllegalArgumentException {
		// Validates before assigning, so a rejected list leaves no half-built object; a null list
		// throws NullPointerException here.
		checkFields(fields);
		this.baseStore = baseStore;
		// The list is stored as given, not copied, so later changes by the caller bypass the alias
		// check.
		this.fields = fields;
	}
	
	/**
	 * Constructor.
	 * 
	 * @deprecated since 6.0.0 use {@link #Selection(String, List)}.
	 * @param baseStore The name of the table.
	 * @param fieldExpressions The list of expressions identifying interesting fields in the table.
	 * @throws IllegalArgumentException if several fields are selected with the same alias
	 */
	@Deprecated(forRemoval = true, since = "6.0.0")
	public Selection(String baseStore, String... fieldExpressions) throws IllegalArgumentException {
		this(baseStore, DeprecatedDatabaseApi.convert(Arrays.asList(fieldExpressions)));
	}


	@Override
	public String getBaseStore() {
		return this.baseStore;
	}

	@Override
	public List<AliasedField> getFields() {
		return this.fields;
	}

	/**
	 * Setter for the {@link #baseStore} attribute.
	 *
	 * @param baseStore The new {@link IDatastore} name.
	 */
	public void setBaseStore(String baseStore) {
		this.baseStore = baseStore;
	}

	/**
	 * Setter for the {@link #fields} attribute.
	 *
	 * @param fields The new attribute.
	 */
	public void setFields(List<AliasedField> fields) {
		// Unlike the constructor, this setter skips checkFields, so duplicate aliases can be set
		// here.
		this.fields = fields;
	}
	
	/**
	 * @param fields The fields to check.
	 * @throws IllegalArgumentException if several fields are selected with the same alias.
	 */
	public static void checkFields(final List<AliasedField> fields) throws IllegalArgumentException {
		// Check for potential alias conflicts
		final Map<String, AliasedField> aliases = new HashMap<>(fields.size());
		// A set, so a field repeated three times under one alias is reported once per distinct
		// field.
		final Set<AliasedField> duplicatedFields = new HashSet<>();
		for (AliasedField f : fields) {
			// The first field seen keeps the alias; each later clash adds both the kept field and
			// the newcomer to the report.
			final AliasedField old = aliases.putIfAbsent(f.getAlias(), f);
			if (old != null) {
				duplicatedFields.add(old);
				duplicatedFields.add(f);
			}
		}
		// All conflicts are gathered before throwing, so one message lists every clash rather than
		// only the first.
		if (!duplicatedFields.isEmpty()) {
			throw new IllegalArgumentException("The following fields have the same alias(es): "+ duplicatedFields +". Please use unique aliases.");
		}
	}

	@Override
	public String toString() {
		return new QfsToStringBuilder(this)
				.append("base table", this.baseStore)
				.appendCount("fields", this.fields)
				.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Selection))
			return false;
		Selection other = (Selection) o;
		Object this$baseStore = this.getBaseStore();
		Object other$baseStore = other.getBaseStore();
		// Null-safe comparison: two selections with null base stores are equal.
		if (this$baseStore == null ? other$baseStore != null : !this$baseStore.equals(other$baseStore))
			return false;
		Object this$fields = this.getFields();
		Object other$fields = other.getFields();
		// List equality is order-sensitive, so the same fields in a different order give unequal
		// selections.
		if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Must stay consistent with equals: it hashes the same two properties, with 43 standing in
		// for null.
		final int PRIME = 59;
		int result = 1;
		Object $baseStore = this.getBaseStore();
		result = result * PRIME + ($baseStore == null ? 43 : $baseStore.hashCode());
		Object $fields = this.getFields();
		result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
		return result;
	}
}
