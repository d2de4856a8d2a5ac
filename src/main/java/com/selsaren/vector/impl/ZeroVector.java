/*
 * Represents an all-zero vector of a given length and primitive type without storing any elements:
 * every read returns 0, copies fill the destination with zeros, and hash values, statistics and
 * quantiles come from the length alone. Loading the class registers it with VectorBindings,
 * together with one shared ZeroVectorBinding for its pairing with the array, array-block, direct
 * and buffer vector classes of each of the four types. That binding leaves the other vector
 * unchanged for plus and minus, writes zeros for copyFrom and compares against zero for equals.
 * ZeroPrimitiveIterator serves topK and bottomK by counting down the number of zeros still to
 * return.
 */
package com.selsaren.vector.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.binding.impl.GenericVectorBinding;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;

import java.util.NoSuchElementException;

/**
 * An implementation of {@link IRandomAccessVector} that acts as a "zeroVector" It is a read-only
 * instance of a {@link IVector}, which is optimized.
 */
public final class ZeroVector extends AReadOnlyVector
    implements ITransientVector, IReleasableVector {
  private static final long serialVersionUID = 3758192559712963108L;

  /**
   * Static initializers run in textual order, so the class gets its id here before the static
   * block below registers any bindings; getBindingId returns this id.
   */
  protected static final int BINDING_ID = VectorBindings.addVectorClass(ZeroVector.class);

  /**
   * Number of zero elements this vector reports; the constructor stores it without checking it.
   */
  final int size;
  /**
   * Type code from Types that picks the read path in read and the iterator method topK allows.
   */
  final int componentType;

  static {
    // Sixteen registrations in all: for each of double, float, long and int, the array vector, its
    // array block, the direct block and the buffer block are each paired with ZeroVector, and
    // every pairing shares the single ZERO_BINDING instance.
    VectorBindings.addVectorBinding(
        ZeroVector.class, ArrayDoubleVector.class, ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class,
        ArrayDoubleVector.ArrayDoubleVectorBlock.class,
        ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class, DirectDoubleVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class, BufferDoubleVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);

    VectorBindings.addVectorBinding(
        ZeroVector.class, ArrayFloatVector.class, ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class,
        ArrayFloatVector.ArrayFloatVectorBlock.class,
        ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class, DirectFloatVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class, BufferFloatVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);

    VectorBindings.addVectorBinding(
        ZeroVector.class, ArrayLongVector.class, ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class,
        ArrayLongVector.ArrayLongVectorBlock.class,
        ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class, DirectLongVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class, BufferLongVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);

    VectorBindings.addVectorBinding(
        ZeroVector.class, ArrayIntegerVector.class, ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class,
        ArrayIntegerVector.ArrayIntegerVectorBlock.class,
        ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class, DirectIntegerVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
    VectorBindings.addVectorBinding(
        ZeroVector.class, BufferIntegerVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
  }

  /**
   * Each factory fixes the component type, so callers only supply the length.
   */
  public static ZeroVector doubleVector(int size) {
    return new ZeroVector(size, Types.TYPE_DOUBLE);
  }

  public static ZeroVector floatVector(int size) {
    return new ZeroVector(size, Types.TYPE_FLOAT);
  }

  public static ZeroVector longVector(int size) {
    return new ZeroVector(size, Types.TYPE_LONG);
  }

  public static ZeroVector intVector(int size) {
    return new ZeroVector(size, Types.TYPE_INT);
  }

  /**
   * Package-private so that code outside this package uses the typed factories, which always pass
   * a Types constant.
   */
  ZeroVector(int size, int componentType) {
    this.size = size;
    this.componentType = componentType;
  }

  @Override
  public int size() {
    return this.size;
  }

  @Override
  public AllocationType getAllocation() {
    // Reports DIRECT although no memory is allocated for elements.
    return AllocationType.DIRECT;
  }

  @Override
  public int getComponentType() {
    return this.componentType;
  }

  /**
   * Nothing is held, so reference counting has nothing to track and both methods do nothing.
   */
  @Override
  public void acquireReference() {
    // no-op
  }

  @Override
  public void releaseReference() {
    // no-op
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  @Override
  public ITransientVector subVector(int start, int length) {
    // The inherited range check runs against this vector's size; the start offset has no other
    // effect because every slice of zeros is zeros of the same type.
    checkIndex(start, length);
    return new ZeroVector(length, componentType);
  }

  @Override
  public ITransientVector sort() {
    // A sequence of equal values is already sorted, so the same instance is returned; sortInPlace
    // and reverse do nothing for the same reason.
    return this;
  }

  @Override
  public int hashCode() {
    // Uses the 31-based formula over double bit patterns; the bits of 0.0 are 0, so each step only
    // multiplies by 31: size 0 gives 1, size 2 gives 961, and larger sizes wrap around in int
    // arithmetic.
    int result = 1;
    for (int i = 0; i < size; i++) {
      final long bits = Double.doubleToLongBits(0);
      result = 31 * result + (int) (bits ^ (bits >>> 32));
    }
    return result;
  }

  @Override
  public void sortInPlace() {
    // no-op
  }

  @Override
  public void reverse() {
    // no-op
  }

  @Override
  public Object read(int index) {
    // Content types: 48 int, 64 long, 80 float, 96 double
    switch (Types.getContentType(componentType)) {
      case 48:
        return readInt(index);
      case 64:
        return readLong(index);
      case 80:
        return readFloat(index);
      case 96:
        return readDouble(index);
      default:
        throw new IllegalStateException("Unexpected type: " + Types.getTypeString(componentType));
    }
  }

  @Override
  public double readDouble(int index) {
    return 0;
  }

  @Override
  public float readFloat(int index) {
    return 0;
  }

  @Override
  public long readLong(int index) {
    return 0;
  }

  @Override
  public int readInt(int index) {
    return 0;
  }

  @Override
  public void copyTo(double[] dst) {
    // Only the first size entries are set to zero and later entries are left as they were; a
    // destination shorter than size throws ArrayIndexOutOfBoundsException partway through.
    for (int i = 0; i < this.size; i++) {
      dst[i] = 0;
    }
  }

  @Override
  public void copyTo(float[] dst) {
    for (int i = 0; i < this.size; i++) {
      dst[i] = 0;
    }
  }

  @Override
  public void copyTo(long[] dst) {
    for (int i = 0; i < this.size; i++) {
      dst[i] = 0;
    }
  }

  @Override
  public void copyTo(int[] dst) {
    for (int i = 0; i < this.size; i++) {
      dst[i] = 0;
    }
  }

  /** Primitive iterator for ZeroVector */
  protected static class ZeroPrimitiveIterator implements IPrimitiveIterator {
    /** Size of sub vector */
    protected int size;
    /** Type of this component */
    protected int componentType;

    /**
     * Creates a new {@link ZeroPrimitiveIterator} for a vector of size <code>size</code> and type
     * <code>componentType</code>
     *
     * @param size size of sub vector
     * @param componentType type of this component
     */
    public ZeroPrimitiveIterator(int size, int componentType) {
      // Here size is the number of zeros still to return; each successful next call lowers it by
      // one.
      this.size = size;
      this.componentType = componentType;
    }

    @Override
    public boolean hasNext() {
      return size != 0;
    }

    @Override
    public double nextDouble() {
      // The type check comes before the hasNext check, so calling the wrong typed method throws
      // UnsupportedOperationException even when no elements remain.
      if (this.componentType != Types.TYPE_DOUBLE) {
        throw new UnsupportedOperationException(
            "This method is only available for a "
                + ZeroVector.class.getSimpleName()
                + " composed of doubles");
      }

      // Example: with size 2, two calls return 0 and leave size at 0, and a third call throws
      // NoSuchElementException.
      if (hasNext()) {
        size--;
        return 0;
      } else {
        throw new NoSuchElementException("Cannot access double int in the vector");
      }
    }

    @Override
    public float nextFloat() {
      if (this.componentType != Types.TYPE_FLOAT) {
        throw new UnsupportedOperationException(
            "This method is only available for a "
                + ZeroVector.class.getSimpleName()
                + " composed of floats");
      }

      if (hasNext()) {
        size--;
        return 0;
      } else {
        throw new NoSuchElementException("Cannot access next float in the vector");
      }
    }

    @Override
    public long nextLong() {
      if (this.componentType != Types.TYPE_LONG) {
        throw new UnsupportedOperationException(
            "This method is only available for a "
                + ZeroVector.class.getSimpleName()
                + " composed of longs");
      }

      if (hasNext()) {
        size--;
        return 0;
      } else {
        throw new NoSuchElementException("Cannot access next long in the vector");
      }
    }

    @Override
    public int nextInt() {
      if (this.componentType != Types.TYPE_INT) {
        throw new UnsupportedOperationException(
            "This method is only available for a "
                + ZeroVector.class.getSimpleName()
                + " composed of ints");
      }

      if (hasNext()) {
        size--;
        return 0;
      } else {
        throw new NoSuchElementException("Cannot access next int in the vector");
      }
    }

    @Override
    public ITransientVector getUnderlyingArray() {
      // Builds a ZeroVector of the elements not yet consumed: after 2 of 5 reads it has length 3.
      return new ZeroVector(size, componentType);
    }
  }

  @Override
  public IPrimitiveIterator topK(int k) {
    // All elements are equal, so any k of them are the largest; the iterator yields k zeros of
    // this vector's type after the inherited range check.
    checkIndex(0, k);
    return new ZeroPrimitiveIterator(k, componentType);
  }

  @Override
  public int[] topKIndices(int k) {
    checkIndex(0, k);
    // Returns the first k positions in order; for k = 3 the result is [0, 1, 2].
    int[] res = new int[k];
    for (int i = 0; i < k; ++i) {
      res[i] = i;
    }
    return res;
  }

  @Override
  public IPrimitiveIterator bottomK(int k) {
    // Smallest and largest k coincide when all values are equal, so both bottom variants delegate
    // to the top ones.
    return topK(k);
  }

  @Override
  public int[] bottomKIndices(int k) {
    return topKIndices(k);
  }

  @Override
  public IRandomAccessVector toRandomAccessVector() {
    // No elements are stored, so the same instance is returned rather than a copy, both here and
    // in cloneOnHeap.
    return this;
  }

  @Override
  public IVector cloneOnHeap() {
    return this;
  }

  @Override
  public double average() {
    // The mean, variance and every quantile of an all-zero vector are 0, whatever the rank r.
    return 0;
  }

  @Override
  public double variance() {
    return 0;
  }

  @Override
  public double quantileDouble(double r) {
    return 0;
  }

  @Override
  public float quantileFloat(double r) {
    return 0;
  }

  @Override
  public long quantileLong(double r) {
    return 0;
  }

  @Override
  public int quantileInt(double r) {
    return 0;
  }

  @Override
  public int quantileIndex(double r) {
    // Every position holds the quantile value, so index 0 is returned for any r.
    return 0;
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // Reports 0 for both footprint values and names this class as the creator.
    return new DefaultMemoryStatistic.Builder()
        .withMemoryFootPrint(0, 0)
        .withCreatorClasses(getClass())
        .build();
  }

  @Override
  public void collect() {}

  /** Generic binding that operates on {@link ZeroVector} . */
  protected static class ZeroVectorBinding extends GenericVectorBinding {

    /**
     * Single stateless instance shared by all sixteen registrations in the static block.
     */
    protected static final ZeroVectorBinding ZERO_BINDING =
        new ZeroVectorBinding();

    /**
     * Adding zero leaves left unchanged, so the method only asserts the type of right; with
     * assertions disabled it does nothing at all.
     */
    @Override
    public void plus(IVector left, IVector right) {
      // adding zero vector to something is trivial
      assert right instanceof ZeroVector
          : "right vector is expected to be a ZeroVector, was " + right.getClass();
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
      // adding zero vector to something is trivial
      assert right instanceof ZeroVector
          : "right vector is expected to be a ZeroVector, was " + right.getClass();
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
      // adding zero vector to something is trivial
      assert right instanceof ZeroVector
          : "right vector is expected to be a ZeroVector, was " + right.getClass();
    }

    /**
     * Subtracting zero likewise leaves left unchanged, for all three minus variants.
     */
    @Override
    public void minus(IVector left, IVector right) {
      // subtracting zero vector from something is trivial
      assert right instanceof ZeroVector
          : "right vector is expected to be a ZeroVector, was " + right.getClass();
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
      // subtracting zero vector from something is trivial
      assert right instanceof ZeroVector
          : "right vector is expected to be a ZeroVector, was " + right.getClass();
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
      // subtracting zero vector from something is trivial
      assert right instanceof ZeroVector
          : "right vector is expected to be a ZeroVector, was " + right.getClass();
    }

    @Override
    public void copyFrom(IVector left, IVector right) {
      assert right instanceof ZeroVector
          : "right vector is expected to be a ZeroVector, was " + right.getClass();
      // The number of zeros written is the size of right, not of left; entries of left past that
      // length keep their values.
      final int srcLen = right.size();
      // The range check on left runs before any write.
      checkIndex(left, 0, srcLen);

      // Content types: 48 int, 64 long, 80 float, 96 double
      switch (Types.getContentType(left.getComponentType())) {
        case 48:
          for (int i = 0; i < srcLen; i++) {
            left.writeInt(i, 0);
          }
          break;
        case 64:
          for (int i = 0; i < srcLen; i++) {
            left.writeLong(i, 0);
          }
          break;
        case 80:
          for (int i = 0; i < srcLen; i++) {
            left.writeFloat(i, 0);
          }
          break;
        case 96:
          for (int i = 0; i < srcLen; i++) {
            left.writeDouble(i, 0.0d);
          }
          break;
        default:
          // Any content type outside the four handled above throws here, before anything is
          // written.
          throw new IxdaRoRuntimeException(
              "Unsupported type: " + Types.getTypeString(left.getComponentType()));
      }
    }

    @Override
    public boolean equals(IVector v1, IVector v2) {
      // Only v1 is asserted to be a ZeroVector; v2 may be of any vector class.
      assert v1 instanceof ZeroVector : "v1 is expected to be a ZeroVector, was " + v1.getClass();
      final int lgth = v1.size();

      // A different length or component type fails at once, before any element is read.
      if (lgth != v2.size() || v1.getComponentType() != v2.getComponentType()) {
        return false;
      }

      // Two empty vectors of the same type reach a loop that runs zero times and compare equal.
      switch (Types.getContentType(v1.getComponentType())) {
        case 48:
          for (int i = 0; i < lgth; ++i) {
            if (0 != v2.readInt(i)) {
              return false;
            }
          }
          return true;
        case 64:
          for (int i = 0; i < lgth; ++i) {
            if (0 != v2.readLong(i)) {
              return false;
            }
          }
          return true;
        case 80:
          {
            // Floats are compared by bit pattern rather than by value, so an entry of -0.0f, whose
            // bits differ from those of 0f, or any NaN makes the vectors unequal.
            final int zero = Float.floatToIntBits(0f);
            for (int i = 0; i < lgth; ++i) {
              if (zero != Float.floatToIntBits(v2.readFloat(i))) {
                return false;
              }
            }
            return true;
          }
        case 96:
          {
            // Doubles use the same bit-pattern rule as floats, so -0.0 or NaN in v2 returns false.
            final long zero = Double.doubleToLongBits(0d);
            for (int i = 0; i < lgth; ++i) {
              if (zero != Double.doubleToLongBits(v2.readDouble(i))) {
                return false;
              }
            }
            return true;
          }
        default:
          throw new IxdaRoRuntimeException(
              "Unsupported type: " + Types.getTypeString(v1.getComponentType()));
      }
    }
  }
}
