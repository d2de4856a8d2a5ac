package com.selsaren.store;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.chunk.impl.ChunkMarkedVector;
import com.selsaren.store.impl.ChunkFactory;
import com.selsaren.vector.IVector;

/**
 * Set of {@link IChunkFactory chunk factories} creating chunks of various types.
 * <p>
 * A factory is defined by three properties:
 * <ul>
 * <li>Allocation settings: the settings used when allocating the chunks
 * <li>Transience: temporary chunks can be created by setting the {@code isTransient} flag to
 * {@code true}
 * <li>Nullable: defines whether the created chunks are nullable
 * </ul>
 * <p>
 *
 * @see ChunkFactory
 * @see IVector
 */
public class ChunkFactories {

	/**
	 * Creates a factory of double chunks.
	 *
	 * @param isTransient          defines whether the created chunks are temporary
	 * @param allocationSettings   the allocation settings
	 * @param nullable             defines whether the chunks are nullable
	 * @return the chunk factory
	 */
	public static IChunkFactory<Double> doubleChunkFactory(
			boolean isTransient,
			IAllocationSettings allocationSettings,
			boolean nullable) {
		// The nullable flag only picks the creator. The double creators never read the settings
		// they are given, so the settings stored in the factory do not change how these chunks are
		// allocated.
		return new ChunkFactory<>(
				isTransient,
				allocationSettings,
				nullable ? IChunkCreator.DOUBLE_NULLABLE_CHUNK_CREATOR : IChunkCreator.DOUBLE_CHUNK_CREATOR);
	}

	/**
	 * Creates a factory of float chunks.
	 *
	 * @param isTransient          defines whether the created chunks are temporary
	 * @param allocationSettings   the allocation settings
	 * @param nullable             defines whether the chunks are nullable
	 * @return the chunk factory
	 */
	public static IChunkFactory<Float> floatChunkFactory(
			boolean isTransient,
			IAllocationSettings allocationSettings,
			boolean nullable) {
		// Same as the double factory: the flag picks the nullable or plain float creator, and the
		// settings are kept on the factory only.
		return new ChunkFactory<>(
				isTransient,
				allocationSettings,
				nullable ? IChunkCreator.FLOAT_NULLABLE_CHUNK_CREATOR : IChunkCreator.FLOAT_CHUNK_CREATOR);
	}

	/**
	 * Creates a factory of long chunks.
	 *
	 * @param isTransient          defines whether the created chunks are temporary
	 * @param allocationSettings   the allocation settings
	 * @param nullable             defines whether the chunks are nullable
	 * @return the chunk factory
	 */
	public static IChunkFactory<Long> longChunkFactory(
			boolean isTransient,
			IAllocationSettings allocationSettings,
			boolean nullable) {
		// Same as the double factory: the flag picks the nullable or plain long creator, and the
		// settings are kept on the factory only.
		return new ChunkFactory<>(
				isTransient,
				allocationSettings,
				nullable ? IChunkCreator.LONG_NULLABLE_CHUNK_CREATOR : IChunkCreator.LONG_CHUNK_CREATOR);
	}

	/**
	 * Creates a factory of int chunks.
	 *
	 * @param isTransient          defines whether the created chunks are temporary
	 * @param allocationSettings   the allocation settings
	 * @param nullable             defines whether the chunks are nullable
	 * @return the chunk factory
	 */
	public static IChunkFactory<Integer> intChunkFactory(
			boolean isTransient,
			IAllocationSettings allocationSettings,
			boolean nullable) {
		// Same as the double factory: the flag picks the nullable or plain int creator, and the
		// settings are kept on the factory only.
		return new ChunkFactory<>(
				isTransient,
				allocationSettings,
				nullable ? IChunkCreator.INT_NULLABLE_CHUNK_CREATOR : IChunkCreator.INT_CHUNK_CREATOR);
	}

	/**
	 * Creates a factory of object chunks.
	 *
	 * @param isTransient          defines whether the created chunks are temporary
	 * @param allocationSettings   the allocation settings
	 * @return the chunk factory
	 */
	public static IChunkFactory<Object> objectChunkFactory(
			boolean isTransient,
			IAllocationSettings allocationSettings) {
		// Object chunks have no nullable variant, so one creator serves every call.
		return new ChunkFactory<>(isTransient, allocationSettings, IChunkCreator.OBJECT_CHUNK_CREATOR);
	}

	/**
	 * Creates a factory of boolean chunks.
	 *
	 * @param isTransient          defines whether the created chunks are temporary
	 * @param allocationSettings   the allocation settings
	 * @return the chunk factory
	 */
	public static IChunkFactory<Boolean> booleanChunkFactory(
			boolean isTransient,
			IAllocationSettings allocationSettings) {
		// Boolean chunks have no nullable variant, so one creator serves every call.
		return new ChunkFactory<>(isTransient, allocationSettings, IChunkCreator.BOOLEAN_CHUNK_CREATOR);
	}

	/**
	 * Creates a {@link IChunkFactory} able to allocate {@link ChunkMarkedVector} objects.
	 * <p>
	 * Each allocated vector chunk is paired with a boolean chunk of the same size acting as a marker.
	 * <p>
	 *
	 * @param inputDataType      Defines the type of the contained vector. See {@link Types}.
	 * @param isTransient        Defines whether the created chunks are temporary
	 * @param allocationSettings The allocation settings
	 * @return the chunk factory
	 */
	public static IChunkFactory<IVector> chunkMarkedVectorFactory(
			int inputDataType,
			boolean isTransient,
			IAllocationSettings allocationSettings) {
		return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, chunkSize) -> {
			// Unlike the primitive creators, this one passes the settings on to the allocator. The
			// cast requires the allocator to return an IVectorChunk for inputDataType; any other
			// chunk fails here with a ClassCastException.
			final IVectorChunk chunk =
					(IVectorChunk) allocator.allocateChunk(inputDataType, chunkSize, settings);
			// The marker chunk is allocated with the same chunkSize, so every vector slot has
			// exactly one boolean marker.
			return new ChunkMarkedVector(chunk, allocator.allocateChunkBoolean(chunkSize));
		});
	}
}
