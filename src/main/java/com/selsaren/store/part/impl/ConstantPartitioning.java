/*
 * Describes a partitioning with exactly one partition, ID 0, and no partitioning fields. A single
 * shared instance answers every routing question: each record, each implying partition and each
 * reduced partition maps to partition 0. The nested visitors compute cross-partitioning relations
 * with this one as the fixed side. Implication checks always succeed, implied-partition lookups
 * always give 0, and greatest-common-partitioning results collapse back to the shared instance.
 * Reduction and translation return the same object because there are no fields to drop or remap.
 */
package com.selsaren.store.part.impl;

import com.ixdaro.store.part.IPartitionMapper;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * {@link IPartitioning} implementation with only one partition.
 * <p>
 * This unique {@link ConstantPartitioning} has no partitioning field, has
 * cardinality of 1, and maps all records from a given store to the same
 * partition ID of 0.
 *
 */
public class ConstantPartitioning implements IPartitioning {
  private static final long serialVersionUID = 1L;

  /* Unique instance */
  public static final ConstantPartitioning INSTANCE = new ConstantPartitioning();

  /** Unique ID of the only partition of {@link ConstantPartitioning} */
  public static final int CONSTANT_PARTITION_ID = 0;

  /** Unique partition mapper of {@link ConstantPartitioning} */
  public static final IPartitionMapper CONSTANT_PARTITION_MAPPER = INSTANCE::getPartitionId;

  /* Not allowed to build another instance */
  private ConstantPartitioning() {}

  @Override
  public int getPartitionId(IArrayReader record) {
    return CONSTANT_PARTITION_ID;
  }

  @Override
  public int getMaxPartitionId() {
    return CONSTANT_PARTITION_ID;
  }

  @Override
  public int getCardinality() {
    return 1;
  }

  /**
   * List of field IDs of the {@link IPartitioning}, equals to {@code []} due
   * to {@link ConstantPartitioning} having no field.
   */
  protected static final int[] PARTITIONING_FIELDS = new int[0];

  @Override
  public int[] getPartitioningFields() {
    return PARTITIONING_FIELDS;
  }

  @Override
  public <T> T accept(IPartitioningVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public boolean canSkipPartitions(int[] fields) {
    // Always return that all the partitions have to be kept.
    return false;
  }

  @Override
  public TIntSet getPossiblePartitionIds(int[] fields, int[] values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isPartitionedByValue(int field) {
    return false;
  }

  @Override
  public TIntIntMap getPartitionedByValueMap(int partitionId) {
    return QIntIntHashMap.EMPTY_MAP;
  }

  @Override
  public int[] canBeReduced(int[] fields) {
    return PARTITIONING_FIELDS;
  }

  @Override
  public IPartitioning createReducedPartitioning(int[] selectedFields) {
    return this;
  }

  @Override
  public ConstantPartitioning translate(TIntIntMap fieldMapping) {
    return this;
  }

  @Override
  public String toHumanString(IFieldNameSupplier fieldNameSupplier) {
    return "Constant partitioning";
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    return new DefaultMemoryStatistic.Builder()
        .withName("Partitioning")
        .withCreatorClasses(getClass())
        .withMemoryFootPrint(0L, 0L)
        .build();
  }

  /**
   * {@link IPartitioningImplicationChecker} for {@link ConstantPartitioning}.
   *
   */
  public static class ConstantPartitioningImplicationChecker extends APartitioningImplicationChecker<ConstantPartitioning> {

    /**
     * Constructor.
     *
     * @param impliedPartitioning
     * @param impliedFieldMapping
     */
    public ConstantPartitioningImplicationChecker(ConstantPartitioning impliedPartitioning, TIntIntMap impliedFieldMapping) {
      super(impliedPartitioning, impliedFieldMapping);
    }

    @Override
    public Boolean visit(ConstantPartitioning partitioning) {
      return true;
    }

    @Override
    public Boolean visit(SinglePartitioning partitioning) {
      return true;
    }

    @Override
    public Boolean visit(CartesianProductPartitioning partitioning) {
      return true;
    }

    @Override
    public Boolean visit(HierarchicalPartitioning partitioning) {
      return true;
    }

    @Override
    public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
      return true;
    }

    @Override
    public Boolean visit(AdaptivePartitioning partitioning) {
      return true;
    }

    @Override
    public Boolean visitOthers(IPartitioning partitioning) {
      return true;
    }

  }

  /**
   * {@link IImpliedPartitionRetriever} for {@link ConstantPartitioning}.
   */
  public static class ConstantPartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<ConstantPartitioning> {

    /**
     * Constructor.
     *
     * @param impliedPartitioning
     * @param fieldMapping
     * @param implyingPartitionId
     */
    public ConstantPartitioningImpliedPartitionRetriever(ConstantPartitioning impliedPartitioning,
        TIntIntMap fieldMapping, int implyingPartitionId) {
      super(impliedPartitioning, fieldMapping, implyingPartitionId);
    }

    @Override
    public Integer visit(ConstantPartitioning partitioning) {
      return CONSTANT_PARTITION_ID;
    }

    @Override
    public Integer visit(SinglePartitioning partitioning) {
      return CONSTANT_PARTITION_ID;
    }

    @Override
    public Integer visit(CartesianProductPartitioning partitioning) {
      return CONSTANT_PARTITION_ID;
    }

    @Override
    public Integer visit(HierarchicalPartitioning partitioning) {
      return CONSTANT_PARTITION_ID;
    }

    @Override
    public Integer visit(MultipleFieldsModuloPartitioning partitioning) {
      return CONSTANT_PARTITION_ID;
    }

    @Override
    public Integer visit(AdaptivePartitioning partitioning) {
      return CONSTANT_PARTITION_ID;
    }

    @Override
    public Integer visitOthers(IPartitioning partitioning) {
      return CONSTANT_PARTITION_ID;
    }

  }

  /**
   * Maps a reduced partition ID back to the original partitions. For a constant partitioning, both
   * sides have the single partition 0, so the result is the singleton set {0}.
   */
  public static class ConstantPartitioningOriginalPartitionRetriever extends AOriginalPartitionRetriever<ConstantPartitioning> {

    /**
     * Constructor.
     *
     * @param originalPartitioning
     * @param reducedPartitionId
     */
    public ConstantPartitioningOriginalPartitionRetriever(ConstantPartitioning originalPartitioning, int reducedPartitionId) {
      super(originalPartitioning, reducedPartitionId);
    }

    @Override
    public TIntSet visit(ConstantPartitioning partitioning) {
      return new QIntSingletonSet(CONSTANT_PARTITION_ID);
    }

  }

  /**
   * Computes the greatest common partitioning between this one and another. Each listed type
   * yields the shared INSTANCE, because nothing finer than the single partition is shared with it.
   */
  public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<ConstantPartitioning> {

    /**
     * Constructor.
     *
     * @param partitioning
     * @param targetFields
     */
    public GcpCalculator(ConstantPartitioning partitioning, TIntSet targetFields) {
      super(partitioning, targetFields);
    }

    @Override
    public IPartitioning visit(SinglePartitioning other) {
      return INSTANCE;
    }

    @Override
    public IPartitioning visit(CartesianProductPartitioning other) {
      return INSTANCE;
    }

    @Override
    public IPartitioning visit(HierarchicalPartitioning other) {
      return INSTANCE;
    }

    @Override
    public IPartitioning visit(MultipleFieldsModuloPartitioning other) {
      return INSTANCE;
    }

    @Override
    public IPartitioning visit(AdaptivePartitioning partitioning) {
      return INSTANCE;
    }

  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }
}
