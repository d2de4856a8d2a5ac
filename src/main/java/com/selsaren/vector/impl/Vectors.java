package com.selsaren.vector.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.store.Types;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IVector;

/**
 * Static class containing various useful functions on numeric vectors
 *
 * 
 */
public class Vectors {

	/**
	 * Array block size
	 */
	public static int DEFAULT_BLOCK_SIZE;
	static {
		try {
			String defaultChunkSizeProperty = PropertyRegistry.getString(IxdaRoProperty.DEFAULT_BLOCK_SIZE_PROPERTY);
			// A missing or empty property falls back to the chunk size, so blocks and chunks stay
			// the same size by default.
			if (defaultChunkSizeProperty == null || defaultChunkSizeProperty.isEmpty()) {
				DEFAULT_BLOCK_SIZE = Chunks.DEFAULT_CHUNK_SIZE;
			} else {
				// A non-numeric value makes parseInt throw NumberFormatException, which fails
				// class initialisation.
				DEFAULT_BLOCK_SIZE = Integer.parseInt(defaultChunkSizeProperty);
			}
		} catch (Throwable t) {
			// The trace is printed before rethrowing because a failure here reaches callers only
			// as ExceptionInInitializerError.
			t.printStackTrace();
			throw t;
		}
	}

	/**
	 * The maximum filling factor before the chunk needs garbage collection
	 */
	public static final double GARBAGE_COLLECTION_FACTOR;
	static {
		final double factor = PropertyRegistry.getDouble(IxdaRoProperty.GARBAGE_COLLECTION_FACTOR_PROPERTY, 0.50);
		// Accepts values in (0, 1]; 0.5 passes, while 0 or 1.2 stop class loading.
		if (factor <= 0 || factor > 1.0f) {
			throw new IllegalArgumentException(
					"The garbage collection factor should be between 0 (exclusive) and 1 (inclusive).");
		}
		// The stored factor is the rounded value, not the configured one.
		GARBAGE_COLLECTION_FACTOR = Chunks.roundGarbageCollectionFactor(factor);
	}

	/** The maximum number of pooled blocks by allocator */
	public static final int VECTOR_ALLOCATOR_POOL_SIZE;
	static {
		try {
			VECTOR_ALLOCATOR_POOL_SIZE = PropertyRegistry
					.getInteger(IxdaRoProperty.VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY, 5);
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	/** Maximum number of files handled by a swap directory */
	public static final int SWAP_DIRECTORY_MAX_NUM_FILES;
	static {
		try {
			SWAP_DIRECTORY_MAX_NUM_FILES = PropertyRegistry
					.getInteger(IxdaRoProperty.SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY, 10_000);
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	/**
	 * Compute the squared Euclidean norm of a vector.
	 *
	 * @param vector That must have a <b>numeric</b> type
	 * @return The vector squared Euclidean norm
	 */
	public static double squaredEuclideanNorm(IVector vector) {
		// Converted once so every element can be read by index inside the loops.
		final IRandomAccessVector v = vector.toRandomAccessVector();
		final int size = v.size();
		double norm = 0;
		// Each case widens elements to double before squaring, so int and long squares cannot
		// overflow; long values above 2^53 lose precision. Example: [3, 4] gives 25.
		switch (Types.getContentType(v.getComponentType())) {
		case 48: {
			for (int i = 0; i < size; ++i) {
				final double a = v.readInt(i);
				norm += a * a;
			}
			break;
		}
		case 64: {
			for (int i = 0; i < size; ++i) {
				final double a = v.readLong(i);
				norm += a * a;
			}
			break;
		}
		case 80: {
			for (int i = 0; i < size; ++i) {
				final double a = v.readFloat(i);
				norm += a * a;
			}
			break;
		}
		case 96: {
			for (int i = 0; i < size; ++i) {
				final double a = v.readDouble(i);
				norm += a * a;
			}
			break;
		}
		// Boolean, string and object vectors are rejected with the vector in the message.
		default:
			throw new IllegalArgumentException("One can only calculate the norm of number vectors." + vector);
		}
		return norm;
	}

	/**
	 * Get the default type of a component corresponding to the given content type.
	 * 
	 * @param contentType Content type of vectoral component
	 * @return {@link Types} component type correspond to contentType
	 */
	@InternalApi(since = "6.0.7")
	public static int getComponentTypeFromContentType(final int contentType) {
		// Only these content types map to a component type; any other throws with both its name
		// and its number.
		return switch (contentType) {
		case 0 -> Types.TYPE_BOOLEAN;
		case 48 -> Types.TYPE_INT;
		case 64 -> Types.TYPE_LONG;
		case 80 -> Types.TYPE_FLOAT;
		case 96 -> Types.TYPE_DOUBLE;
		case 144 -> Types.TYPE_STRING;
		case 128 -> Types.TYPE_OBJECT;
		default -> throw new IllegalArgumentException(
				"Illegal content type " + Types.toString(contentType) + " (" + contentType + ")");
		};
	}

	/**
	 * Build a {@link VectorsAllocationSettings} with the given content type and {@link #DEFAULT_BLOCK_SIZE}.
	 * @param contentType Content type of the built allocation strategy
	 * @return A {@link VectorsAllocationSettings} with the given content type and {@link #DEFAULT_BLOCK_SIZE}
	 */
	@InternalApi(since = "6.0.7")
	public static IAllocationSettings getDefaultAllocationSettings(int contentType) {
		// Throws IllegalArgumentException for any content type the mapping above does not accept.
		return VectorsAllocationSettings.create(DEFAULT_BLOCK_SIZE, getComponentTypeFromContentType(contentType));
	}
}
