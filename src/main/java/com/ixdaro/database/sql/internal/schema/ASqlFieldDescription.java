package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.type.IFieldType;

import jakarta.annotation.Nullable;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Abstract field description for a {@link com.ixdaro.database.api.schema.IDataTableField}. A SQL field is part
 * of a table and should describe its location in the
 * database, its type, and other characteristics.
 *
 * @param <T> the SQL representation of the field
 */
@EqualsAndHashCode
public abstract class ASqlFieldDescription<T> implements ISqlFieldDescription {

	/**
	 * Table containing the field inside the database.
	 */
	@Getter
	protected final String tableName;
	/**
	 * Field name in the database.
	 */
	@Getter
	protected final String name;
	/**
	 * Type of the field.
	 */
	@Getter
	protected final IFieldType type;
	/**
	 * The creator of a custom response reader.
	 */
	@Getter
	@Nullable
	protected final IResponseReaderCreator<?> customReaderCreator;
	/**
	 * SQL representation of the field.
	 */
	@Getter
	protected final T sqlRepresentation;
	/**
	 * Indicates if the field has an underlying dictionary.
	 */
	protected final boolean hasDictionary;
	/**
	 * Key of the dictionary to use for this field.
	 */
	@Nullable
	protected IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey;

	/**
	 * Constructor.
	 *
	 * @param tableName the name of the table containing the field inside the database.
	 * @param name the name of the column in the database.
	 * @param type the type of the field.
	 * @param sqlRepresentation the SQL representation of the column
	 * @param hasDictionary whether the field has an underlying dictionary
	 * @param dictionaryKey the dictionary identifier key to use on this field
	 * @param customReaderCreator the reader creator - can be {@code null}
	 */
	protected ASqlFieldDescription(
			String tableName,
			String name,
			IFieldType type,
			T sqlRepresentation,
			boolean hasDictionary,
			IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey,
			@Nullable IResponseReaderCreator<?> customReaderCreator) {
		// All fields are stored as given with no null or consistency checks, so a dictionary key
		// may be set while hasDictionary is false; callers keep the two in step.
		this.tableName = tableName;
		this.name = name;
		this.type = type;
		this.sqlRepresentation = sqlRepresentation;
		this.hasDictionary = hasDictionary;
		this.dictionaryKey = dictionaryKey;
		this.customReaderCreator = customReaderCreator;
	}

	/**
	 * May return null; the key is kept independently of isDictionarized().
	 */
	@Override
	public IApplicationDictionaryProvider.IDomainDictionaryKey getDictionaryKey() {
		return dictionaryKey;
	}

	/**
	 * Reports only the constructor flag, not whether a dictionary key is present.
	 */
	@Override
	public boolean isDictionarized() {
		return hasDictionary;
	}

	/**
	 * Narrowed return type so subclasses clone into the same description family.
	 */
	@Override
	public abstract ASqlFieldDescription<T> clone();

	/**
	 * Final so every subclass prints through the shared schema helper, keeping the output uniform.
	 */
	@Override
	public final String toString() {
		return SchemaHelper.toString(this);
	}
}
