/*
 * Describes a field backed by a single external column, optionally carrying a dictionary flag, a
 * dictionary key and a custom reader creator. Instances come from the constructor or the nested
 * builder. toBuilder copies every stored value back into a builder, and clone relies on that round
 * trip to produce its copy.
 */
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.type.IFieldType;

import lombok.EqualsAndHashCode;

/**
 * Most common implementation of {@link ISingleColumnFieldDescription} which is based on one database
 * column.
 */
@EqualsAndHashCode(callSuper = true)
public final class SingleColumnFieldDescription extends ASqlFieldDescription<IExternalColumn>
		implements ISingleColumnFieldDescription {
	/**
	 * The parameter order differs from the superclass: externalColumn comes before type here, and
	 * the two are swapped when passed to super, so positional callers must follow this order.
	 */
	public SingleColumnFieldDescription(final String tableName, final String name, final IExternalColumn externalColumn, final IFieldType type, final boolean hasDictionary, final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey, final IResponseReaderCreator<?> customReaderCreator) {
		super(tableName, name, type, externalColumn, hasDictionary, dictionaryKey, customReaderCreator);
	}

	@Override
	public IExternalColumn getExternalColumn() {
		return super.getSqlRepresentation();
	}

	@Override
	public SingleColumnFieldDescription clone() {
		// The copy shares the column, type, dictionary key and reader creator with this instance;
		// only the description object itself is new.
		return toBuilder().build();
	}

	@Override
	public <R> R accept(ISqlFieldDescriptionVisitor<R> visitor) {
		// Double dispatch selects the visitor's overload for single-column fields.
		return visitor.visit(this);
	}

	public static SingleColumnFieldDescriptionBuilder builder() {
		return new SingleColumnFieldDescriptionBuilder();
	}

	public SingleColumnFieldDescriptionBuilder toBuilder() {
		// Reads the sqlRepresentation field directly for the column and carries over all seven
		// constructor values, including hasDictionary and the possibly null dictionary key and
		// reader creator.
		return new SingleColumnFieldDescriptionBuilder()
				.tableName(this.tableName)
				.name(this.name)
				.externalColumn(this.sqlRepresentation)
				.type(this.type)
				.hasDictionary(this.hasDictionary)
				.dictionaryKey(this.dictionaryKey)
				.customReaderCreator(this.customReaderCreator);
	}

	/**
	 * A fresh builder has hasDictionary set to false and every reference field null; build passes
	 * these values unchanged and adds no defaults or checks of its own.
	 */
	public static class SingleColumnFieldDescriptionBuilder {
		private String tableName;
		private String name;
		private IExternalColumn externalColumn;
		private IFieldType type;
		private boolean hasDictionary;
		private IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey;
		private IResponseReaderCreator<?> customReaderCreator;

		SingleColumnFieldDescriptionBuilder() {}

		public SingleColumnFieldDescriptionBuilder tableName(final String tableName) {
			this.tableName = tableName;
			return this;
		}

		public SingleColumnFieldDescriptionBuilder name(final String name) {
			this.name = name;
			return this;
		}

		public SingleColumnFieldDescriptionBuilder externalColumn(final IExternalColumn externalColumn) {
			this.externalColumn = externalColumn;
			return this;
		}

		public SingleColumnFieldDescriptionBuilder type(final IFieldType type) {
			this.type = type;
			return this;
		}

		public SingleColumnFieldDescriptionBuilder hasDictionary(final boolean hasDictionary) {
			this.hasDictionary = hasDictionary;
			return this;
		}

		public SingleColumnFieldDescriptionBuilder dictionaryKey(final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey) {
			this.dictionaryKey = dictionaryKey;
			return this;
		}

		public SingleColumnFieldDescriptionBuilder customReaderCreator(final IResponseReaderCreator<?> customReaderCreator) {
			this.customReaderCreator = customReaderCreator;
			return this;
		}

		/**
		 * Arguments follow the constructor's order, with externalColumn before type.
		 */
		public SingleColumnFieldDescription build() {
			return new SingleColumnFieldDescription(tableName, name, externalColumn, type, hasDictionary, dictionaryKey,
					customReaderCreator);
		}

		@Override
		public String toString() {
			return "SingleColumnFieldDescription.SingleColumnFieldDescriptionBuilder(tableName=" + tableName + ", name="
					+ name + ", externalColumn=" + externalColumn + ", type=" + type + ", hasDictionary="
					+ hasDictionary + ", dictionaryKey=" + dictionaryKey + ", customReaderCreator="
					+ customReaderCreator + ")";
		}
	}
}
