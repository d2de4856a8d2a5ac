/*
 * Defines a plugin aggregation under the key SHORT that adds up only the negative part of each
 * value. Every scalar copy or add goes through Math.min(0, x), so positive inputs count as zero.
 * getAggregatedType picks the output type from the source type, and createAggregation uses that
 * type to choose one of nine AAggregation subclasses. Each subclass supplies a chunk factory of
 * the matching primitive kind and nullability, plus the bindings that read input rows and update
 * output rows. Vector sources are wrapped in NegativeVector and combined through
 * plusNegativeValues and minusNegativeValues.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.impl.NegativeVector;

public class ShortFunction extends AAggregationFunction {

  /**
   * Fixed so that serialized instances of this function stay readable as long as the class shape
   * is compatible.
   */
  private static final long serialVersionUID = 60000L;

  /**
   * Passed to the superclass constructor and returned by key(), so both identify the function by
   * the same value.
   */
  public static final String PLUGIN_KEY = "SHORT";

  public ShortFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public Object key() {
    return PLUGIN_KEY;
  }

  @Override
  public int getAggregatedType(int sourceType) {
    // Dictionary types are rejected before the switch, so they fail even when their content type
    // would match a numeric case below.
    if (Types.isDictionary(sourceType)) {
      throw unsupportedSourceType(sourceType);
    }

    // Numeric scalar and array types come back unchanged, including their nullability. For
    // example, a nullable long source yields a nullable long result, which createAggregation later
    // detects with Types.isNullable.
    switch (ExtendedContentType.fromType(sourceType)) {
      case INTEGER_ARRAY:
      case LONG_ARRAY:
      case FLOAT_ARRAY:
      case DOUBLE_ARRAY:

      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
        return sourceType;

      // Object sources have no primitive kind to keep, so they are aggregated as nullable doubles.
      // createAggregation then picks ShortAggregationDoubleNullable, whose bindings read each
      // value with readDouble.
      case OBJECT:
        return Types.TYPE_DOUBLE_NULLABLE;

      default:
        throw unsupportedSourceType(sourceType);
    }
  }

  @Override
  public IAggregation createAggregation(String sourceIdentifier, int sourceType) {
    // Unsupported and dictionary sources already throw inside getAggregatedType, before any
    // aggregation object is built.
    final int aggregatedType = this.getAggregatedType(sourceType);

    switch (ExtendedContentType.fromType(aggregatedType)) {
      case INTEGER_ARRAY:
      case LONG_ARRAY:
      case FLOAT_ARRAY:
      case DOUBLE_ARRAY:
        // Array kinds share one class; the aggregated type passed here later selects the vector
        // chunk factory.
        return new ShortAggregationVector(sourceIdentifier, this, sourceType, aggregatedType);

      case INTEGER:
        // Nullability decides between two subclasses whose bindings differ only in how they treat
        // null rows.
        if (Types.isNullable(aggregatedType)) {
          return new ShortAggregationIntNullable(sourceIdentifier, this, sourceType);
        } else {
          return new ShortAggregationInt(sourceIdentifier, this, sourceType);
        }

      case LONG:
        if (Types.isNullable(aggregatedType)) {
          return new ShortAggregationLongNullable(sourceIdentifier, this, sourceType);
        } else {
          return new ShortAggregationLong(sourceIdentifier, this, sourceType);
        }

      case FLOAT:
        if (Types.isNullable(aggregatedType)) {
          return new ShortAggregationFloatNullable(sourceIdentifier, this, sourceType);
        } else {
          return new ShortAggregationFloat(sourceIdentifier, this, sourceType);
        }

      case DOUBLE:
        if (Types.isNullable(aggregatedType)) {
          return new ShortAggregationDoubleNullable(sourceIdentifier, this, sourceType);
        } else {
          return new ShortAggregationDouble(sourceIdentifier, this, sourceType);
        }

      default:
        throw unsupportedSourceType(sourceType);
    }
  }

  protected static class ShortAggregationLong extends AAggregation<ShortFunction> {

    public ShortAggregationLong(String sourceIdentifier, ShortFunction aggFun, int sourceType) {
      super(sourceIdentifier, aggFun, sourceType, Types.TYPE_LONG);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(
        boolean isTransient, IAllocationSettings settings) {
      // The last argument is false here and true in ShortAggregationLongNullable, matching
      // TYPE_LONG versus TYPE_LONG_NULLABLE.
      return ChunkFactories.longChunkFactory(isTransient, settings, false);
    }

    @Override
    public IAggregationBinding bindSource(IArrayReader input, IArrayWriter output) {
      return new ShortBindingLong(input, output);
    }

    @Override
    public IAggregationBinding bindAggregates(IArrayReader input, IArrayWriter output) {
      // Reusing the source binding for aggregates is sound because stored aggregates are already
      // zero or negative, and Math.min(0, x) leaves such values unchanged. For example, merging
      // partial results -3 and -5 adds -3 and -5 to give -8.
      return new ShortBindingLong(input, output);
    }
  }

  protected static class ShortAggregationInt extends AAggregation<ShortFunction> {

    public ShortAggregationInt(String outputIdentifier, ShortFunction aggFun, int sourceType) {
      super(outputIdentifier, aggFun, sourceType, Types.TYPE_INT);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(
            boolean isTransient, IAllocationSettings settings) {
      // Non-nullable int chunks, paired with TYPE_INT from the constructor.
      return ChunkFactories.intChunkFactory(isTransient, settings, false);
    }

    @Override
    public IAggregationBinding bindSource(IArrayReader input, IArrayWriter output) {
      return new ShortBindingInt(input, output);
    }

    @Override
    public IAggregationBinding bindAggregates(IArrayReader input, IArrayWriter output) {
      return new ShortBindingInt(input, output);
    }
  }

  protected static class ShortAggregationLongNullable extends AAggregation<ShortFunction> {

    public ShortAggregationLongNullable(String sourceIdentifier, ShortFunction aggFun, int sourceType) {
      super(sourceIdentifier, aggFun, sourceType, Types.TYPE_LONG_NULLABLE);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(
            boolean isTransient, IAllocationSettings settings) {
      // Nullable long chunks, so that copy in ShortBindingLongNullable can store null.
      return ChunkFactories.longChunkFactory(isTransient, settings, true);
    }

    @Override
    public IAggregationBinding bindSource(IArrayReader input, IArrayWriter output) {
      return new ShortBindingLongNullable(input, output);
    }

    @Override
    public IAggregationBinding bindAggregates(IArrayReader input, IArrayWriter output) {
      return new ShortBindingLongNullable(input, output);
    }
  }

  protected static class ShortAggregationIntNullable extends AAggregation<ShortFunction> {

    public ShortAggregationIntNullable(String outputIdentifier, ShortFunction aggFun, int sourceType) {
      super(outputIdentifier, aggFun, sourceType, Types.TYPE_INT_NULLABLE);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(
            boolean isTransient, IAllocationSettings settings) {
      // Nullable int chunks; the flag matches TYPE_INT_NULLABLE.
      return ChunkFactories.intChunkFactory(isTransient, settings, true);
    }

    @Override
    public IAggregationBinding bindSource(IArrayReader input, IArrayWriter output) {
      return new ShortBindingIntNullable(input, output);
    }

    @Override
    public IAggregationBinding bindAggregates(IArrayReader input, IArrayWriter output) {
      return new ShortBindingIntNullable(input, output);
    }
  }

  protected static class ShortAggregationDouble extends AAggregation<ShortFunction> {

    public ShortAggregationDouble(String sourceIdentifier, ShortFunction aggFun, int sourceType) {
      super(sourceIdentifier, aggFun, sourceType, Types.TYPE_DOUBLE);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(
            boolean isTransient, IAllocationSettings settings) {
      // Non-nullable double chunks, also used for non-nullable DOUBLE sources.
      return ChunkFactories.doubleChunkFactory(isTransient, settings, false);
    }

    @Override
    public IAggregationBinding bindSource(IArrayReader input, IArrayWriter output) {
      return new ShortBindingDouble(input, output);
    }

    @Override
    public IAggregationBinding bindAggregates(IArrayReader input, IArrayWriter output) {
      return new ShortBindingDouble(input, output);
    }
  }

  protected static class ShortAggregationFloat extends AAggregation<ShortFunction> {

    public ShortAggregationFloat(String outputIdentifier, ShortFunction aggFun, int sourceType) {
      super(outputIdentifier, aggFun, sourceType, Types.TYPE_FLOAT);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(
            boolean isTransient, IAllocationSettings settings) {
      // Non-nullable float chunks, paired with TYPE_FLOAT.
      return ChunkFactories.floatChunkFactory(isTransient, settings, false);
    }

    @Override
    public IAggregationBinding bindSource(IArrayReader input, IArrayWriter output) {
      return new ShortBindingFloat(input, output);
    }

    @Override
    public IAggregationBinding bindAggregates(IArrayReader input, IArrayWriter output) {
      return new ShortBindingFloat(input, output);
    }
  }

  protected static class ShortAggregationDoubleNullable extends AAggregation<ShortFunction> {

    public ShortAggregationDoubleNullable(String outputIdentifier, ShortFunction aggFun, int sourceType) {
      super(outputIdentifier, aggFun, sourceType, Types.TYPE_DOUBLE_NULLABLE);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(
            boolean isTransient, IAllocationSettings settings) {
      // Nullable double chunks. These back both nullable double sources and OBJECT sources, which
      // getAggregatedType maps to TYPE_DOUBLE_NULLABLE.
      return ChunkFactories.doubleChunkFactory(isTransient, settings, true);
    }

    @Override
    public IAggregationBinding bindSource(IArrayReader input, IArrayWriter output) {
      return new ShortBindingDoubleNullable(input, output);
    }

    @Override
    public IAggregationBinding bindAggregates(IArrayReader input, IArrayWriter output) {
      return new ShortBindingDoubleNullable(input, output);
    }
  }

  protected static class ShortAggregationFloatNullable extends AAggregation<ShortFunction> {

    public ShortAggregationFloatNullable(String outputIdentifier, ShortFunction aggFun, int sourceType) {
      super(outputIdentifier, aggFun, sourceType, Types.TYPE_FLOAT_NULLABLE);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(
            boolean isTransient, IAllocationSettings settings) {
      // Nullable float chunks; the flag matches TYPE_FLOAT_NULLABLE.
      return ChunkFactories.floatChunkFactory(isTransient, settings, true);
    }

    @Override
    public IAggregationBinding bindSource(IArrayReader input, IArrayWriter output) {
      return new ShortBindingFloatNullable(input, output);
    }

    @Override
    public IAggregationBinding bindAggregates(IArrayReader input, IArrayWriter output) {
      return new ShortBindingFloatNullable(input, output);
    }
  }

  protected static class ShortAggregationVector extends AAggregation<ShortFunction> {

    public ShortAggregationVector(String sourceIdentifier, ShortFunction aggFun, int sourceDataType, int aggregatedDataType) {
      super(sourceIdentifier, aggFun, sourceDataType, aggregatedDataType);
    }

    @Override
    public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings settings) {
      // A single factory call covers all four array kinds, because the aggregated data type
      // carries which one applies.
      return ChunkFactories.chunkMarkedVectorFactory(this.getAggregatedDataType(), isTransient, settings);
    }

    @Override
    public IAggregationBinding bindSource(IArrayReader input, IArrayWriter aggregates) {
      // Raw source vectors go through ShortBindingVector, which wraps each one in NegativeVector
      // before combining.
      return new ShortBindingVector(input, aggregates);
    }

    @Override
    public IAggregationBinding bindAggregates(IArrayReader input, IArrayWriter aggregates) {
      // Aggregates are bound with SumVectorAggregationBinding itself, without the overrides in
      // ShortBindingVector that route values through NegativeVector and the negative-value
      // operations.
      return new SumVectorAggregationBinding(input, aggregates);
    }
  }

  protected static class ShortBindingLong extends AAggregationBinding {

    protected final IArrayReader input;
    protected final IArrayWriter output;

    /**
     * Non-nullable binding: it never checks isNull, so every row is read as a long.
     */
    protected ShortBindingLong(IArrayReader input, IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(int from, int to) {
      // Overwrites the target row instead of adding to it. For example, an input of 5 writes 0,
      // and an input of -5 writes -5.
      output.writeLong(to, Math.min(0, input.readLong(from)));
    }

    @Override
    public void aggregate(int from, int to) {
      // Adds the negative part to the target row. For example, copying rows 5, then aggregating -2
      // and -3, gives 0 + -2 + -3 = -5.
      output.addLong(to, Math.min(0, input.readLong(from)));
    }

    @Override
    public void disaggregate(int from, int to) {
      // Adds the negation of the same term that aggregate added, which undoes it. Removing row -2
      // from -5 adds 2 to give -3; removing a positive row adds 0.
      output.addLong(to, -Math.min(0, input.readLong(from)));
    }
  }

  protected static class ShortBindingInt extends AAggregationBinding {

    protected final IArrayReader input;
    protected final IArrayWriter output;

    protected ShortBindingInt(IArrayReader input, IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(int from, int to) {
      // Same scheme as the long binding, using int reads, writes and arithmetic.
      output.writeInt(to, Math.min(0, input.readInt(from)));
    }

    @Override
    public void aggregate(int from, int to) {
      output.addInt(to, Math.min(0, input.readInt(from)));
    }

    @Override
    public void disaggregate(int from, int to) {
      // Example: removing an input of -7 adds 7, and removing any non-negative input adds 0.
      output.addInt(to, -Math.min(0, input.readInt(from)));
    }
  }

  protected static class ShortBindingLongNullable extends AAggregationBinding {

    protected final IArrayReader input;
    protected final IArrayWriter output;

    protected ShortBindingLongNullable(IArrayReader input, IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(int from, int to) {
      // A null input becomes a null target, so copy never turns a missing value into 0.
      if (input.isNull(from)) {
        output.write(to, null);
      } else {
        output.writeLong(to, Math.min(0, input.readLong(from)));
      }
    }

    @Override
    public void aggregate(int from, int to) {
      // Null rows are skipped, so they neither add to the target nor are subtracted from it.
      if (!input.isNull(from)) {
        output.addLong(to, Math.min(0, input.readLong(from)));
      }
    }

    @Override
    public void disaggregate(int from, int to) {
      if (!input.isNull(from)) {
        // The null check mirrors aggregate, so disaggregating a null row that was never added
        // leaves the target unchanged.
        output.addLong(to, -Math.min(0, input.readLong(from)));
      }
    }
  }

  protected static class ShortBindingIntNullable extends AAggregationBinding {

    protected final IArrayReader input;
    protected final IArrayWriter output;

    protected ShortBindingIntNullable(IArrayReader input, IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(int from, int to) {
      // Null handling matches ShortBindingLongNullable, with int values.
      if (input.isNull(from)) {
        output.write(to, null);
      } else {
        output.writeInt(to, Math.min(0, input.readInt(from)));
      }
    }

    @Override
    public void aggregate(int from, int to) {
      if (!input.isNull(from)) {
        // Only non-null rows contribute; a positive row adds 0.
        output.addInt(to, Math.min(0, input.readInt(from)));
      }
    }

    @Override
    public void disaggregate(int from, int to) {
      if (!input.isNull(from)) {
        // Skips null rows, matching aggregate, so removal stays symmetric.
        output.addInt(to, -Math.min(0, input.readInt(from)));
      }
    }
  }

  protected static class ShortBindingDouble extends AAggregationBinding {

    protected final IArrayReader input;
    protected final IArrayWriter output;

    protected ShortBindingDouble(IArrayReader input, IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(int from, int to) {
      // Math.min(0, double) widens 0 to 0.0. A NaN input stays NaN, and -0.0 stays -0.0, because
      // Math.min orders -0.0 below 0.0.
      output.writeDouble(to, Math.min(0, input.readDouble(from)));
    }

    @Override
    public void aggregate(int from, int to) {
      // The NaN rule from copy also holds here: one NaN row turns the target NaN.
      output.addDouble(to, Math.min(0, input.readDouble(from)));
    }

    @Override
    public void disaggregate(int from, int to) {
      // Negating the Math.min result undoes the earlier add. For example, removing -1.5 adds 1.5.
      output.addDouble(to, -Math.min(0, input.readDouble(from)));
    }
  }

  protected static class ShortBindingFloat extends AAggregationBinding {

    protected final IArrayReader input;
    protected final IArrayWriter output;

    protected ShortBindingFloat(IArrayReader input, IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(int from, int to) {
      // Mixing int 0 with a float selects the float overload of Math.min, so the result stays a
      // float.
      output.writeFloat(to, Math.min(0, input.readFloat(from)));
    }

    @Override
    public void aggregate(int from, int to) {
      // Float accumulation follows the same negative-part rule as the double binding.
      output.addFloat(to, Math.min(0, input.readFloat(from)));
    }

    @Override
    public void disaggregate(int from, int to) {
      // Subtracts the negative part by adding its negation, as in the other bindings.
      output.addFloat(to, -Math.min(0, input.readFloat(from)));
    }
  }

  protected static class ShortBindingDoubleNullable extends AAggregationBinding {

    protected final IArrayReader input;
    protected final IArrayWriter output;

    protected ShortBindingDoubleNullable(IArrayReader input, IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(int from, int to) {
      // A null input writes null; otherwise the non-positive part is written, as in
      // ShortBindingDouble.
      if (input.isNull(from)) {
        output.write(to, null);
      } else {
        output.writeDouble(to, Math.min(0, input.readDouble(from)));
      }
    }

    @Override
    public void aggregate(int from, int to) {
      if (!input.isNull(from)) {
        // Null rows are ignored; non-null rows add Math.min(0, x).
        output.addDouble(to, Math.min(0, input.readDouble(from)));
      }
    }

    @Override
    public void disaggregate(int from, int to) {
      if (!input.isNull(from)) {
        // Skips null rows, matching aggregate, so a null row never changes the target on removal.
        output.addDouble(to, -Math.min(0, input.readDouble(from)));
      }
    }
  }

  protected static class ShortBindingFloatNullable extends AAggregationBinding {

    protected final IArrayReader input;
    protected final IArrayWriter output;

    protected ShortBindingFloatNullable(IArrayReader input, IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(int from, int to) {
      // A null input writes null instead of 0.0f.
      if (input.isNull(from)) {
        output.write(to, null);
      } else {
        output.writeFloat(to, Math.min(0, input.readFloat(from)));
      }
    }

    @Override
    public void aggregate(int from, int to) {
      if (!input.isNull(from)) {
        // Non-null rows add their negative part; null rows leave the target as it is.
        output.addFloat(to, Math.min(0, input.readFloat(from)));
      }
    }

    @Override
    public void disaggregate(int from, int to) {
      if (!input.isNull(from)) {
        // Symmetric with aggregate: a null row removed here changes nothing.
        output.addFloat(to, -Math.min(0, input.readFloat(from)));
      }
    }
  }

  /**
   * Negative vector for aggregation
   */
  public static class ShortBindingVector extends SumVectorAggregationBinding {

    /**
     * Used only through bindSource of ShortAggregationVector; aggregates bypass this subclass.
     */
    public ShortBindingVector(IArrayReader input, IArrayWriter output) {
      super(input, output);
    }

    @Override
    protected IVector sourceToAggregate(IVector v) {
      // A missing source vector stays null instead of being wrapped.
      if (v == null) {
        return null;
      } else {
        // The source is wrapped, not transformed here, so later steps can reach it again through
        // getUnderlying.
        return new NegativeVector(v);
      }
    }

    @Override
    protected boolean selfDisaggregate(IVector source, IVector output) {
      // True only when the output is a NegativeVector wrapping this exact source instance
      // (reference equality, not value equality), so an aggregate that came solely from this
      // source is recognized.
      return (output instanceof NegativeVector && source == ((NegativeVector) output).getUnderlying());
    }

    @Override
    protected void plus(IVector source, IVector output) {
      // Folds the source into the output with plusNegativeValues, the vector counterpart of the
      // scalar Math.min(0, x) add.
      output.plusNegativeValues(source);
    }

    @Override
    protected void minus(IVector source, IVector output) {
      // Removes the source with minusNegativeValues, mirroring plus so that disaggregation undoes
      // aggregation.
      output.minusNegativeValues(source);
    }
  }
}
