package com.ixdaro.database.sql.internal.readers;

/**
 * Interface for readers that read values one row at a time from a cursor of type {@link T}.
 *
 * @param <T> the type of cursor the reader can read from
 */
public interface IResponseByRowReader<T> extends IResponseReader {

	/** Reads the value at the current position of the cursor as a boolean. */
	default boolean readBoolean(T cursor) {
		// Every primitive read fails by default, so an implementation only overrides the types it
		// supports; callers that pick a primitive read for a column type with no override get this
		// exception rather than a silent conversion.
		throw new UnsupportedOperationException(
				"Cannot read 'boolean' value from an instance of " + this.getClass().getSimpleName());
	}

	/** Reads the value at the current position of the cursor as an int. */
	default int readInt(T cursor) {
		// Same rule as for boolean: this holds only if the implementation did not override the int
		// read.
		throw new UnsupportedOperationException(
				"Cannot read 'int' value from an instance of " + this.getClass().getSimpleName());
	}

	/** Reads the value at the current position of the cursor as a long. */
	default long readLong(T cursor) {
		throw new UnsupportedOperationException(
				"Cannot read 'long' value from an instance of " + this.getClass().getSimpleName());
	}

	/** Reads the value at the current position of the cursor as a float. */
	default float readFloat(T cursor) {
		throw new UnsupportedOperationException(
				"Cannot read 'float' value from an instance of " + this.getClass().getSimpleName());
	}

	/** Reads the value at the current position of the cursor as a double. */
	default double readDouble(T cursor) {
		// The message uses the runtime class name, so the error names the concrete reader and not
		// this interface.
		throw new UnsupportedOperationException(
				"Cannot read 'double' value from an instance of " + this.getClass().getSimpleName());
	}

	/** Reads the value at the current position of the cursor as an object. */
	Object read(T cursor);

}
