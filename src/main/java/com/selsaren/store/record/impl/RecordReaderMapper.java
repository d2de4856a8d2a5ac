package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordMapper;
import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;

/**
 * Mapper between a {@link IRecord} and {@link IRecordReader}.
 * <pre>
 * <code>
 * // RecordMapper
 * RecordMapper mapper = new RecordMapper(new int[] {0, 1, -1, 2}, record);
 * System.out.println(mapper); // outputs "[1, 2, _, 234]"
 *
 * // RecordReaderMapper
 * IRecordReader reverseProductToLongNamesMapper = new RecordReaderMapper(productFormat, new int[] {3, -1, 0});
 * reverseProductToLongNamesMapper.setUnderlying(product);
 * System.out.println(product); // outputs "[Kansas, 12]"
 * System.out.println(reverseProductToLongNamesMapper); // outputs "[12, _, Kansas]"
 * </code>
 * </pre>
 */
public class RecordReaderMapper extends ARecordReader implements IRecordMapper {

	/** The record that is exposed. */
	protected IRecordReader underlying;

	/**
	 * Can be null, since RecordMapper passes null, and getFormat then returns null.
	 */
	protected final IRecordFormat format;

	/** For positive value, target is mapped to the underlying, for negative values, target is not exposed. */
	protected int[] mapping;

	/**
	 * Constructor.
	 *
	 * @param format
	 * @param mapping
	 */
	public RecordReaderMapper(final IRecordFormat format, final int[] mapping) {
		this.mapping = mapping;
		this.format = format;
	}

	@Override
	public IRecordMapper setUnderlying(final IRecordReader underlying) { // NOSONAR
		this.underlying = underlying;
		return this;
	}

	@Override
	public void transfer(final Object[] tuple) {
		throw new UnsupportedOperationException("TODO if really needed, currently there is no use case.");
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		throw new UnsupportedOperationException("TODO if really needed, currently there is no use case.");
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	/**
	 * Gets the value of the given field.
	 *
	 * @param fieldIndex the requested field
	 * @return value the value of the field
	 * @throws NullPointerException      if the field is not of an object type and the value is null
	 * @throws ClassCastException        if the value is not of the field content class
	 * @throws IllegalArgumentException  if the field index is incorrect
	 * @throws IllegalStateException     if the data is in an incoherent state
	 * @throws IndexOutOfBoundsException if the field index is incorrect
	 */
	@Override
	public Object read(final int fieldIndex) {
		// Requires setUnderlying to have been called first, otherwise a NullPointerException is
		// thrown.
		return this.underlying.read(this.mapping[fieldIndex]);
	}

	@Override
	public int readInt(final int fieldIndex) {
		return this.underlying.readInt(this.mapping[fieldIndex]);
	}

	@Override
	public long readLong(final int fieldIndex) {
		return this.underlying.readLong(this.mapping[fieldIndex]);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		return this.underlying.readFloat(this.mapping[fieldIndex]);
	}

	@Override
	public double readDouble(final int fieldIndex) {
		return this.underlying.readDouble(this.mapping[fieldIndex]);
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		return this.underlying.readBoolean(this.mapping[fieldIndex]);
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		return this.underlying.readHashCode(this.mapping[fieldIndex]);
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		return this.underlying.isNull(this.mapping[fieldIndex]);
	}

	@Override
	public String toString() {
		if (null == this.underlying) {
			return "[underlying=null]";
		}
		final StringBuilder builder = new StringBuilder();
		builder.append('[');
		for (int i = 0; i < this.mapping.length; i++) {
			if (i > 0) {
				// Hidden fields are never read, so a negative mapping entry does not reach the
				// underlying reader while printing.
				if (this.mapping[i] < 0) {
					builder.append(",_");
				} else {
					builder.append(", ").append(read(i));
				}
			} else {
				if (this.mapping[i] < 0) {
					builder.append("_");
				} else {
					builder.append(read(i));
				}
			}
		}
		builder.append(']');
		return builder.toString();
	}

	@Override
	public IRecord clone() {
		try {
			// The copy shares the same mapping array and clones only the underlying record, and it
			// requires the underlying reader to be an IRecord. Any failure, including a checked
			// one, is rethrown unchanged through rethrow.
			return new RecordMapper(this.mapping, this.underlying.clone());
		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Builds a mapping of the given length where target to[i] reads source from[i]. Unlisted
	 * targets stay -1. For example, length 3, from [5], to [1] gives [-1, 5, -1]. The from array
	 * must be at least as long as to.
	 */
	public static int[] createMapping(final int length, final int[] from, final int[] to) {
		final int[] mapping = new int[length];
		Arrays.fill(mapping, -1);
		for (int i = 0; i < to.length; i++) {
			mapping[to[i]] = from[i];
		}
		return mapping;
	}

	public static class RecordMapper extends RecordReaderMapper implements IRecord {

		public RecordMapper(final int[] mapping, final IRecord record) {
			// The underlying record is fixed at construction, and setUnderlying is refused
			// afterwards.
			super(null, mapping);
			this.underlying = record;
		}

		@Override
		public IRecordMapper setUnderlying(final IRecordReader underlying) {
			throw new IllegalStateException("The underlying record cannot be set.");
		}
	}

	public static class IdentityRecordMapper implements IRecordMapper {

		/** The record that is exposed. */
		protected IRecordReader underlying;

		@Override
		public IRecordMapper setUnderlying(final IRecordReader underlying) { // NOSONAR
			this.underlying = underlying;
			return this;
		}

		@Override
		public boolean isNull(final int position) {
			return this.underlying.isNull(position);
		}

		@Override
		public IRecord clone() {
			try {
				// Returns a clone of the underlying record itself, not a mapper. It requires the
				// underlying reader to be an IRecord.
				return this.underlying.clone();
			} catch (final Throwable e) {
				throw rethrow(e);
			}
		}

		@Override
		public Object read(final int position) {
			return this.underlying.read(position);
		}

		@Override
		public Object read(final String fieldName) {
			return this.underlying.read(fieldName);
		}

		@Override
		public IRecordFormat getFormat() {
			throw new UnsupportedOperationException("TODO if really needed, currently there is no use case.");
		}

		@Override
		public boolean readBoolean(final int position) {
			return this.underlying.readBoolean(position);
		}

		@Override
		public void transfer(final Object[] tuple) {
			this.underlying.transfer(tuple);
		}

		@Override
		public void transfer(final IRecordAcceptor acceptor) {
			this.underlying.transfer(acceptor);
		}

		@Override
		public int readHashCode(final int fieldIndex) {
			return this.underlying.readHashCode(fieldIndex);
		}

		@Override
		public int readInt(final int position) {
			return this.underlying.readInt(position);
		}

		@Override
		public long readLong(final int position) {
			return this.underlying.readLong(position);
		}

		@Override
		public double readDouble(final int position) {
			return this.underlying.readDouble(position);
		}

		@Override
		public float readFloat(final int position) {
			return this.underlying.readFloat(position);
		}

	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
