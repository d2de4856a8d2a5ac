/*
 * Presents each column of a wrapped cursor as a plain value, decoding the columns that hold
 * dictionary codes. The constructor picks one reader per column: a pass-through reader for plain
 * columns, or a decoding reader that reads the int code from the wrapped cursor and copies the
 * dictionary's value for it into a buffer cell. Only row moves are forwarded to the wrapped
 * cursor. Every read goes through the reader for its column, so it reflects whatever row the
 * wrapped cursor is on when it is called.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.table.ITableCursor;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.ixdaro.util.cells.impl.MultiTypeCell;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.dic.IDictionary;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Adapt a {@link ITableCursor} providing dictionarized access to its column into an {@link ITableCursor} giving plain access to its columns.
 *
 */
@NotThreadSafe
public final class DictionarizedToPlainTableCursorAdapter implements ITableCursor {

	/**
	 * The cursor to adapt.
	 */
	private final ITableCursor underlyingCursor;
	
	/**
	 * Instances of IReadableCell, one per column to map on the fly from the point of view of the underlying cursor to the point of view of the composer.
	 */
	private final List<IReadableCell> columnReaders;
	
	/**
	 * Buffer to map an integer point to a value.
	 */
	private final MultiTypeCell buffer = MultiTypeCell.empty();

	/**
	 * Creates a {@link DictionarizedToPlainTableCursorAdapter}.
	 *
	 * @param underlyingCursor The cursor to adapt.
	 * @param columnDictionaries The dictionary of each column ({@code null} for a plain column).
	 */
	private DictionarizedToPlainTableCursorAdapter(final ITableCursor underlyingCursor, final List<? extends IDictionary<?>> columnDictionaries) {
		super();
		this.underlyingCursor = underlyingCursor;
		// The index in the dictionaries list is both the reader's list position and the wrapped
		// cursor's column. So the adapter exposes exactly as many columns as there are
		// dictionaries, and a position beyond that makes List.get throw IndexOutOfBoundsException.
		this.columnReaders = StreamUtil.ofIndexes(columnDictionaries)
				.mapToObj(i -> {
					final IDictionary<?> dictionary = columnDictionaries.get(i);
					// A null dictionary marks a plain column, read straight through. Any other
					// entry means the wrapped column stores int codes for that dictionary.
					return dictionary == null ? new PlainReader(i) : new DictionarizedReader(i, dictionary);
				})
				.collect(Collectors.toUnmodifiableList());
	}

	public static DictionarizedToPlainTableCursorAdapter create(final ITableCursor underlyingCursor, final List<? extends IDictionary<?>> columnDictionaries) {
		return new DictionarizedToPlainTableCursorAdapter(underlyingCursor, columnDictionaries);
	}

	@Override
	public void moveToRow(int position) {
		this.underlyingCursor.moveToRow(position);
	}

	@Override
	public boolean isNull(int position) {
		// Each typed read below dispatches the same way, so plain and decoded columns look alike
		// to callers.
		return this.columnReaders.get(position).isNull();
	}

	@Override
	public Object read(int position) {
		return this.columnReaders.get(position).read();
	}

	@Override
	public boolean readBoolean(int position) {
		return this.columnReaders.get(position).readBoolean();
	}

	@Override
	public int readInt(int position) {
		return this.columnReaders.get(position).readInt();
	}

	@Override
	public long readLong(int position) {
		return this.columnReaders.get(position).readLong();
	}

	@Override
	public float readFloat(int position) {
		return this.columnReaders.get(position).readFloat();
	}

	@Override
	public double readDouble(int position) {
		return this.columnReaders.get(position).readDouble();
	}

	private class PlainReader implements IReadableCell {
		
		private final int columnPosition;
		
		@Override
		public boolean isNull() {
			// Uses the same column position on the wrapped cursor, with no translation.
			return DictionarizedToPlainTableCursorAdapter.this.underlyingCursor.isNull(this.columnPosition);
		}

		@Override
		public Object read() {
			return DictionarizedToPlainTableCursorAdapter.this.underlyingCursor.read(this.columnPosition);
		}

		@Override
		public boolean readBoolean() {
			return DictionarizedToPlainTableCursorAdapter.this.underlyingCursor.readBoolean(this.columnPosition);
		}

		@Override
		public int readInt() {
			return DictionarizedToPlainTableCursorAdapter.this.underlyingCursor.readInt(this.columnPosition);
		}

		@Override
		public long readLong() {
			return DictionarizedToPlainTableCursorAdapter.this.underlyingCursor.readLong(this.columnPosition);
		}

		@Override
		public float readFloat() {
			return DictionarizedToPlainTableCursorAdapter.this.underlyingCursor.readFloat(this.columnPosition);
		}

		@Override
		public double readDouble() {
			return DictionarizedToPlainTableCursorAdapter.this.underlyingCursor.readDouble(this.columnPosition);
		}

		@Override
		public void copyInto(IWritableCell destination) {
			throw new UnsupportedOperationException();
		}
		
		public PlainReader(int columnPosition) {
			super();
			this.columnPosition = columnPosition;
		}
		
	}
	
	private class DictionarizedReader implements IReadableCell {
		
		private final int columnPosition;

		private final IDictionary<?> dictionary;
		
		@Override
		public boolean isNull() {
			// For a dictionary that is not nullable, this returns false without touching the
			// wrapped cursor. Otherwise it decodes the current code and asks the decoded value.
			return this.dictionary.isNullable() && readValue().isNull();
		}

		@Override
		public Object read() {
			return readValue().read();
		}

		@Override
		public boolean readBoolean() {
			return readValue().readBoolean();
		}

		@Override
		public int readInt() {
			return readValue().readInt();
		}

		@Override
		public long readLong() {
			return readValue().readLong();
		}

		@Override
		public float readFloat() {
			return readValue().readFloat();
		}

		@Override
		public double readDouble() {
			return readValue().readDouble();
		}

		@Override
		public void copyInto(IWritableCell destination) {
			// Decodes into the shared buffer first, then copies out, so the destination keeps its
			// value after later reads overwrite the buffer.
			readValue().copyInto(destination);
		}
		
		private IReadableCell readValue() {
			// The wrapped column's int is the code. The dictionary writes the value for that code
			// into the buffer, which every decoding column of this adapter shares. The returned
			// cell is therefore valid only until the next decode: reading column 0 and then column
			// 2 leaves column 2's value in the cell returned for column 0.
			this.dictionary.copyInto(DictionarizedToPlainTableCursorAdapter.this.underlyingCursor.readInt(this.columnPosition), DictionarizedToPlainTableCursorAdapter.this.buffer);
			return DictionarizedToPlainTableCursorAdapter.this.buffer;
		}

		public DictionarizedReader(int columnPosition, IDictionary<?> dictionary) {
			super();
			this.columnPosition = columnPosition;
			this.dictionary = dictionary;
		}
		
	}
	
}
