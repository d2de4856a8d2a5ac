package com.ixdaro.chunk.helpers.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.util.function.Option;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IRowMapping.IWritableRowMapping;
import com.selsaren.chunk.impl.ChunkOffsetInteger;
import com.selsaren.chunk.impl.ChunkOffsetLong;
import com.selsaren.chunk.impl.ChunkSingleBoolean;
import com.selsaren.chunk.impl.ChunkSingleDouble;
import com.selsaren.chunk.impl.ChunkSingleFloat;
import com.selsaren.chunk.impl.ChunkSingleInteger;
import com.selsaren.chunk.impl.ChunkSingleLong;
import com.selsaren.chunk.impl.ChunkSingleObject;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.ColumnIntegerRowMapping;
import com.selsaren.chunk.impl.FrequencyCompressionType;
import com.selsaren.chunk.impl.HashMapRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.chunk.impl.WrapperChunkInteger;
import com.selsaren.store.IChunkFactory;

import gnu.trove.iterator.TDoubleIntIterator;
import gnu.trove.iterator.TFloatIntIterator;
import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.iterator.TLongIntIterator;
import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.TDoubleIntMap;
import gnu.trove.map.TFloatIntMap;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TLongIntMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TDoubleIntHashMap;
import gnu.trove.map.hash.TFloatIntHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Utility class containing all the logic to perform chunk compression.
 * <p>
 * Each {@code compressChunk<Type>} method scans the chunk and selects the compression to apply:
 * single value, frequent value, order reduction, null value or sparse compression.
 * More information can be found in {@link IChunk#compress(IRowMapping, int[], int, IChunkFactory)}.
 */
@SuppressWarnings("JdkObsolete")
public class ChunkCompressionUtil {

  /**
   * Not instantiable.
   */
  private ChunkCompressionUtil() {
  }

  /**
   * Compress a boolean chunk.
   *
   * @param chunk           The chunk to compress.
   * @param mapping         The {@link IRowMapping} between the input and output chunk.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param newChunkSize    The size of the new chunk.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  public static IChunk<Boolean> compressChunkBoolean(final IChunkBoolean chunk,
                                                     final IRowMapping mapping,
                                                     final int[] arrayMapping,
                                                     final int newChunkSize,
                                                     final IChunkFactory<Boolean> defaultAllocate) {
    final ChunkInfoBoolean infos = scanChunkInfoBoolean(chunk, arrayMapping, mapping);

    if (canDoSingleValueCompression(infos)) {
      // Only all-equal rows reach here; a chunk with no rows also gives a true flag with a false
      // value.
      return new ChunkSingleBoolean(newChunkSize, infos.singleValue);
    }

    // Nothing else to try here, fall back to the sparse compression.
    return chunk.sparseChunkCompression(
            mapping,
            arrayMapping,
            newChunkSize,
            chunk.getChunkCreatorForSparse(defaultAllocate));
  }

  /**
   * Information about a boolean chunk.
   */
  @Data
  @EqualsAndHashCode
  private static class ChunkInfoBoolean {
    
    final boolean isSingleValue;
    final boolean singleValue;

    public ChunkInfoBoolean(final boolean isSingleValue, final boolean singleValue) {
      this.isSingleValue = isSingleValue;
      this.singleValue = singleValue;
    }

    public boolean isSingleValue() {
      return this.isSingleValue;
    }
  }

  /**
   * Scans a boolean chunk and computes information about it.
   *
   * @param chunk        The chunk to analyze.
   * @param arrayMapping The array mapping between the rows of the input and output chunk.
   * @param rowMapping   The row mapping between the input and output chunk.
   * @return The generated information.
   */
  private static ChunkInfoBoolean scanChunkInfoBoolean(final IChunk<Boolean> chunk,
                                                       final int[] arrayMapping,
                                                       final IRowMapping rowMapping) {
    Boolean value = null;
    // Only source rows in even slots are read; the scan stops at the first differing value.
    for (int index = 0; index < arrayMapping.length; index += 2) {
      final int row = arrayMapping[index];
      if (value == null) {
        value = chunk.readBoolean(row);
      } else if (value.booleanValue() != chunk.readBoolean(row)) {
        return new ChunkInfoBoolean(false, value);
      }
    }
    // value stays null when arrayMapping is empty, which gives a single false value.
    return new ChunkInfoBoolean(true, value != null && value.booleanValue());
  }

  /**
   * Checks if we can perform a single value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single value compression can be performed.
   */
  private static boolean canDoSingleValueCompression(final ChunkInfoBoolean infos) {
    return infos.isSingleValue;
  }

  /**
   * Compress an int chunk.
   *
   * @param chunk           The chunk to compress.
   * @param mapping         The {@link IRowMapping} between the input and output chunk.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param newChunkSize    The size of the new chunk.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  public static IChunk<Integer> compressChunkInteger(final IChunkInteger chunk,
                                                       final IRowMapping mapping,
                                                       final int[] arrayMapping,
                                                       final int newChunkSize,
                                                       final IChunkFactory<Integer> defaultAllocate) {
    final ChunkInfoInteger infos = scanChunkInfoInteger(chunk, arrayMapping, mapping);

    // Checked before single-value, since an all-null chunk leaves min and max at their sentinels.
    if (canDoSingleNullValueCompression(infos)) {
      return new ChunkSingleObject<>(newChunkSize, null);
    }

    // Only reached with at least one non-null value, so max holds a real value.
    if (canDoSingleValueCompression(infos)) {
      // All the values are the same.
      return new ChunkSingleInteger(newChunkSize, infos.max);
    }

    int bitUsed; // number of bits that will be needed to store the values
    // With nulls the values need a full-width slot, and a delta that overflows cannot be packed,
    // so both fall back to 32 bits.
    if (infos.nullCount == 0 && canComputeDelta(infos.max, infos.min)) {
      final int delta = infos.max - infos.min;
      // Bits needed for values shifted by min, e.g. min 100, max 355 gives delta 255, which needs
      // 8 bits.
      bitUsed = Integer.SIZE - Integer.numberOfLeadingZeros(delta);
    } else {
      bitUsed = Integer.SIZE; // delta doesn't fit in 32bits, or we have nulls.
    }
    // Holds because single-value chunks returned earlier, so with no nulls the delta is at least
    // 1.
    assert bitUsed > 0;

    // The order never rises above the chunk's current one, so a wider chunk is never produced.
    final int newChunkOrder = Math.min(IChunkInteger.computeOrder(bitUsed), chunk.getOrder());

    // Frequent value is tried before order reduction because it can drop most rows outright; the
    // order passed in is the reduced one so the gain is measured against the smaller target.
    final Option<Integer> frequentValue = canDoFrequentIntegerValueCompression(infos, chunk, newChunkSize, newChunkOrder);
    if (frequentValue.isOk()) {
      return doFrequentValueIntegerCompression(chunk, newChunkSize, infos, frequentValue.get(), defaultAllocate);
    }

    // Order reduction asserts no nulls; this is guaranteed here because nulls force bitUsed to 32,
    // which cannot be below the order.
    if (canDoOrderReductionIntegerCompression(newChunkOrder, chunk)) {
      return doOrderReductionIntegerCompression(chunk, newChunkSize, bitUsed, infos, defaultAllocate);
    }

    if (canDoNullValueCompression(infos, chunk)) {
      final IChunk<Integer> notNullIntChunk = ((IChunkNullable) chunk)
              .compressAsNotNullable(mapping, arrayMapping, newChunkSize, defaultAllocate);
      // compressAsNotNullable may hand back the same chunk when it cannot compress; in that case
      // sparse compression is still tried.
      if (notNullIntChunk != chunk) {
        return notNullIntChunk;
      }
    }

    return chunk.sparseChunkCompression(
            mapping,
            arrayMapping,
            newChunkSize,
            chunk.getChunkCreatorForSparse(defaultAllocate));
  }

  /**
   * Information about an int chunk.
   */
  @Data
  @EqualsAndHashCode
  private static class ChunkInfoInteger {
    int max;
    int min;
    int nullCount;
    final TIntIntMap counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;

    public ChunkInfoInteger(final TIntIntMap counts, final int[] arrayMapping, final IRowMapping rowMapping) {
      this.counts = counts;
      this.arrayMapping = arrayMapping;
      this.rowMapping = rowMapping;
    }
  }

  /**
   * Scans and int chunk and computes information about it.
   *
   * @param chunk        The chunk to analyze.
   * @param arrayMapping The array mapping between the rows of the input and output chunk.
   * @param rowMapping   The row mapping between the input and output chunk.
   * @return The generated information.
   */
  private static ChunkInfoInteger scanChunkInfoInteger(final IChunk<Integer> chunk,
                                                       final int[] arrayMapping,
                                                       final IRowMapping rowMapping) {
    final ChunkInfoInteger info = new ChunkInfoInteger(new TIntIntHashMap(), arrayMapping, rowMapping);
    info.max = Integer.MIN_VALUE;
    info.min = Integer.MAX_VALUE;
    info.nullCount = 0;

    for (int index = 0; index < arrayMapping.length; index += 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount++;
      } else {
        final int value = chunk.readInt(row);
        info.counts.adjustOrPutValue(value, 1, 1);
        info.max = Math.max(info.max, value);
        info.min = Math.min(info.min, value);
      }
    }

    return info;
  }

  /**
   * Checks if we can perform a single null compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single null value compression can be performed.
   */
  private static boolean canDoSingleNullValueCompression(final ChunkInfoInteger infos) {
    // arrayMapping holds pairs of (source row, target row), so its length is twice the row count;
    // equality means every mapped row is null, including the case of no rows at all.
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  /**
   * Checks if we can perform a single int value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single value compression can be performed.
   */
  private static boolean canDoSingleValueCompression(final ChunkInfoInteger infos) {
    return infos.nullCount == 0
            && infos.min == infos.max;
  }

  /**
   * Checks if we can perform a frequent value compression on the chunk.
   *
   * @param infos         The information about the chunk to compress.
   * @param chunk         The original chunk
   * @param newChunkSize  The size of the new chunk
   * @param newChunkOrder The order of the newly allocated chunk
   * @return Some frequent value if a frequent value compression is preferable, an empty option otherwise.
   */
  private static Option<Integer> canDoFrequentIntegerValueCompression(final ChunkInfoInteger infos,
                                                                      final IChunk<?> chunk,
                                                                      final int newChunkSize,
                                                                      final int newChunkOrder
  ) {
    // Frequent value compression builds its own mapping and cannot be combined with a non-identity
    // row mapping, so it is skipped for sparse input.
    if (infos.rowMapping != IdentityRowMapping.INSTANCE) {
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.INTEGER)) {
      // Guard against chunks where values are too varied for one value to dominate the rows.
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }

      // A null result means nulls are at least as frequent as any value, or there are no non-null
      // values.
      final Integer value = findMostFrequentValue(infos.counts, infos.nullCount);
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value);
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount)
              && willReduceMemoryFootPrintWithFrequencyCompression(
              newChunkOrder, infos.arrayMapping.length / 2 - frequentValueCount, chunk.capacity())) {
        return Option.ok(value);
      }
    }

    return Option.empty();
  }

  /**
   * Checks if we can perform a order reduction compression on the chunk.
   *
   * @param newChunkOrder The new order for the new compressed chunk
   * @param chunk         The chunk to compress
   * @return true if a order reduction compression can be done.
   */
  private static boolean canDoOrderReductionIntegerCompression(int newChunkOrder,
                                                               IChunkInteger chunk) {
    // Reduction pays off only if the packed order is strictly smaller than the current one.
    return newChunkOrder < chunk.getOrder();
  }

  /**
   * Checks if we can perform a null value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a null compression can be done.
   */
  private static boolean canDoNullValueCompression(final ChunkInfoInteger infos,
                                                   final IChunk<?> chunk) {
    return infos.nullCount == 0 && chunk instanceof IChunkNullable;
  }

  /**
   * Do the frequent value compression on the chunk given the chunk informations.
   *
   * @param chunk         The chunk to compress.
   * @param newChunkSize  The new size of the chunk.
   * @param infos         The information about the chunk to compress.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  private static IChunk<Integer> doFrequentValueIntegerCompression(final IChunk<Integer> chunk,
                                                                   final int newChunkSize,
                                                                   final ChunkInfoInteger infos,
                                                                   final Integer frequentValue,
                                                                   final IChunkFactory<Integer> defaultAllocate) {
    if (frequentValue == null) {
      return createFrequentNullChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              infos.nullCount,
              defaultAllocate);
    } else {
      return createFrequentValueChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              frequentValue.intValue(),
              infos.counts.get(frequentValue.intValue()),
              infos.nullCount,
              defaultAllocate);
    }
  }

  /**
   * Do the order reduction compression on the chunk given the chunk informations.
   *
   * @param chunk         The chunk to compress.
   * @param newChunkSize  The new size of the chunk.
   * @param bitUsed       Number of bits needed to store the value
   * @param infos         The information about the chunk to compress.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  private static IChunk<Integer> doOrderReductionIntegerCompression(final IChunkInteger chunk,
                                                                    final int newChunkSize,
                                                                    final int bitUsed,
                                                                    final ChunkInfoInteger infos,
                                                                    final IChunkFactory<Integer> defaultAllocate) {
    assert infos.nullCount == 0;

    final IChunkPrimitiveInteger compressed = defaultAllocate.getChunkAllocator()
            .allocateChunkPositiveInteger(newChunkSize, bitUsed)
            .getInternalChunk();

    // Compress
    for (int i = 0; i < infos.arrayMapping.length; i += 2) {
      // Values are stored as offsets from min so they are all non-negative and fit in bitUsed
      // bits; the target row comes from the odd slot of each pair.
      compressed.writeInt(
              infos.arrayMapping[i + 1],
              chunk.readInt(infos.arrayMapping[i]) - infos.min);
    }

    // Offset and sparse if required.
    final IChunk<Integer> compressedChunk;
    // A zero min needs no offset wrapper, saving one indirection on every read.
    if (infos.min == 0) {
      compressedChunk = compressed;
    } else {
      compressedChunk = new ChunkOffsetInteger(compressed, infos.min);
    }

    // A non-identity row mapping is kept by wrapping the packed chunk as sparse.
    if (infos.rowMapping == IdentityRowMapping.INSTANCE) {
      return compressedChunk;
    } else {
      return new SparseChunk<>(compressedChunk, infos.rowMapping);
    }
  }

  /**
   * Finds the most frequent value in the given counter.
   *
   * @param counts    The values associates with their occurrence counts.
   * @param nullCount The occurrence count of the null value.
   * @return The most frequent value, or null if {@code counts} is empty or {@code nullCount} is bigger.
   */
  private static Integer findMostFrequentValue(final TIntIntMap counts, final int nullCount) {
    Integer mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TIntIntIterator iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final int value = iterator.key();
      // Strict comparison keeps null on a tie with nullCount, and keeps the first value met on a
      // tie between values, which depends on the map's iteration order.
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }
    return mostUsedValue;
  }

  /**
   * Creates a new chunk where the most frequent value is implicit.
   *
   * @param chunk           The base chunk that contains all the rows, including the frequent value.
   * @param newChunkSize    New chunk size.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param rowMapping      A new row mapping to apply.
   * @param implicitValue   The most frequent value.
   * @param implicitValueCount The count of occurrence of the frequent value.
   * @param nullCount       the count of null value
   * @param factory         The factory to allocate a new underlying chunk, if used.
   * @return A new chunk with the frequent value abstracted.
   */
  private static IChunk<Integer> createFrequentValueChunk(final IChunk<Integer> chunk,
                                                          final int newChunkSize,
                                                          final int [] arrayMapping,
                                                          final IRowMapping rowMapping,
                                                          final int implicitValue,
                                                          final int implicitValueCount,
                                                          final int nullCount,
                                                          final IChunkFactory<Integer> factory) {
    // Number of rows that stay explicit; the frequent value is implied for every other row.
    final int underlyingSize = arrayMapping.length/2 - implicitValueCount;
    final IWritableRowMapping newMapping = createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[underlyingSize * 2];

    // This check comes after allocation but before any row is written, so no partial mapping is
    // ever filled.
    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
              + "alongside sparse compression");
    }

    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length/2; i++) {
      final int index = arrayMapping[2 * i];
      // With an identity mapping each source row maps to itself; the transfer relies on that.
      assert arrayMapping[2 * i + 1] == index : i;
      // Nulls are kept explicit even when another value is implicit, so the wrapper can tell them
      // from the frequent value.
      if (chunk.isNull(index) || chunk.readInt(index) != implicitValue) {
        newMapping.map(index, mappedRow);
        // Each kept row is packed to the next free slot of the underlying chunk, in scan order.
        transferMapping[mappedRow * 2] = index;
        transferMapping[mappedRow * 2 + 1] = mappedRow;
        mappedRow++;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<Integer> underlyingChunk = factory.createChunk(underlyingSize);
    // Copies only the explicit rows into the smaller chunk; the full mapping is rewritten
    // afterwards.
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);

    // This mapping is only used to transfer the data, use identity now.
    for (int index = 0; index < underlyingSize; index++) {
      // After the transfer the underlying chunk is dense, so the pairs become (slot, slot) to
      // compress it in place.
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }

    // The smaller chunk is compressed again so its values may also get single value, order
    // reduction or sparse storage.
    final IChunk<Integer> compressedUnderlyingChunk = underlyingChunk.compress(
            IdentityRowMapping.INSTANCE,
            transferMapping,
            underlyingSize,
            factory);

    // Apply the compression and return what we just created.
    return chunk.createFrequentValueChunk(
            newChunkSize,
            implicitValue,
            compressedUnderlyingChunk,
            newMapping,
            nullCount > 0);
  }

  /**
   * Compress a long chunk.
   *
   * @param chunk           The chunk to compress.
   * @param mapping         The {@link IRowMapping} between the input and output chunk.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param newChunkSize    The size of the new chunk.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  public static IChunk<Long> compressChunkLong(final IChunkLong chunk,
                                               final IRowMapping mapping,
                                               final int[] arrayMapping,
                                               final int newChunkSize,
                                               final IChunkFactory<Long> defaultAllocate) {
    final ChunkInfoLong infos = scanChunkInfoLong(chunk, arrayMapping, mapping);

    if (canDoSingleNullValueCompression(infos)) {
      // All values are null
      return new ChunkSingleObject<>(newChunkSize, null);
    }

    if (canDoSingleValueCompression(infos)) {
      // All the values are the same.
      return new ChunkSingleLong(newChunkSize, infos.max);
    }

    int bitUsed;
    if (infos.nullCount == 0 && canComputeDelta(infos.max, infos.min)) {
      // Delta is computed only after canComputeDelta, so it cannot wrap.
      final long delta = infos.max - infos.min;
      bitUsed = Long.SIZE - Long.numberOfLeadingZeros(delta);
    } else {
      bitUsed = Long.SIZE;
    }
    assert bitUsed > 0;

    // For longs the order is simply the bit count, not a rounded chunk order.
    final int newChunkOrder = bitUsed;

    final Option<Long> frequentValue = canDoFrequentLongValueCompression(infos, chunk, newChunkSize, newChunkOrder);
    if (frequentValue.isOk()) {
      return doFrequentValueLongCompression(chunk, newChunkSize, infos, frequentValue.get(), defaultAllocate);
    }

    if (canDoOrderReductionLongCompression(newChunkOrder, chunk)) {
      return doOrderReductionLongCompression(chunk, newChunkSize, bitUsed, infos, defaultAllocate);
    }

    // Only reached when bitUsed is 32 or more, so nulls or a wide range prevented order reduction.
    if (canDoNullValueCompression(infos, chunk)) {
      final IChunk<Long> notNullChunk = ((IChunkNullable) chunk)
              .compressAsNotNullable(mapping, arrayMapping, newChunkSize, defaultAllocate);
      if (notNullChunk != chunk) {
        return notNullChunk;
      }
    }

    return chunk.sparseChunkCompression(
            mapping,
            arrayMapping,
            newChunkSize,
            chunk.getChunkCreatorForSparse(defaultAllocate));
  }

  /**
   * Information about a long chunk.
   */
  @Data
  @EqualsAndHashCode
  private static class ChunkInfoLong {
    
    long max;
    long min;
    int nullCount;
    final TLongIntMap counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;

    public ChunkInfoLong(final TLongIntMap counts, final int[] arrayMapping, final IRowMapping rowMapping) {
      this.counts = counts;
      this.arrayMapping = arrayMapping;
      this.rowMapping = rowMapping;
    }
  }

  /**
   * Scans a long chunk and computes information about it.
   *
   * @param chunk        The chunk to analyze.
   * @param arrayMapping The array mapping between the rows of the input and output chunk.
   * @param rowMapping   The row mapping between the input and output chunk.
   * @return The generated information.
   */
  private static ChunkInfoLong scanChunkInfoLong(final IChunk<Long> chunk,
                                                 final int[] arrayMapping,
                                                 final IRowMapping rowMapping) {
    final ChunkInfoLong info = new ChunkInfoLong(new TLongIntHashMap(), arrayMapping, rowMapping);
    info.max = Long.MIN_VALUE;
    info.min = Long.MAX_VALUE;
    info.nullCount = 0;

    for (int index = 0; index < arrayMapping.length; index += 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount++;
      } else {
        final long value = chunk.readLong(row);
        info.counts.adjustOrPutValue(value, 1, 1);
        info.max = Math.max(info.max, value);
        info.min = Math.min(info.min, value);
      }
    }

    return info;
  }

  /**
   * Checks if we can perform a single null compression on the chunk, meaning that the chunk only contains nulls
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single null value compression can be performed.
   */
  private static boolean canDoSingleNullValueCompression(final ChunkInfoLong infos) {
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  /**
   * Checks if we can perform a single long value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single value compression can be performed.
   */
  private static boolean canDoSingleValueCompression(final ChunkInfoLong infos) {
    return infos.nullCount == 0
            && infos.min == infos.max;
  }

  /**
   * Checks if we can perform a frequent value compression on the chunk.
   *
   * @param infos         The information about the chunk to compress.
   * @param chunk         The original chunk
   * @param newChunkSize  The size of the new chunk
   * @param newChunkOrder The order of the newly allocated chunk
   * @return Some frequent value if a frequent value compression is preferable, an empty option otherwise.
   */
  private static Option<Long> canDoFrequentLongValueCompression(final ChunkInfoLong infos,
                                                                final IChunk<?> chunk,
                                                                final int newChunkSize,
                                                                final int newChunkOrder
  ) {
    if (infos.rowMapping != IdentityRowMapping.INSTANCE) {
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.LONG)) {
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }

      final Long value = findMostFrequentValue(infos.counts, infos.nullCount);
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value);
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount)
              && willReduceMemoryFootPrintWithFrequencyCompression(
              newChunkOrder, infos.arrayMapping.length / 2 - frequentValueCount, chunk.capacity())) {
        return Option.ok(value);
      }
    }

    return Option.empty();
  }

  /**
   * Checks if we can perform a order reduction compression on the chunk.
   *
   * @param newChunkOrder The new order for the new compressed chunk
   * @param chunk         The chunk to compress
   * @return true if a order reduction compression can be done.
   */
  private static boolean canDoOrderReductionLongCompression(final int newChunkOrder,
                                                            final IChunkLong chunk) {
    // Packing goes into a positive int chunk, so the delta must fit below 32 bits.
    return newChunkOrder < Integer.SIZE;
  }

  /**
   * Checks if we can perform a null value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a null compression can be done.
   */
  private static boolean canDoNullValueCompression(final ChunkInfoLong infos,
                                                   final IChunk<?> chunk) {
    return infos.nullCount == 0 && chunk instanceof IChunkNullable;
  }

  /**
   * Do the frequent value compression on the chunk given the chunk informations.
   *
   * @param chunk         The chunk to compress.
   * @param newChunkSize  The new size of the chunk.
   * @param infos         The information about the chunk to compress.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  private static IChunk<Long> doFrequentValueLongCompression(final IChunk<Long> chunk,
                                                             final int newChunkSize,
                                                             final ChunkInfoLong infos,
                                                             final Long frequentValue,
                                                             final IChunkFactory<Long> defaultAllocate) {
    if (frequentValue == null) {
      return createFrequentNullChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              infos.nullCount,
              defaultAllocate);
    } else {
      return createFrequentValueChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              frequentValue.longValue(),
              infos.counts.get(frequentValue.longValue()),
              infos.nullCount,
              defaultAllocate);
    }
  }

  /**
   * Do the order reduction compression on the chunk given the chunk informations.
   *
   * @param chunk         The chunk to compress.
   * @param newChunkSize  The new size of the chunk.
   * @param bitUsed       Number of bits needed to store the value
   * @param infos         The information about the chunk to compress.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  private static IChunk<Long> doOrderReductionLongCompression(final IChunkLong chunk,
                                                              final int newChunkSize,
                                                              final int bitUsed,
                                                              final ChunkInfoLong infos,
                                                              final IChunkFactory<Long> defaultAllocate) {
    assert infos.nullCount == 0;

    final IChunkPrimitiveInteger compressed = defaultAllocate.getChunkAllocator()
            .allocateChunkPositiveInteger(newChunkSize, bitUsed)
            .getInternalChunk();

    // Compress
    for (int i = 0; i < infos.arrayMapping.length; i += 2) {
      compressed.writeInt(
              infos.arrayMapping[i + 1],
              (int)(chunk.readLong(infos.arrayMapping[i]) - infos.min));
    }

    // Offset and sparse if required.
    final IChunk<Long> compressedChunk;
    if (infos.min == 0L) {
      // Wraps the int storage so it is read as a long chunk.
      compressedChunk = new WrapperChunkInteger(compressed);
    } else {
      // Adds min back on read, restoring the original long values.
      compressedChunk = new ChunkOffsetLong(compressed, infos.min);
    }

    if (infos.rowMapping == IdentityRowMapping.INSTANCE) {
      return compressedChunk;
    } else {
      return new SparseChunk<>(compressedChunk, infos.rowMapping);
    }
  }

  /**
   * Finds the most frequent value in the given counter.
   *
   * @param counts    The values associates with their occurrence counts.
   * @param nullCount The occurrence count of the null value.
   * @return The most frequent value, or null if {@code counts} is empty or {@code nullCount} is bigger.
   */
  private static Long findMostFrequentValue(final TLongIntMap counts, final int nullCount) {
    Long mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TLongIntIterator iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final long value = iterator.key();
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }
    return mostUsedValue;
  }

  /**
   * Creates a new chunk where the most frequent value is implicit.
   *
   * @param chunk           The base chunk that contains all the rows, including the frequent value.
   * @param newChunkSize    New chunk size.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param rowMapping      A new row mapping to apply.
   * @param implicitValue   The most frequent value.
   * @param implicitValueCount The count of occurrence of the frequent value.
   * @param nullCount       the count of null value
   * @param factory         The factory to allocate a new underlying chunk, if used.
   * @return A new chunk with the frequent value abstracted.
   */
  private static IChunk<Long> createFrequentValueChunk(final IChunk<Long> chunk,
                                                       final int newChunkSize,
                                                       final int [] arrayMapping,
                                                       final IRowMapping rowMapping,
                                                       final long implicitValue,
                                                       final int implicitValueCount,
                                                       final int nullCount,
                                                       final IChunkFactory<Long> factory) {
    final int underlyingSize = arrayMapping.length/2 - implicitValueCount;
    final IWritableRowMapping newMapping = createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[underlyingSize * 2];

    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
              + "alongside sparse compression");
    }

    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length/2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index : i;
      if (chunk.isNull(index) || chunk.readLong(index) != implicitValue) {
        newMapping.map(index, mappedRow);
        transferMapping[mappedRow * 2] = index;
        transferMapping[mappedRow * 2 + 1] = mappedRow;
        mappedRow++;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<Long> underlyingChunk = factory.createChunk(underlyingSize);
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);

    // This mapping is only used to transfer the data, use identity now.
    for (int index = 0; index < underlyingSize; index++) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }

    final IChunk<Long> compressedUnderlyingChunk = underlyingChunk.compress(
            IdentityRowMapping.INSTANCE,
            transferMapping,
            underlyingSize,
            factory);

    // Apply the compression and return what we just created.
    return chunk.createFrequentValueChunk(
            newChunkSize,
            implicitValue,
            compressedUnderlyingChunk,
            newMapping,
            nullCount > 0);
  }

  /**
   * Compress a float chunk.
   *
   * @param chunk           The chunk to compress.
   * @param mapping         The {@link IRowMapping} between the input and output chunk.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param newChunkSize    The size of the new chunk.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  public static IChunk<Float> compressChunkFloat(final IChunkFloat chunk,
                                                 final IRowMapping mapping,
                                                 final int[] arrayMapping,
                                                 final int newChunkSize,
                                                 final IChunkFactory<Float> defaultAllocate) {
    final ChunkInfoFloat infos = scanChunkInfoFloat(chunk, arrayMapping, mapping);

    if (canDoSingleNullValueCompression(infos)) {
      // All values are null
      return new ChunkSingleObject<>(newChunkSize, null);
    }

    // Float and double have no min/max, so single value is detected by one distinct key and no
    // nulls.
    if (canDoSingleValueCompression(infos)) {
      // All the values are the same.
      final TFloatIntIterator it = infos.counts.iterator();
      // Reads the only key of the map; safe because size is exactly one.
      it.advance();
      final float singleValue = it.key();
      return new ChunkSingleFloat(newChunkSize, singleValue);
    }

    // Floats keep their full width; no order reduction is done for them.
    final int newChunkOrder = Float.SIZE;

    final Option<Float> frequentValue = canDoFrequentFloatValueCompression(infos, chunk, newChunkSize, newChunkOrder);
    if (frequentValue.isOk()) {
      return doFrequentValueFloatCompression(chunk, newChunkSize, infos, frequentValue.get(), defaultAllocate);
    }

    if (canDoNullValueCompression(infos, chunk)) {
      final IChunk<Float> notNullChunk = ((IChunkNullable) chunk)
              .compressAsNotNullable(mapping, arrayMapping, newChunkSize, defaultAllocate);
      if (notNullChunk != chunk) {
        return notNullChunk;
      }
    }

    return chunk.sparseChunkCompression(
            mapping,
            arrayMapping,
            newChunkSize,
            chunk.getChunkCreatorForSparse(defaultAllocate));
  }

  /**
   * Information about a float chunk.
   */
  @Data
  @EqualsAndHashCode
  private static class ChunkInfoFloat {
    int nullCount;
    final TFloatIntMap counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;

    public ChunkInfoFloat(final TFloatIntMap counts, final int[] arrayMapping, final IRowMapping rowMapping) {
      this.counts = counts;
      this.arrayMapping = arrayMapping;
      this.rowMapping = rowMapping;
    }
  }

  /**
   * Scans a float chunk and computes information about it.
   *
   * @param chunk        The chunk to analyze.
   * @param arrayMapping The array mapping between the rows of the input and output chunk.
   * @param rowMapping   The row mapping between the input and output chunk.
   * @return The generated information.
   */
  private static ChunkInfoFloat scanChunkInfoFloat(final IChunk<Float> chunk,
                                                   final int[] arrayMapping,
                                                   final IRowMapping rowMapping) {
    final ChunkInfoFloat info = new ChunkInfoFloat(new TFloatIntHashMap(), arrayMapping, rowMapping);
    info.nullCount = 0;

    for (int index = 0; index < arrayMapping.length; index += 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount++;
      } else {
        final float value = chunk.readFloat(row);
        // The map compares keys by their bit pattern, so NaN values are counted together and 0.0
        // and -0.0 stay apart.
        info.counts.adjustOrPutValue(value, 1, 1);
      }
    }

    return info;
  }

  /**
   * Checks if we can perform a single null compression on the chunk, meaning that the chunk only contains nulls
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single null value compression can be performed.
   */
  private static boolean canDoSingleNullValueCompression(final ChunkInfoFloat infos) {
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  /**
   * Checks if we can perform a single float value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single value compression can be performed.
   */
  private static boolean canDoSingleValueCompression(final ChunkInfoFloat infos) {
    return infos.nullCount == 0
            && infos.counts.size() == 1;
  }

  /**
   * Checks if we can perform a frequent value compression on the chunk.
   *
   * @param infos         The information about the chunk to compress.
   * @param chunk         The original chunk
   * @param newChunkSize  The size of the new chunk
   * @param newChunkOrder The order of the newly allocated chunk
   * @return Some frequent value if a frequent value compression is preferable, an empty option otherwise.
   */
  private static Option<Float> canDoFrequentFloatValueCompression(final ChunkInfoFloat infos,
                                                                  final IChunk<?> chunk,
                                                                  final int newChunkSize,
                                                                  final int newChunkOrder) {
    if (infos.rowMapping != IdentityRowMapping.INSTANCE) {
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.FLOAT)) {
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }

      final Float value = findMostFrequentValue(infos.counts, infos.nullCount);
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value);
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount)
              && willReduceMemoryFootPrintWithFrequencyCompression(
              newChunkOrder, infos.arrayMapping.length / 2 - frequentValueCount, chunk.capacity())) {
        return Option.ok(value);
      }
    }

    return Option.empty();
  }

  /**
   * Checks if we can perform a null value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a null compression can be done.
   */
  private static boolean canDoNullValueCompression(final ChunkInfoFloat infos,
                                                   final IChunk<?> chunk) {
    return infos.nullCount == 0 && chunk instanceof IChunkNullable;
  }

  /**
   * Do the frequent value compression on the chunk given the chunk informations.
   *
   * @param chunk         The chunk to compress.
   * @param newChunkSize  The new size of the chunk.
   * @param infos         The information about the chunk to compress.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  private static IChunk<Float> doFrequentValueFloatCompression(final IChunk<Float> chunk,
                                                               final int newChunkSize,
                                                               final ChunkInfoFloat infos,
                                                               final Float frequentValue,
                                                               final IChunkFactory<Float> defaultAllocate) {
    if (frequentValue == null) {
      return createFrequentNullChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              infos.nullCount,
              defaultAllocate);
    } else {
      return createFrequentValueChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              frequentValue.floatValue(),
              infos.counts.get(frequentValue.floatValue()),
              infos.nullCount,
              defaultAllocate);
    }
  }

  /**
   * Finds the most frequent value in the given counter.
   *
   * @param counts    The values associates with their occurrence counts.
   * @param nullCount The occurrence count of the null value.
   * @return The most frequent value, or null if {@code counts} is empty or {@code nullCount} is bigger.
   */
  private static Float findMostFrequentValue(final TFloatIntMap counts, final int nullCount) {
    Float mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TFloatIntIterator iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final float value = iterator.key();
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }
    return mostUsedValue;
  }

  /**
   * Creates a new chunk where the most frequent value is implicit.
   *
   * @param chunk           The base chunk that contains all the rows, including the frequent value.
   * @param newChunkSize    New chunk size.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param rowMapping      A new row mapping to apply.
   * @param implicitValue   The most frequent value.
   * @param implicitValueCount The count of occurrence of the frequent value.
   * @param nullCount       the count of null value
   * @param factory         The factory to allocate a new underlying chunk, if used.
   * @return A new chunk with the frequent value abstracted.
   */
  private static IChunk<Float> createFrequentValueChunk(final IChunk<Float> chunk,
                                                        final int newChunkSize,
                                                        final int [] arrayMapping,
                                                        final IRowMapping rowMapping,
                                                        final float implicitValue,
                                                        final int implicitValueCount,
                                                        final int nullCount,
                                                        final IChunkFactory<Float> factory) {
    final int underlyingSize = arrayMapping.length/2 - implicitValueCount;
    final IWritableRowMapping newMapping = createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[underlyingSize * 2];

    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
              + "alongside sparse compression");
    }

    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length/2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index : i;
      // Uses primitive comparison here, which differs from the map's keys for NaN and signed zero;
      // rows with NaN are always kept explicit.
      if (chunk.isNull(index) || chunk.readFloat(index) != implicitValue) {
        newMapping.map(index, mappedRow);
        transferMapping[mappedRow * 2] = index;
        transferMapping[mappedRow * 2 + 1] = mappedRow;
        mappedRow++;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<Float> underlyingChunk = factory.createChunk(underlyingSize);
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);

    // This mapping is only used to transfer the data, use identity now.
    for (int index = 0; index < underlyingSize; index++) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }

    final IChunk<Float> compressedUnderlyingChunk = underlyingChunk.compress(
            IdentityRowMapping.INSTANCE,
            transferMapping,
            underlyingSize,
            factory);

    // Apply the compression and return what we just created.
    return chunk.createFrequentValueChunk(
            newChunkSize,
            implicitValue,
            compressedUnderlyingChunk,
            newMapping,
            nullCount > 0);
  }

  /**
   * Compress a double chunk.
   *
   * @param chunk           The chunk to compress.
   * @param mapping         The {@link IRowMapping} between the input and output chunk.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param newChunkSize    The size of the new chunk.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  public static IChunk<Double> compressChunkDouble(final IChunkDouble chunk,
                                                   final IRowMapping mapping,
                                                   final int[] arrayMapping,
                                                   final int newChunkSize,
                                                   final IChunkFactory<Double> defaultAllocate) {
    final ChunkInfoDouble infos = scanChunkInfoDouble(chunk, arrayMapping, mapping);

    if (canDoSingleNullValueCompression(infos)) {
      // All values are null
      return new ChunkSingleObject<>(newChunkSize, null);
    }

    if (canDoSingleValueCompression(infos)) {
      // All the values are the same.
      final TDoubleIntIterator it = infos.counts.iterator();
      it.advance();
      final double singleValue = it.key();
      return new ChunkSingleDouble(newChunkSize, singleValue);
    }

    // Doubles keep their full 64-bit width.
    final int newChunkOrder = Double.SIZE;

    final Option<Double> frequentValue = canDoFrequentDoubleValueCompression(infos, chunk, newChunkSize, newChunkOrder);
    if (frequentValue.isOk()) {
      return doFrequentValueDoubleCompression(chunk, newChunkSize, infos, frequentValue.get(), defaultAllocate);
    }

    if (canDoNullValueCompression(infos, chunk)) {
      final IChunk<Double> notNullChunk = ((IChunkNullable) chunk)
              .compressAsNotNullable(mapping, arrayMapping, newChunkSize, defaultAllocate);
      if (notNullChunk != chunk) {
        return notNullChunk;
      }
    }

    return chunk.sparseChunkCompression(
            mapping,
            arrayMapping,
            newChunkSize,
            chunk.getChunkCreatorForSparse(defaultAllocate));
  }

  /**
   * Information about a double chunk.
   */
  @Data
  @EqualsAndHashCode
  private static class ChunkInfoDouble {
    int nullCount;
    final TDoubleIntMap counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;

    public ChunkInfoDouble(final TDoubleIntMap counts, final int[] arrayMapping, final IRowMapping rowMapping) {
      this.counts = counts;
      this.arrayMapping = arrayMapping;
      this.rowMapping = rowMapping;
    }
  }

  /**
   * Scans a double chunk and computes information about it.
   *
   * @param chunk        The chunk to analyze.
   * @param arrayMapping The array mapping between the rows of the input and output chunk.
   * @param rowMapping   The row mapping between the input and output chunk.
   * @return The generated information.
   */
  private static ChunkInfoDouble scanChunkInfoDouble(final IChunk<Double> chunk,
                                                     final int[] arrayMapping,
                                                     final IRowMapping rowMapping) {
    final ChunkInfoDouble info = new ChunkInfoDouble(new TDoubleIntHashMap(), arrayMapping, rowMapping);
    info.nullCount = 0;

    for (int index = 0; index < arrayMapping.length; index += 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount++;
      } else {
        final double value = chunk.readDouble(row);
        info.counts.adjustOrPutValue(value, 1, 1);
      }
    }

    return info;
  }

  /**
   * Checks if we can perform a single null compression on the chunk, meaning that the chunk only contains nulls
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single null value compression can be performed.
   */
  private static boolean canDoSingleNullValueCompression(final ChunkInfoDouble infos) {
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  /**
   * Checks if we can perform a single double value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single value compression can be performed.
   */
  private static boolean canDoSingleValueCompression(final ChunkInfoDouble infos) {
    return infos.nullCount == 0
            && infos.counts.size() == 1;
  }

  /**
   * Checks if we can perform a frequent value compression on the chunk.
   *
   * @param infos         The information about the chunk to compress.
   * @param chunk         The original chunk
   * @param newChunkSize  The size of the new chunk
   * @param newChunkOrder The order of the newly allocated chunk
   * @return Some frequent value if a frequent value compression is preferable, an empty option otherwise.
   */
  private static Option<Double> canDoFrequentDoubleValueCompression(final ChunkInfoDouble infos,
                                                                    final IChunk<?> chunk,
                                                                    final int newChunkSize,
                                                                    final int newChunkOrder) {
    if (infos.rowMapping != IdentityRowMapping.INSTANCE) {
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.DOUBLE)) {
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }

      final Double value = findMostFrequentValue(infos.counts, infos.nullCount);
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value);
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount)
              && willReduceMemoryFootPrintWithFrequencyCompression(
                    newChunkOrder, infos.arrayMapping.length / 2 - frequentValueCount, chunk.capacity())) {
        return Option.ok(value);
      }
    }

    return Option.empty();
  }

  /**
   * Checks if we can perform a null value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a null compression can be done.
   */
  private static boolean canDoNullValueCompression(final ChunkInfoDouble infos,
                                                   final IChunk<?> chunk) {
    return infos.nullCount == 0 && chunk instanceof IChunkNullable;
  }

  /**
   * Do the frequent value compression on the chunk given the chunk informations.
   *
   * @param chunk         The chunk to compress.
   * @param newChunkSize  The new size of the chunk.
   * @param infos         The information about the chunk to compress.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  private static IChunk<Double> doFrequentValueDoubleCompression(final IChunk<Double> chunk,
                                                                 final int newChunkSize,
                                                                 final ChunkInfoDouble infos,
                                                                 final Double frequentValue,
                                                                 final IChunkFactory<Double> defaultAllocate) {
    if (frequentValue == null) {
      return createFrequentNullChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              infos.nullCount,
              defaultAllocate);
    } else {
      return createFrequentValueChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              frequentValue.doubleValue(),
              infos.counts.get(frequentValue.doubleValue()),
              infos.nullCount,
              defaultAllocate);
    }
  }

  /**
   * Finds the most frequent value in the given counter.
   *
   * @param counts    The values associates with their occurrence counts.
   * @param nullCount The occurrence count of the null value.
   * @return The most frequent value, or null if {@code counts} is empty or {@code nullCount} is bigger.
   */
  private static Double findMostFrequentValue(final TDoubleIntMap counts, final int nullCount) {
    Double mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TDoubleIntIterator iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final double value = iterator.key();
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }
    return mostUsedValue;
  }

  /**
   * Creates a new chunk where the most frequent value is implicit.
   *
   * @param chunk           The base chunk that contains all the rows, including the frequent value.
   * @param newChunkSize    New chunk size.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param rowMapping      A new row mapping to apply.
   * @param implicitValue   The most frequent value.
   * @param implicitValueCount The count of occurrence of the frequent value.
   * @param nullCount       the count of null value
   * @param factory         The factory to allocate a new underlying chunk, if used.
   * @return A new chunk with the frequent value abstracted.
   */
  private static IChunk<Double> createFrequentValueChunk(final IChunk<Double> chunk,
                                                         final int newChunkSize,
                                                         final int [] arrayMapping,
                                                         final IRowMapping rowMapping,
                                                         final double implicitValue,
                                                         final int implicitValueCount,
                                                         final int nullCount,
                                                         final IChunkFactory<Double> factory) {
    final int underlyingSize = arrayMapping.length/2 - implicitValueCount;
    final IWritableRowMapping newMapping = createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[underlyingSize * 2];

    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
              + "alongside sparse compression");
    }

    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length/2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index : i;
      // Same primitive comparison as for floats; NaN is never treated as the implicit value.
      if (chunk.isNull(index) || chunk.readDouble(index) != implicitValue) {
        newMapping.map(index, mappedRow);
        transferMapping[mappedRow * 2] = index;
        transferMapping[mappedRow * 2 + 1] = mappedRow;
        mappedRow++;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<Double> underlyingChunk = factory.createChunk(underlyingSize);
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);

    // This mapping is only used to transfer the data, use identity now.
    for (int index = 0; index < underlyingSize; index++) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }

    final IChunk<Double> compressedUnderlyingChunk = underlyingChunk.compress(
            IdentityRowMapping.INSTANCE,
            transferMapping,
            underlyingSize,
            factory);

    // Apply the compression and return what we just created.
    return chunk.createFrequentValueChunk(
            newChunkSize,
            implicitValue,
            compressedUnderlyingChunk,
            newMapping,
            nullCount > 0);
  }

  /**
   * Compress an object chunk.
   *
   * @param chunk           The chunk to compress.
   * @param mapping         The {@link IRowMapping} between the input and output chunk.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param newChunkSize    The size of the new chunk.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  public static <K> IChunk<K> compressChunkObject(
          final IChunk<K> chunk,
          final IRowMapping mapping,
          final int[] arrayMapping,
          final int newChunkSize,
          final IChunkFactory<K> defaultAllocate) {
    final ChunkInfoObject<K> infos = scanChunkInfoObject(chunk, arrayMapping, mapping);

    if (canDoSingleNullValueCompression(infos)) {
      // All values are null
      return new ChunkSingleObject<>(newChunkSize, null);
    }

    if (canDoSingleValueCompression(infos)) {
      // All the values are the same.
      final TObjectIntIterator<K> it = infos.counts.iterator();
      it.advance();
      final K singleValue = it.key();
      // Boolean single values get the dedicated boolean chunk; the cast is unchecked and relies on
      // K being Boolean.
      final IChunk<K> chunkSingleValue =
              (singleValue instanceof Boolean)
              ? (IChunk<K>) new ChunkSingleBoolean(newChunkSize, (Boolean) singleValue)
              : new ChunkSingleObject<>(newChunkSize, singleValue);
      return chunkSingleValue;
    }

    // The footprint estimate treats each object slot as 64 bits.
    final int newChunkOrder = Long.SIZE;

    final Option<K> frequentValue = canDoFrequentObjectValueCompression(infos, chunk, newChunkSize, newChunkOrder);
    if (frequentValue.isOk()) {
      return doFrequentValueObjectCompression(chunk, newChunkSize, infos, frequentValue.get(), defaultAllocate);
    }

    // Objects have no order reduction or null-value compression, so sparse is the last step.
    return chunk.sparseChunkCompression(mapping, arrayMapping, newChunkSize, chunk.getChunkCreatorForSparse(defaultAllocate));
  }

  /**
   * Information about an object chunk.
   */
  @Data
  @EqualsAndHashCode
  private static class ChunkInfoObject<K> {
    int nullCount;
    final TObjectIntMap<K> counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;

    public ChunkInfoObject(final TObjectIntMap<K> counts, final int[] arrayMapping, final IRowMapping rowMapping) {
      this.counts = counts;
      this.arrayMapping = arrayMapping;
      this.rowMapping = rowMapping;
    }
  }

  /**
   * Scans an object chunk and computes information about it.
   *
   * @param chunk        The chunk to analyze.
   * @param arrayMapping The array mapping between the rows of the input and output chunk.
   * @param rowMapping   The row mapping between the input and output chunk.
   * @return The generated information.
   */
  private static <K> ChunkInfoObject<K> scanChunkInfoObject(final IChunk<K> chunk,
                                                            final int[] arrayMapping,
                                                            final IRowMapping rowMapping) {
    final ChunkInfoObject<K> info = new ChunkInfoObject<>(new TObjectIntHashMap<>(), arrayMapping, rowMapping);
    info.nullCount = 0;

    for (int index = 0; index < arrayMapping.length; index += 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount++;
      } else {
        final K value = chunk.read(row);
        info.counts.adjustOrPutValue(value, 1, 1);
      }
    }

    return info;
  }

  /**
   * Checks if we can perform a single null compression on the chunk, meaning that the chunk only contains nulls
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single null value compression can be performed.
   */
  private static <K> boolean canDoSingleNullValueCompression(final ChunkInfoObject<K> infos) {
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  /**
   * Checks if we can perform a single object value compression on the chunk.
   *
   * @param infos The information about the chunk to compress.
   * @return true if a single value compression can be performed.
   */
  private static <K> boolean canDoSingleValueCompression(final ChunkInfoObject<K> infos) {
    return infos.nullCount == 0
            && infos.counts.size() == 1;
  }

  /**
   * Checks if we can perform a frequent value compression on the chunk.
   *
   * @param infos         The information about the chunk to compress.
   * @param chunk         The original chunk
   * @param newChunkSize  The size of the new chunk
   * @param newChunkOrder The order of the newly allocated chunk
   * @return Some frequent value if a frequent value compression is preferable, an empty option otherwise.
   */
  private static <K> Option<K> canDoFrequentObjectValueCompression(final ChunkInfoObject<K> infos,
                                                                   final IChunk<?> chunk,
                                                                   final int newChunkSize,
                                                                   final int newChunkOrder
  ) {
    if (infos.rowMapping != IdentityRowMapping.INSTANCE) {
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.OBJECT)) {
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }

      final K value = findMostFrequentValue(infos.counts, infos.nullCount);
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value);
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount)
              && willReduceMemoryFootPrintWithFrequencyCompression(
              newChunkOrder, infos.arrayMapping.length / 2 - frequentValueCount, chunk.capacity())) {
        return Option.ok(value);
      }
    }

    return Option.empty();
  }

  /**
   * Do the frequent value compression on the chunk given the chunk informations.
   *
   * @param chunk         The chunk to compress.
   * @param newChunkSize  The new size of the chunk.
   * @param infos         The information about the chunk to compress.
   * @param defaultAllocate The factory to create a new compressed chunk, if needed.
   * @return The new compressed chunk or input if no compression was done.
   */
  private static <K> IChunk<K> doFrequentValueObjectCompression(final IChunk<K> chunk,
                                                                final int newChunkSize,
                                                                final ChunkInfoObject<K> infos,
                                                                final K frequentValue,
                                                                final IChunkFactory<K> defaultAllocate) {
    if (frequentValue == null) {
      return createFrequentNullChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              infos.nullCount,
              defaultAllocate);
    } else {
      return createFrequentValueChunk(chunk, newChunkSize,
              infos.arrayMapping,
              infos.rowMapping,
              frequentValue,
              infos.counts.get(frequentValue),
              infos.nullCount,
              defaultAllocate);
    }
  }

  /**
   * Finds the most frequent value in the given counter.
   *
   * @param counts    The values associates with their occurrence counts.
   * @param nullCount The occurrence count of the null value.
   * @return The most frequent value, or null if {@code counts} is empty or {@code nullCount} is bigger.
   */
  private static <K> K findMostFrequentValue(final TObjectIntMap<K> counts, final int nullCount) {
    K mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TObjectIntIterator<K> iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final K value = iterator.key();
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }

    return mostUsedValue;
  }

  /**
   * Creates a new chunk where the most frequent value is implicit.
   *
   * @param chunk           The base chunk that contains all the rows.
   * @param newChunkSize    New chunk size.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param rowMapping      A new row mapping to apply.
   * @param implicitValue   The most frequent value.
   * @param implicitValueCount The count of occurrence of the frequent value.
   * @param nullCount       the count of null value
   * @param factory         The factory to allocate a new underlying chunk, if used.
   * @param <K>             The type of the original chunk.
   * @return A new chunk with the frequent value abstracted.
   */
  private static <K> IChunk<K> createFrequentValueChunk(final IChunk<K> chunk,
                                                        final int newChunkSize,
                                                        final int [] arrayMapping,
                                                        final IRowMapping rowMapping,
                                                        final K implicitValue,
                                                        final int implicitValueCount,
                                                        final int nullCount,
                                                        final IChunkFactory<K> factory) {
    final int underlyingSize = arrayMapping.length/2 - implicitValueCount;
    final IWritableRowMapping newMapping = createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[underlyingSize * 2];

    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
              + "alongside sparse compression");
    }

    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length/2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index : i;
      // Objects.equals handles nulls, so null rows stay explicit unless the implicit value is
      // itself null.
      if (!Objects.equals(chunk.read(index), implicitValue)) {
        newMapping.map(index, mappedRow);
        transferMapping[mappedRow * 2] = index;
        transferMapping[mappedRow * 2 + 1] = mappedRow;
        mappedRow++;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<K> underlyingChunk = factory.createChunk(underlyingSize);
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);

    // This mapping is only used to transfer the data, use identity now.
    for (int index = 0; index < underlyingSize; index++) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }

    final IChunk<K> compressedUnderlyingChunk = underlyingChunk.compress(
            IdentityRowMapping.INSTANCE,
            transferMapping,
            underlyingSize,
            factory);

    // Apply the compression and return what we just created.
    return chunk.createFrequentValueChunk(
            newChunkSize,
            implicitValue,
            compressedUnderlyingChunk,
            newMapping,
            nullCount > 0);
  }

  /**
   * Creates a new chunk where {@code null} is the implicit value, the non null values being stored
   * in a compressed underlying chunk.
   *
   * @param chunk           The reference chunk.
   * @param newChunkSize    New chunk size.
   * @param arrayMapping    The array mapping between the rows of the input and output chunk.
   * @param rowMapping      A new row mapping to apply.
   * @param nullCount       The number of nulls in the chunk.
   * @param factory         The factory to create the new smaller chunk, if used.
   * @param <K>             The type of the chunk.
   * @return A new chunk with all the nulls abstracted.
   */
  private static <K> IChunk<K> createFrequentNullChunk(final IChunk<K> chunk,
                                                       final int newChunkSize,
                                                       final int [] arrayMapping,
                                                       final IRowMapping rowMapping,
                                                       final int nullCount,
                                                       final IChunkFactory<K> factory) {
    // Here the implicit value is null, so only non-null rows are stored.
    final int underlyingSize = arrayMapping.length/2 - nullCount;
    final IWritableRowMapping newMapping = createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[underlyingSize * 2];
    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
              + "alongside sparse compression");
    }

    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length/2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index;
      if (!chunk.isNull(index)) {
        newMapping.map(index, mappedRow);
        transferMapping[mappedRow * 2] = index;
        transferMapping[mappedRow * 2 + 1] = mappedRow;
        mappedRow++;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<K> underlyingChunk = factory.createChunk(underlyingSize);
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);

    // This mapping is only used to transfer the data, use identity now.
    for (int index = 0; index < underlyingSize; index++) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }

    final IChunk<K> compressedUnderlyingChunk = underlyingChunk.compress(
            IdentityRowMapping.INSTANCE,
            transferMapping, underlyingSize,
            factory);

    // Apply the compression and return what we just created.
    return chunk.createFrequentValueChunk(
            newChunkSize,
            null,
            compressedUnderlyingChunk,
            newMapping,
            nullCount > 0);
  }

  /**
   * Returns whether or not it would reduce memory footprint to use a frequent value compression for this chunk
   *
   * @param order                 The (target) order of the chunk to compress
   * @param chunkSize             The size of the chunk to compress
   * @param explicitValuesCount   The number of values to store explicitly
   * @return True if the footprint would be reduced with a frequent value compression
   */
  private static boolean willReduceMemoryFootPrintWithFrequencyCompression(
          final int order,
          final int explicitValuesCount,
          final int chunkSize) {
    final long mappingSize = predictMappingSize(explicitValuesCount, chunkSize);
    // Cost is the mapping plus order bits per explicit value; the long cast avoids int overflow of
    // the product.
    final long frequentChunkFootPrint = mappingSize + (long) order * explicitValuesCount;
    // Current cost is order bits for each row of the current capacity.
    final int chunkFootPrint = order * chunkSize;

    final long footPrintReduction = chunkFootPrint - frequentChunkFootPrint;
    final float compressionGain = (float) footPrintReduction / (float) chunkFootPrint;

    // Accepted if it saves a quarter and at least 8 KiB, or if it saves at least 400 KiB whatever
    // the ratio, e.g. order 64 on a capacity of 1000 saves at most 64000, below both fixed floors
    // unless the ratio holds.
    return (compressionGain >= 1f / 4f && footPrintReduction >= 8 * 1024) || footPrintReduction >= 400 * 1024;
  }

  /**
   * Creates the mapping required to store sparse data after a frequent value compression.
   *
   * @param newChunkSize          The size of the new chunk to compress.
   * @param underlyingSize        The number of values effectively stored.
   * @param initialChunkSize      The original chunk size.
   * @return A mapping from the logical row ids to the physical row id of the stored explicit values.
   */
  private static IWritableRowMapping createFrequentMapping(
          final int newChunkSize,
          final int underlyingSize,
          final int initialChunkSize) {
    // Chooses whichever mapping is estimated smaller; a hash map wins when few rows are explicit.
    if (preferHashMapMapping(underlyingSize, initialChunkSize)) {
      return new HashMapRowMapping(underlyingSize, newChunkSize);
    } else {
      return new ColumnIntegerRowMapping(initialChunkSize);
    }
  }

  /**
   * Decides whether we should use a 1:1 column mapping or a hash map mapping
   *
   * @param underlyingSize   The size of the compressed chunk
   * @param initialChunkSize The uncompressed chunk size
   * @return True if hash map mapping is more memory efficient with this data
   */
  private static boolean preferHashMapMapping(final int underlyingSize, final int initialChunkSize) {
    return ColumnIntegerRowMapping.estimateSize(initialChunkSize)
            > HashMapRowMapping.estimateSize(underlyingSize);
  }

  /**
   * Returns the required mapping size for the given parameters
   *
   * @param explicitValuesCount   Number of values to save explicitly
   * @param initialChunkSize      Number of initial rows (before compression)
   * @return The size of the necessary mapping
   */
  private static long predictMappingSize(final int explicitValuesCount, final int initialChunkSize) {
    // Uses the same choice as createFrequentMapping so the estimate matches the mapping later
    // built.
    if (preferHashMapMapping(explicitValuesCount, initialChunkSize)) {
      return HashMapRowMapping.estimateSize(explicitValuesCount);
    } else {
      return ColumnIntegerRowMapping.estimateSize(initialChunkSize);
    }
  }

  /**
   * Returns whether or not there are too many distinct values for a frequent value compression to be used.
   *
   * @param counts       The number of distinct values
   * @param newChunkSize The size of the chunk to compress
   * @return true if the number of distinct values is too big for frequent value compression to be used.
   */
  private static boolean hasTooManyDistinctValues(final int counts, final int newChunkSize) {
    // With FREQUENCY_COMPRESSION_RATIO r, distinct values must stay below size times (1 - r).
    return counts >= newChunkSize * (1.0 - Chunks.FREQUENCY_COMPRESSION_RATIO);
  }

  /**
   * Returns whether or not there are enough records to allow for frequent compression.
   *
   * @param newChunkSize       The size of the chunk to compress
   * @param frequentValueCount The number of records with the most frequent value
   * @return True if there are enough records.
   */
  private static boolean hasEnoughRecordsWithFrequentValue(final int newChunkSize, final int frequentValueCount) {
    // The frequent value must fill at least size times r rows.
    return frequentValueCount >= newChunkSize * Chunks.FREQUENCY_COMPRESSION_RATIO;
  }

  /**
   * Returns whether or not the given compression is enable in the settings.
   *
   * @param type The type of compression.
   * @return True if the compression is enable in the settings.
   */
  private static boolean allowFrequencyCompressionFor(final FrequencyCompressionType type) {
    // Read on every call, so a property change takes effect on the next compression.
    final int controlWord = getFrequencyCompressionWord();
    return type.isEnabled(controlWord);
  }

  /**
   * Returns the frequency compression activation word, read from the properties with
   * {@link FrequencyCompressionType#DEFAULT_COMPRESSIONS} as default value.
   *
   * @return Frequency compression activation word.
   */
  public static int getFrequencyCompressionWord() {
    return PropertyRegistry.getInteger(IxdaRoProperty.ENABLED_FREQUENCY_COMPRESSIONS_PROPERTY,
          FrequencyCompressionType.DEFAULT_COMPRESSIONS);
  }

  //// MATH STUFF
  /*
   * In these methods, we don't want wrapping coordinates but detection of overflow. Therefore, we use # as a
   * placement holder for anything.
   *
   * The first case, minus -> plus:
   * (-#) + # = 1##
   * So if it overflowed, we are expecting one on the left
   *
   * The second case, plus -> minus:
   * # + (-#) = #1#
   * So if it didn't overflow, we are expecting the left to be always zero.
   * The overflow will be detected by xoring with the delta and checking that left bit is 0.
   */

  /**
   * Checks if it possible to compute the delta a-b -- without overflowing.
   * @param a Integer value
   * @param b Integer value -- must be smaller than or equal to {@code a}.
   * @return True if computing a-b does not result in overflow.
   */
  private static boolean canComputeDelta(int a, int b) {
    // The caller passes max as a and min as b; this only holds when at least one non-null value
    // was scanned, since an empty scan leaves max at MIN_VALUE and min at MAX_VALUE.
    assert a >= b;
    // MIN_VALUE has no positive negation, so the xor test below cannot be used for it; a -
    // MIN_VALUE fits only when a is negative: a = -1 gives delta MAX_VALUE, while a = 0 gives
    // MAX_VALUE + 1, which wraps.
    if (b == Integer.MIN_VALUE) {
      return a < 0;
    }
    int delta = a - b;
    // Same check as for a + (-b): overflow happened only when -b and a share a sign bit that the
    // result does not, which leaves the sign bit of both xors set and the product negative.
    return ((-b ^ delta) & (a ^ delta)) >= 0;
  }

  /**
   * Checks if it possible to compute the delta a-b -- without overflowing.
   * @param a Long value
   * @param b Long value -- must be smaller than or equal to {@code a}.
   * @return True if computing a-b does not result in overflow.
   */
  private static boolean canComputeDelta(long a, long b) {
    assert a >= b;
    // Long.MIN_VALUE cannot be negated, so it is handled apart; the delta fits only when a is
    // negative.
    if (b == Long.MIN_VALUE) {
      return a < 0L;
    }
    long delta = a - b;
    // Overflow of a + (-b) flips the sign of the result relative to both operands; the AND of the
    // two xors is then negative.
    return ((-b ^ delta) & (a ^ delta)) >= 0L;
  }

}
