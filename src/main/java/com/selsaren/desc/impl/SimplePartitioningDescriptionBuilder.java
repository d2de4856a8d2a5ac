package com.selsaren.desc.impl;

import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.impl.PartitioningDescriptionBuilder;

import java.util.List;
import java.util.stream.IntStream;

public class SimplePartitioningDescriptionBuilder
		extends PartitioningDescriptionBuilderParentConnection<SimplePartitioningDescriptionBuilder> {

	public SimplePartitioningDescriptionBuilder() {
		this(null);
	}

	private SimplePartitioningDescriptionBuilder(PartitioningDescriptionBuilder currentBuilder) {
		// Both callbacks just wrap the builder, so each step returns a new instance sharing the
		// current builder.
		super(SimplePartitioningDescriptionBuilder::new, SimplePartitioningDescriptionBuilder::new, currentBuilder);
	}

	/**
	 * Builds the partitioning description, i.e the columns on which it is partitioned and the partitioning functions being applied.
	 *
	 * @return PartitioningDescription, or null if no partitioning was defined
	 */
	public IPartitioningDescription build() {
		// Returns null when no partitioning step was called.
		if (currentBuilder == null) {
			return null;
		}
		IPartitioningDescription partitioning = currentBuilder.build();
		// Validates against a format made of the partitioning's own fields, so every named field
		// resolves.
		partitioning.validate(new SelfPartitioningFormat(partitioning.getPartitioningFields()));
		return partitioning;
	}

	/**
	 * IStorePartitioningFormat implementation to test the validity of a partitioning description builder without having to refer to a real store.
	 *
	 */
	protected static class SelfPartitioningFormat implements IPartitioningFormat.IStorePartitioningFormat {

		private final List<String> fields;

		public SelfPartitioningFormat(List<String> fields) {
			super();
			this.fields = fields;
		}

		@Override
		public List<String> getAvailableFieldNames() {
			return fields;
		}

		@Override
		public int getRecordFieldIndex(final String fieldName) {
			return fields.indexOf(fieldName);
		}

		@Override
		public int[] getAvailableFields() {
			// Field indexes are 0 to size minus 1 in list order; for three fields this gives 0, 1,
			// 2.
			return IntStream.range(0, fields.size()).toArray();
		}

		@Override
		public String getStoreName() {
			return "<self format>";
		}

		@Override
		public int[] getKeyFields() {
			// Every field is treated as a key field.
			return getAvailableFields();
		}

		@Override
		public int getFieldType(final String fieldName) {
			// Every field is reported as the object type, so type-specific checks see no primitive
			// fields.
			return Types.TYPE_OBJECT;
		}
	}

}
