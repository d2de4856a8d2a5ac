/*
 * Computes an average by keeping, per aggregate, a running count and sum that can be both added to
 * and taken away from, and dividing only when the content is read. createAggregation wraps this
 * function in a HistoryAggregation, which calls createHistory for each new aggregate. That history
 * then takes contribute calls for single values or merge calls for whole partial histories. Scalar
 * sources share one count-and-sum history of doubles, while array sources use vector histories
 * whose summed vector is reference-counted and copied before it is changed. getAggregatedType
 * fixes the output type: scalars average to double, float arrays stay float, and other arrays
 * become double arrays.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

/**
 * Registered under PLUGIN_KEY, and key() returns the same literal, so changing one without the
 * other makes the two lookups disagree.
 */
public class AvgFunction extends AAggregationFunction implements IHistoryAggregationFunction {
  /** Serial version UID */
  private static final long serialVersionUID = 60000L;

  /** Plugin key */
  public static final String PLUGIN_KEY = "AVG";

  public AvgFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public String key() {
    return "AVG";
  }

  @Override
  public IAggregation createAggregation(final String fieldName, final int type) {
    // The output type is resolved here, so a dictionary or unknown source type fails when the
    // aggregation is created, not on the first contribution.
    final int outputType = getAggregatedType(type);
    return new HistoryAggregation(fieldName, this, type, outputType);
  }

  @Override
  public IHistory createHistory(final int type) {
    final ExtendedContentType etype = ExtendedContentType.fromType(type);
    switch (etype) {
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      // OBJECT sources share the scalar history, so each contributed value must be a Number or
      // contribute throws ClassCastException.
      case OBJECT:
        return new NumberHistory();
      case INTEGER_ARRAY:
        return new IntegerVectorHistory();
      case LONG_ARRAY:
        return new LongVectorHistory();
      case FLOAT_ARRAY:
        return new FloatVectorHistory();
      // Object arrays are summed as double vectors, which matches the TYPE_DOUBLE_ARRAY output
      // that getAggregatedType gives them.
      case OBJECT_ARRAY:
      case DOUBLE_ARRAY:
        return new DoubleVectorHistory();
      default:
        // Should not happen
        throw unsupportedSourceType(type);
    }
  }

  @Override
  public int getAggregatedType(final int sourceType) {
    if (Types.isDictionary(sourceType)) {
      throw unsupportedSourceType(sourceType);
    }
    final ExtendedContentType etype = ExtendedContentType.fromType(sourceType);
    switch (etype) {
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case OBJECT:
        // An average of integers is rarely whole, so every scalar source averages to double, and
        // only the nullable flag carries over from the source type.
        return Types.isNullable(sourceType) ? Types.TYPE_DOUBLE_NULLABLE : Types.TYPE_DOUBLE;
      case INTEGER_ARRAY:
      case LONG_ARRAY:
      case OBJECT_ARRAY:
      case DOUBLE_ARRAY:
        return Types.TYPE_DOUBLE_ARRAY;
      // Float arrays are the one array source that keeps its element type, because
      // FloatVectorHistory scales a float copy of its sum.
      case FLOAT_ARRAY:
        return Types.TYPE_FLOAT_ARRAY;
      default:
        // Should not happen
        throw unsupportedSourceType(sourceType);
    }
  }

  /**
   * Keeps the sum as a double, so long inputs beyond 2^53 lose precision once they are added.
   */
  public static class NumberHistory implements IHistory {

    private static final long serialVersionUID = 2092730599423178062L;

    /**
     * Counts only non-null contributions, so nulls do not pull the average down.
     */
    protected int nbOfContributor;
    protected double sumOfContributors;

    public NumberHistory() {
      this(0, 0d);
    }

    public NumberHistory(final int initialNbOfContributor, final double initialSum) {
      this.nbOfContributor = initialNbOfContributor;
      this.sumOfContributors = initialSum;
    }

    @Override
    public void contribute(final boolean toRemove, final Object... parameters) {
      // Only the first parameter is read; any other parameters are ignored.
      final Number input = (Number) parameters[0];
      if (input != null) {
        if (!toRemove) {
          nbOfContributor++;
          sumOfContributors += input.doubleValue();
        } else {
          // Removal assumes the same value was added before; the code does not check this, and
          // removing it brings the count and sum back to their earlier state.
          nbOfContributor--;
          sumOfContributors -= input.doubleValue();
        }
      }
    }

    @Override
    public Object getContent() {
      // Example: contributions 2 and 4 give count 2 and sum 6.0, so the content is 3.0; removing 4
      // leaves count 1 and sum 2.0, so it is 2.0. A count of zero gives null, never NaN.
      return nbOfContributor == 0 ? null
          : Double.valueOf(sumOfContributors / nbOfContributor);
    }

    @Override
    public void merge(boolean toRemove, IHistory historyToMerge) {
      // Assumes the other history is also a NumberHistory; a vector history here throws
      // ClassCastException.
      final NumberHistory numberHistoryToMerge = (NumberHistory) historyToMerge;
      final int nbContributorToMerge = numberHistoryToMerge.nbOfContributor;
      final double sumOfContributorsToMerge = numberHistoryToMerge.sumOfContributors;
      if (!toRemove) {
        this.nbOfContributor += nbContributorToMerge;
        this.sumOfContributors += sumOfContributorsToMerge;
      } else {
        this.nbOfContributor -= nbContributorToMerge;
        this.sumOfContributors -= sumOfContributorsToMerge;
      }
    }

    @Override
    public IHistory clone() {
      return new NumberHistory(nbOfContributor, sumOfContributors);
    }
  }

  public static class DoubleVectorHistory extends AVectorHistory {

    private static final long serialVersionUID = -219146523826374167L;

    public DoubleVectorHistory() {
      super();
    }

    public DoubleVectorHistory(final int initialCount, final IVector initialSum) {
      super(initialCount, initialSum);
    }

    @Override
    public Object getContent() {
      if (sum == null) {
        return null;
      }

      // Scales a copy, because scaling sum in place would turn the stored running total into an
      // average and break later contributions.
      final IVector content = cloneSum();
      content.scale(1.0 / count);
      return content;
    }

    @Override
    public IHistory clone() {
      return super.clone(new DoubleVectorHistory());
    }

    @Override
    protected IVector cloneSum() {
      if(sum == null) {
        return null;
      }
      return new ArrayDoubleVector(sum.toDoubleArray());
    }
  }

  public static class FloatVectorHistory extends AVectorHistory {

    private static final long serialVersionUID = 2945386097926724709L;

    public FloatVectorHistory() {
      super();
    }

    public FloatVectorHistory(final int initialCount, final IVector initialSum) {
      super(initialCount, initialSum);
    }

    @Override
    public Object getContent() {
      if (sum == null) {
        return null;
      }

      final IVector content = cloneSum();
      // Example: a float sum of [3, 5] with count 2 is scaled by 0.5f to [1.5, 2.5].
      content.scale(1.0f / count);
      return content;
    }

    @Override
    public IHistory clone() {
      return super.clone(new FloatVectorHistory());
    }

    @Override
    protected IVector cloneSum() {
      return new ArrayFloatVector(sum.toFloatArray());
    }

  }

  public static class LongVectorHistory extends AVectorHistory {

    private static final long serialVersionUID = 1074547532480764693L;

    public LongVectorHistory() {
      super();
    }

    public LongVectorHistory(final int initialCount, final IVector initialSum) {
      super(initialCount, initialSum);
    }

    @Override
    public Object getContent() {
      if (sum == null) {//count == 0
        return null;
      }
      // Widens to doubles before dividing so integer rounding is avoided, e.g. a sum of [3] with
      // count 2 gives [1.5], not [1].
      final IVector result = new ArrayDoubleVector(sum.toDoubleArray());
      result.scale(1.0 / count);
      return result;
    }

    @Override
    public IHistory clone() {
      return super.clone(new LongVectorHistory());
    }

    @Override
    protected IVector cloneSum() {
      // Keeps the long element type, so copies of the running sum used by contribute and clone
      // stay exact.
      return new ArrayLongVector(sum.toLongArray());
    }
  }

  public static class IntegerVectorHistory extends AVectorHistory {

    private static final long serialVersionUID = -3790979197149836999L;

    public IntegerVectorHistory() {
      super();
    }

    public IntegerVectorHistory(final int initialCount, final IVector initialSum) {
      super(initialCount, initialSum);
    }

    @Override
    public Object getContent() {
      if (sum == null) {
        return null;
      }
      final IVector result = new ArrayDoubleVector(sum.toDoubleArray());
      result.scale(1.0 / count);
      return result;
    }

    @Override
    public IHistory clone() {
      return super.clone(new IntegerVectorHistory());
    }

    @Override
    protected IVector cloneSum() {
      return new ArrayIntegerVector(sum.toIntArray());
    }
  }

  /**
   * Holds one summed vector and the number of non-null contributions behind it. Any change to sum
   * goes through setSumVector so that its reference counting stays balanced. Subclasses fix the
   * element type through cloneSum and the output type through getContent.
   */
  public static abstract class AVectorHistory implements IHistory, IMemoryMonitored {

    private static final long serialVersionUID = -76900560694275693L;

    protected int count;
    /**
     * Stays null until the first non-empty vector arrives, and is reset to null whenever the count
     * drops back to zero.
     */
    protected IVector sum = null;

    protected AVectorHistory() {
      this(0, null);
    }

    protected AVectorHistory(final int initialCount, final IVector initialSum) {
      count = initialCount;
      if(initialSum != null) {
        setSumVector(initialSum);
      }
    }

    protected abstract IVector cloneSum();

    @Override
    public abstract IHistory clone();

    /**
     * Fills in an empty instance supplied by the subclass; the sum is copied through cloneSum, so
     * the original and the clone never share a vector.
     */
    public IHistory clone(final AVectorHistory clone) {
      clone.count = count;
      if(this.sum != null) {
        clone.setSumVector(cloneSum());
      }
      return clone;
    }

    @Override
    public void contribute(final boolean toRemove, final Object... parameters) {
      // A null vector is ignored and changes neither the count nor the sum.
      final IVector input = (IVector) parameters[0];
      if (input == null) {
        return;
      }
      if(toRemove) {
        // Post-decrement: this branch runs when the count was 1, so the last contribution is taken
        // away by dropping the sum, not by subtracting it.
        if(count-- == 1){
          setSumVector(null);
          return;
        }
      } else if(count++ == 1 && sum != null){
        setSumVector(cloneSum());
      }
      // Empty vectors still move the count but leave the sum untouched.
      if (input.size() > 0) {
        // Every non-empty vector must have the size of the running sum. For example, a sum of size
        // 3 and an input of size 4 throw here, after the count has already been changed.
        if (sum != null && sum.size() != input.size()) {
          throw new IllegalArgumentException("Cannot aggregate vectors of different sizes: " + sum.size() + " - " + input.size());
        }
        if (toRemove) {
          removeVector(input);
        } else {
          addVector(input);
          // Covers the case where earlier contributions were empty vectors, so sum was null while
          // the count was above 1. addVector then stored the input itself, and it is copied at
          // once.
          if (count > 1 && sum == input) {
            setSumVector(cloneSum());
          }
        }
      }
    }

    @Override
    public void merge(final boolean toRemove, final IHistory historyToMerge) {
      final AVectorHistory vectorHistoryToMerge = (AVectorHistory) historyToMerge;
      final int countToMerge = vectorHistoryToMerge.count;
      final IVector sumToMerge = vectorHistoryToMerge.sum;
      if(!toRemove) {
        this.count += countToMerge;
        if (sumToMerge != null) {
          // When this history has no sum yet, the other history's sum is copied, not shared,
          // because a later plus would otherwise change the merged history's data.
          addVector(sum == null ? vectorHistoryToMerge.cloneSum() : sumToMerge);
        }
      } else {
        this.count -= countToMerge;
        // Dropping the sum when the count reaches zero gives an exact empty state; subtracting
        // would leave rounding residue in floating-point sums.
        if (this.count == 0) {
          setSumVector(null);
        } else if (sumToMerge != null) {
          removeVector(sumToMerge);
        }
      }
    }

    /**
     * The first vector is stored by reference, not copied, and contribute and merge do the copying
     * when it is needed.
     */
    protected void addVector(final IVector input) {
      if (sum == null) {
        setSumVector(input);
      } else {
        sum.plus(input);
      }
    }

    protected void removeVector(final IVector input) {
      if (sum == null) {
        // A removal with no sum means more was taken away than was ever added.
        throw new IllegalStateException("Trying to disaggregate data from empty aggregate.");
      }
      sum.minus(input);
    }

    @Override
    public IMemoryStatistic getMemoryStatistic() {
      // The summed vector, when present, is reported as a child statistic so that its memory is
      // charged to this history.
      final IMemoryStatisticBuilder b = new DefaultMemoryStatistic.Builder().withCreatorClasses(getClass());
      if(sum != null) {
        b.withChild(sum.getMemoryStatistic());
      }

      return b.build();
    }

    /**
     * Releases the old vector before acquiring the new one. Both vectors must be
     * IReleasableVector, or the cast throws ClassCastException.
     */
    protected void setSumVector(final IVector vector) {
      final IVector prev = sum;
      if (prev != null) {
        ((IReleasableVector) prev).releaseReference();
      }
      sum = vector;
      if (vector != null) {
        ((IReleasableVector) vector).acquireReference();
      }
    }

    /**
     * Only the sum reference is released here; the count field is left unchanged.
     */
    @Override
    public void clear() {
      if(sum != null) {
        setSumVector(null);
      }
    }

  }
}
