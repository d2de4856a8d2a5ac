package com.selsaren.store.part.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.DictionaryFactory;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.logging.Logger;

/**
 * Utility class for {@link IPartitioning}.
 */
public class PartitioningUtil {

  private PartitioningUtil() {
  }

  /** logger */
  protected static final Logger LOGGER = Logger.getLogger(PartitioningUtil.class.getName());

  /**
   * Returns the partitioned by value map for the given input partitioning, if possible, creating it if needed.
   *
   * @param partitioning the partitioning for which we want the partitioned by value map
   * @param fieldId field that should be partitioned by value in the partitioning.
   *                    <code>-1</code> indicates that we don't care
   * @return map between partition IDs and partitioned by value values
   * @throws IllegalArgumentException if <code>fieldId</code> is not partitioned by value
   */
  public static TIntIntMap getPartitionedByValueMap(IPartitioning partitioning, int fieldId) {
    return partitioning.getPartitionedByValueMap(fieldId);
  }

  /**
   * Creates a mapping between input elements to itself.
   *
   * @param fields the elements (field indexes for instance) that the mapping should contain
   */
  public static TIntIntMap createIdentityMapping(int[] fields) {
    return new QIntIntHashMap(fields, fields);
  }

  /**
   * Creates the modulo function associated with the given number.
   *
   * @param modulo the modulo number
   * @return the modulo function
   */
  public static IntIntFunction createModuloFunction(int modulo) {
    // Powers of two get the mask-based subclass. For example, 8 gives a PowerOfTwoModuloFunction
    // with mask 7, while 10 gives a plain ModuloFunction.
    return UnsafeUtil.isPowerOfTwo(modulo) ? new PowerOfTwoModuloFunction(modulo) : new ModuloFunction(modulo);
  }

  /**
   * Computes the greatest common partitioning between the given partitionings.
   *
   * @param partitionings the partitionings, at least two of them
   * @param partitioningFields the common fields
   * @return the greatest common partitioning
   */
  public static IPartitioning getGreatestCommonPartitioning(Collection<IPartitioning> partitionings, int[] partitioningFields) {
    // These asserts run only with assertions enabled. Without them, fewer than two partitionings
    // makes the second it.next() below throw NoSuchElementException.
    assert partitionings.size() >= 2 : "Not enough partitionings provided: " + partitionings;
    assert partitionings.stream().noneMatch(Objects::isNull) : "Null partitioning provided: " + partitionings;

    // No common field means no common partitioning
    if (partitioningFields.length == 0) {
      return ConstantPartitioning.INSTANCE;
    }

    // One field set is shared by every pairwise reduction, so each step is computed over the same
    // common fields.
    TIntSet totalCommonFields = new QIntSet(partitioningFields, -1);
    final Iterator<IPartitioning> it = partitionings.iterator();
    // Left fold: the first two are combined, then each later partitioning is combined with the
    // running result. For A, B, C this gives gcp(gcp(A, B), C).
    IPartitioning commonPartitioning = computeGreatestCommonPartitioning(it.next(), it.next(), totalCommonFields);

    while (it.hasNext()) {
      commonPartitioning = computeGreatestCommonPartitioning(commonPartitioning,
              it.next(),
              totalCommonFields);
    }

    // Trigger the calculation of all cross partitioning IDs
    if (commonPartitioning != ConstantPartitioning.INSTANCE) {
      // The common partitioning is expressed over the same field indexes as the inputs, so an
      // identity field mapping is enough.
      final TIntIntMap mapping = createIdentityMapping(partitioningFields);
      for (IPartitioning p : partitionings) {
        PartitioningUtil.initializePartitioning(commonPartitioning, p, mapping);
      }
    }

    return commonPartitioning;
  }

  /**
   * Pre-calculates the cross reference of the partition IDs between the source and the target partitioning
   * for all valid partition IDs of the source partitioning.
   *
   * @param targetPartitioning the partitioning of which the partition IDs should be pre-calculated
   * @param sourcePartitioning the partitioning that understands the input partitioning vector
   * @param fieldMapping the mapping between the partitioning fields and the fields understood by <code>sourcePartitioning</code>
   *
   * @deprecated Use PartitioningSnapshot#from instead.
   */
  @Deprecated(since = "6.0.3", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.1.0", rationale = "Use PartitioningSnapshot#from instead.")
  public static void initializePartitioning(IPartitioning targetPartitioning,
                                            IPartitioning sourcePartitioning,
                                            TIntIntMap fieldMapping) {

    if (targetPartitioning instanceof PartiallyKnownPartitioning) {
    }

    // The bound is inclusive. Every ID from 0 to maxPartitionId is visited, including IDs the
    // source may not actually use.
    final int maxPartitionId = sourcePartitioning.getMaxPartitionId();
    for (int i = 0; i <= maxPartitionId; ++i) {
      // The returned ID is discarded. The call is made only so the target pre-calculates the cross
      // reference for this source ID.
      targetPartitioning.getPartitionId(sourcePartitioning, fieldMapping, i);
    }
  }

  /**
   * Computes the greatest common partitioning between the 2 given ones.
   *
   * @param partitioning1 first partitioning
   * @param partitioning2 second partitioning
   * @param partitioningFields all the fields from which the partitioning will be created
   * @return the greatest common partitioning
   */
  protected static IPartitioning computeGreatestCommonPartitioning(IPartitioning partitioning1,
                                                                   IPartitioning partitioning2,
                                                                   TIntSet partitioningFields) {

    // Double dispatch: partitioning2 turns the factory into a visitor specialised for its own
    // type, and partitioning1 then accepts that visitor.
    return partitioning1.accept(partitioning2.accept(
        new APartitioningVisitorFactory.GreatestCommonPartitioningCalculatorFactory(partitioningFields)));
  }


  /**
   * Sorts arrays of fields and functions.
   *
   * @param fields function fields to sort
   * @param functions functions to sort as per the <code>int[]</code> argument
   * @param from index of the first element to sort (inclusive)
   * @param to index of the last element to sort (exclusive)
   */
  public static void sortFieldsAndFunctions(
      int[] fields, IntIntFunction[] functions, int from, int to) {

    // Sort the function fields
    @SuppressWarnings("unchecked")
    final Pair<Integer, IntIntFunction>[] members = new Pair[to - from];

    // Fields and functions are paired so that each function moves with its field during the sort.
    // Only the range [from, to) is touched.
    for (int fieldIdx = from, memberIdx = 0; fieldIdx < to; ++fieldIdx, ++memberIdx) {
      members[memberIdx] = new Pair<>(Integer.valueOf(fields[fieldIdx]), functions[fieldIdx]);
    }

    final Comparator<Pair<Integer, IntIntFunction>> comparator = Comparator.comparingInt(Pair::getKey);
    // Arrays.sort on objects is stable, so functions on equal field indexes keep their relative
    // order. For example, fields {3, 1} with functions {f, g} become {1, 3} with {g, f}.
    Arrays.sort(members, comparator);

    // Rebuild the field arrays
    for (int fieldIdx = from, memberIdx = 0; memberIdx < members.length; ++fieldIdx, ++memberIdx) {
      // Both arrays are modified in place. The caller's arrays hold the sorted result.
      fields[fieldIdx] = members[memberIdx].getLeft().intValue();
      functions[fieldIdx] = members[memberIdx].getRight();
    }
  }

  /**
   * Wraps a dictionary from an initial field space to a target field space.
   *
   * @param dictionary the dictionary to translate
   * @param initialFields the initial fields
   * @param translatedFields the fields in the target field space
   * @param fieldMapping map from initial (key) to mapped (value) field space
   * @return the dictionary wrapper
   */
  public static IWritableDictionary<int[]> translateDictionary(
      final IWritableDictionary<int[]> dictionary,
      final int[] initialFields,
      final int[] translatedFields,
      TIntIntMap fieldMapping) {

    // this array contains the index of the i-th sub attribute of the initial dictionary in its translated form
    final int[] mapping = new int[initialFields.length];
    // mapping has one entry per initial field.
    for (int i = 0; i < mapping.length; ++i) {
      // Search the translated sub-attribute index
      int idx = QfsArrays.indexOf(translatedFields, fieldMapping.get(initialFields[i]));
      mapping[i] = idx;
    }
    return DictionaryFactory.wrapDicRecursively(dictionary, mapping);
  }

  /**
   * Creates a partition and cartesian product dimension from a field description and an {@link IPartitioningFormat}.
   *
   * @param <T>            type of the partitioning
   * @param fieldNames     The names of the fields the partitioning is based on.
   * @param fieldFunctions The descriptions of the functions applied to the fields.
   * @param format         {@link IPartitioningFormat} which contains the value of the fields provided.
   * @param constructor    a function that creates an instance in a cartesian dimension.
   * @return the instance created by <code>constructor</code>
   * @see #createCartesianPartition(int[], IntIntFunction[], BiFunction)
   */
  public static <T> T createCartesianPartition(
          final List<String> fieldNames,
          final List<IPartitioningFunctionDescription> fieldFunctions,
          final IPartitioningFormat format,
          final BiFunction<int[], IntIntFunction[], T> constructor) {
    // Names and functions are paired by position, so both lists are expected to have the same
    // length and order.
    final int[] fields = fieldNames.stream().mapToInt(format::getRecordFieldIndex).toArray();
    final IntIntFunction[] functions = fieldFunctions.stream().map(IPartitioningFunctionDescription::toFunction).toArray(IntIntFunction[]::new);

    return createCartesianPartition(fields, functions, constructor);
  }

  /**
   * Creates a partition and cartesian product dimension from a field IDs/functions pair.
   *
   * @param fields         The IDs of the fields to use in respect with the functions
   * @param functions      The functions applied to the fields
   * @param constructor    a function that creates an instance in a cartesian dimension.
   * @param <T>            type of the partitioning
   * @return the instance created by <code>constructor</code>
   * @see #createCartesianPartition(List, List, IPartitioningFormat, BiFunction)
   */
  public static <T> T createCartesianPartition(int[] fields,
                                               IntIntFunction[] functions,
                                               BiFunction<int[], IntIntFunction[], T> constructor) {
    // Should not sort every time otherwise we loose track of the insertion order.
    if (!QfsArrays.isSorted(fields)) {
      // We need the function fields to be sorted as every other field array
      // in the code base because we will compute the combination product id
      // with a sorted set of fields. The product ID of the result set will
      // then be computed based on the keys of the result partitions, sorted
      // by combination product id.
      // The combination must therefore use the same field sorting as the
      // computation of the partition ID.
      sortFieldsAndFunctions(fields, functions, 0, fields.length);
    }
    return constructor.apply(fields, functions);
  }

  /**
   * Returns if the given partitioning corresponds to a constant function, meaning only one
   * partition.
   *
   * @param partitioningFunction the partitioning
   * @return true if it is a constant partitioning
   */
  public static boolean isConstantFunctionPartitioning(IPartitioningFunctionDescription partitioningFunction) {
    // A reference comparison is enough here: ConstantFunction's constructor is private and
    // INSTANCE is the only instance created.
    return partitioningFunction.toFunction() == ConstantFunction.INSTANCE;
  }

  /**
   * A {@link com.selsaren.store.part.IntIntFunction} representing basic modulo along a field.
   *
   * Design notes: in order to benefit from the compiler optimizations, when adding dimensions
   * we may store specialized instances of {@link ModuloFunction}. eg {@link PowerOfTwoModuloFunction}.
   */
  public static class ModuloFunction implements IntIntFunction, Serializable {

    /**
     * Keep this value stable so that previously serialized instances remain readable.
     */
    private static final long serialVersionUID = 56L;

    public static final String FUNCTION_NAME = "hash";

    protected final int modulo;

    protected ModuloFunction(int modulo) {
      // The modulo is validated before it is stored, so every instance holds a modulo accepted by
      // ModuloFunctionDescription.
      ModuloFunctionDescription.validate(modulo);
      this.modulo = modulo;
    }

    /**
     * Overridden method for {@link IntIntFunction#isInvertible()}.
     *
     * @return true if the function can be inverted
     */
    @Override
    public boolean isInvertible() {
      // From an integer modulo, there is no way back
      return false;
    }

    /**
     * Overridden method for {@link IntIntFunction#inverse(int)}.
     *
     * @param output the output partitioning value
     * @return the input partitioning value
     */
    @Override
    public int inverse(int output) {
      throw new UnsupportedOperationException();
    }

    /**
     * Overridden method for {@link IntIntFunction#getCardinality()}.
     *
     * @return the number of distinct possible partitioning values that this function can return
     */
    @Override
    public int getCardinality() {
      // Outputs range from 0 to modulo - 1. For example, modulo 5 gives 5 possible values.
      return this.modulo;
    }

    /**
     * Overridden method for {@link IntIntFunction#isFunctionOf(IntIntFunction)}.
     *
     * @param other Another {@link IntIntFunction}
     * @return true if this function is a function of the other
     */
    @Override
    public boolean isFunctionOf(IntIntFunction other) {
      if (other instanceof ModuloFunction) {
        // Knowing x % 8 determines x % 4 because 8 % 4 == 0. So hash4 is a function of hash8, but
        // hash8 is not a function of hash4.
        return (((ModuloFunction)other).modulo % this.modulo) == 0;
      }
      // An invertible other lets the original input be recovered, and the modulo can then be
      // applied to it.
      return other.isInvertible();
    }

    /**
     * Overridden method for {@link IntIntFunction#compute(int)}.
     *
     * @param input the known partitioning value
     * @return the partitioning value computed by the function
     */
    @Override
    public int compute(int input) {
      checkInputPartitioningValue(input);
      // For example, with modulo 5, input 13 gives 3.
      return input % this.modulo;
    }

    @Override
    public int compute(final IntIntFunction other, int otherOutput) {
      checkInputPartitioningValue(otherOutput);
      if (other instanceof ModuloFunction) {
        // Only meaningful when this.isFunctionOf(other) holds. For example, if other is hash8 with
        // output 5, then 5 % 4 = 1, which equals x % 4 for any x where x % 8 = 5.
        return otherOutput % this.modulo;
      } else if (other.isInvertible()) {
        return compute(other.inverse(otherOutput));
      } else {
        // A non-modulo function that cannot be inverted gives no way to recover the input.
        throw new IllegalStateException();
      }
    }

    /**
     * Overridden method for {@link IntIntFunction#getDescription()}.
     */
    @Override
    public IPartitioningFunctionDescription getDescription() {
      return new ModuloFunctionDescription(this.modulo);
    }

    /** Overridden method for {@link IPrettyToStringObject#toHumanString(Collection)}.
     *
     * @param fields field names */
    @Override
    public String toHumanString(final Collection<String> fields) {
      return this + "(" + String.join(", ", fields) + ")";
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + this.modulo;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      // getClass is used rather than instanceof, so a ModuloFunction and a
      // PowerOfTwoModuloFunction with the same modulo are never equal.
      if (getClass() != obj.getClass()) {
        return false;
      }
      ModuloFunction other = (ModuloFunction) obj;
      return this.modulo == other.modulo;
    }

    @Override
    public String toString() {
      // For example, modulo 8 prints as "hash8", and toHumanString then gives "hash8(a, b)".
      return FUNCTION_NAME + this.modulo;
    }
  }

  /**
   * {@link ModuloFunction} specialization, optimized for powers of two modulos.
   *
   * This function implementation uses the <code>and</code> operator instead of the
   * <code>mod</code> operator.
   */
  public static class PowerOfTwoModuloFunction extends ModuloFunction {
    private static final long serialVersionUID = 1L;

    /* The modulo number high bits erased and lower bits set to one, so that we can compute the modulo via a simple <code>and</code>. */
    final int mask;

    protected PowerOfTwoModuloFunction(final int modulo) {
      // The base constructor validates the modulo first. The power-of-two check is applied only
      // after that.
      super(modulo);
      if (!UnsafeUtil.isPowerOfTwo(modulo)) {
        throw new IllegalArgumentException("The modulo " + modulo + " is not a power of two. Use " + ModuloFunction.class.getName() + " instead.");
      }
      // For example, modulo 8 gives mask 7 (binary 111).
      this.mask = modulo - 1;
    }

    @Override
    public int compute(int input) {
      checkInputPartitioningValue(input);
      // For non-negative inputs this matches input % modulo. For example, 13 & 7 = 5 = 13 % 8.
      return input & this.mask;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + this.mask;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!super.equals(obj)) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      PowerOfTwoModuloFunction other = (PowerOfTwoModuloFunction) obj;
      return this.mask == other.mask;
    }
  }

  /**
   * An {@link IntIntFunction} -- designed to be entirely invertible -- which simply returns the identity of the input partitioning value.
   *
   * Gives the means to ascertain partitioning values without filtering them.
   */
  public static class IdentityFunction implements IntIntFunction {

    /** Singleton instance of {@link IdentityFunction}. */
    public static final IdentityFunction INSTANCE = new IdentityFunction();

    /** Constant function name */
    public static final String FUNCTION_NAME = "value";

    /**
     * Private constructor.
     */
    private IdentityFunction() {
      // prevent instantiation
    }

    /**
     * Overridden method for {@link IntIntFunction#isInvertible()}.
     *
     * @return true if the function can be inverted
     */
    @Override
    public boolean isInvertible() {
      return true;
    }

    /**
     * Overridden method for {@link IntIntFunction#inverse(int)}.
     *
     * @param output the output partitioning value
     * @return the input partitioning value
     */
    @Override
    public int inverse(int output) {
      return output;
    }

    /**
     * Overridden method for {@link IntIntFunction#getCardinality()}.
     *
     * @return the number of distinct possible partitioning values that this function can return
     */
    @Override
    public int getCardinality() {
      // The number of distinct values is not known
      return -999;
    }

    /**
     * Overridden method for {@link IntIntFunction#isFunctionOf(IntIntFunction)}.
     *
     * @param other Another {@link com.selsaren.store.part.IntIntFunction}
     * @return true if this function is a function of the other
     */
    @Override
    public boolean isFunctionOf(IntIntFunction other) {
      // The identity can only be derived from a function whose input can be recovered.
      return other.isInvertible();
    }

    /**
     * Overridden method for {@link IntIntFunction#compute(int)}.
     *
     * @param input the known partitioning value
     * @return the partitioning value computed by the function
     */
    @Override
    public int compute(int input) {
      checkInputPartitioningValue(input);
      return input;
    }

    @Override
    public int compute(final IntIntFunction other, int otherOutput) {
      checkInputPartitioningValue(otherOutput);
      // This throws whatever other.inverse throws when other is not invertible. Modulo and
      // constant functions throw UnsupportedOperationException.
      return other.inverse(otherOutput);
    }

    /** Overridden method for {@link IPrettyToStringObject#toHumanString(Collection)}.
     *
     * @param fields field names */
    @Override
    public String toHumanString(final Collection<String> fields) {
      return FUNCTION_NAME + "(" + String.join(", ", fields) + ")";
    }

    @Override
    public String toString() {
      return FUNCTION_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IPartitioningFunctionDescription getDescription() {
      return IdentityFunctionDescription.INSTANCE;
    }

  }

  /**
   * An {@link IntIntFunction} which returns a constant value.
   *
   * Gives the means to have only one partition.
   */
  public static class ConstantFunction implements IntIntFunction {

    /** Singleton instance of {@link ConstantFunction}. */
    public static final ConstantFunction INSTANCE = new ConstantFunction();

    /** Constant function name */
    public static final String FUNCTION_NAME = "constant";

    /**
     * Private constructor.
     */
    private ConstantFunction() {
      // prevent instantiation
    }

    /**
     * Overridden method for {@link IntIntFunction#isInvertible()}.
     *
     * @return true if the function can be inverted
     */
    @Override
    public boolean isInvertible() {
      return false;
    }

    /**
     * Overridden method for {@link IntIntFunction#inverse(int)}.
     *
     * @param output the output partitioning value
     * @return the input partitioning value
     */
    @Override
    public int inverse(int output) {
      throw new UnsupportedOperationException();
    }

    /**
     * Overridden method for {@link IntIntFunction#getCardinality()}.
     *
     * @return the number of distinct possible partitioning values that this function can return
     */
    @Override
    public int getCardinality() {
      // The constant partitioning doesn't partition anything
      return 1;
    }

    /**
     * Overridden method for {@link IntIntFunction#isFunctionOf(IntIntFunction)}.
     *
     * @param other Another {@link IntIntFunction}
     * @return true if this function is a function of the other
     */
    @Override
    public boolean isFunctionOf(IntIntFunction other) {
      // May not be always true, but in practice, it is
      return true;
    }

    /**
     * Overridden method for {@link IntIntFunction#compute(int)}.
     *
     * @param input the known partitioning value
     * @return the partitioning value computed by the function
     */
    @Override
    public int compute(int input) {
      checkInputPartitioningValue(input);
      // Every input maps to partition 0, so all records share a single partition.
      return 0;
    }

    @Override
    public int compute(IntIntFunction other, int otherOutput) {
      checkInputPartitioningValue(otherOutput);
      // The other function's output is irrelevant, because the result is always partition 0.
      return 0;
    }

    /** Overridden method for {@link IPrettyToStringObject#toHumanString(Collection)}.
     *
     * @param fields field names */
    @Override
    public String toHumanString(final Collection<String> fields) {
      return FUNCTION_NAME;
    }

    @Override
    public String toString() {
      return FUNCTION_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IPartitioningFunctionDescription getDescription() {
      return ConstantFunctionDescription.INSTANCE;
    }

  }

  /**
   * Creates a reduced copy of a given {@link IPartitioning}.
   * 
   * @param partitioning the partitioning.
   * @param selectedFields the selected fields.
   * @return the reduced partitioning
   */
  public static IPartitioning reducePartitioning(final IPartitioning partitioning, final int[] selectedFields) {
    // This delegates to the partitioning. The given partitioning is not modified.
    return partitioning.createReducedPartitioning(selectedFields);
  }

  /**
   * Helper class to convert between IDs in both partitioning.
   */
  public static class ReducedPartitioningFunction {

    /** The non-reduced partitioning */
    protected final IPartitioning originalPartitioning;

    /** The reduced partitioning */
    protected final IPartitioning reducedPartitioning;

    /** Mapping between the fields from the original partitioning to the fields from the reduced one (identity mapping) */
    protected final TIntIntMap selectedFieldIdentityMap;

    /**
     * Constructor that creates a reduced copy of a given partitioning
     * @param originalPartitioning the partitioning
     * @param selectedFields the selected fields
     */
    public ReducedPartitioningFunction(final IPartitioning originalPartitioning, final int[] selectedFields) {
      this.originalPartitioning = originalPartitioning;
      this.reducedPartitioning = reducePartitioning(originalPartitioning, selectedFields);
      // Reduced fields keep their original indexes, so each selected field maps to itself.
      this.selectedFieldIdentityMap = createIdentityMapping(selectedFields);
    }

    /**
     * Returns the partition ID in the reduced partitioning, from a partition ID from the original partitioning.
     *
     * @param partitionId the original partition ID
     * @return the partition ID from the reduced partitioning
     */
    public int getReducedPartitionId(final int partitionId) {
      return this.reducedPartitioning.getPartitionId(this.originalPartitioning, this.selectedFieldIdentityMap, partitionId);
    }

    /**
     * Returns the set of partition IDs in the original partitioning, from a single partition ID from the reduced partitioning.
     *
     * @param reducedPartitionId the reduced partition ID
     * @return the set of partition IDs from the original partitioning that have values for all the fields listed in the reduced partitioning and that would be mapped on that reduced partition
     */
    public TIntSet getOriginalPartitionId(final int reducedPartitionId) {
      return this.originalPartitioning.getOriginalPartitionIds(this.reducedPartitioning, reducedPartitionId);
    }

    /**
     * Checks if a field is partitioned by value in the reduced partitioning.
     *
     * @param field the field to check
     * @return true if the field is partitioned by value in the reduced partitioning
     */
    public boolean isPartitionedByValue(int field) {
      // containsKey is checked first, so a field dropped by the reduction reports false even if
      // the original partitions by its value.
      return selectedFieldIdentityMap.containsKey(field) && this.originalPartitioning.isPartitionedByValue(field);
    }

    /**
     * Appends the help comment to debug the location of partitions of a parent partitioning,
     * compared to the location of partitions in the reduced partitioning.
     *
     * @param numPools the number of NUMA nodes available
     * @param originalPartitioningNumaSelector the {@link INumaNodeSelector} of the parent partitioning
     * @param reducedPartitioningNumaNodes the NUMA nodes the different partitions of the reduced partitioning
     * @param original the parent string to help identifying the parent partitioning we are talking about
     * @param reduced the parent string to help identifying the implied partitioning we are talking about
     * @param stringBuilder the string builder to which to write the help comment
     */
    public void appendNuma(int numPools, INumaNodeSelector originalPartitioningNumaSelector, TIntIntMap reducedPartitioningNumaNodes, String original, String reduced, StringBuilder stringBuilder) {
      final TIntSet childPools = new TIntHashSet();
      final TableBuilder tb = new TableBuilder();
      // A one-element array is used because the lambdas below cannot reassign a captured local
      // boolean.
      final boolean[] perfect = new boolean[] {true};

      reducedPartitioningNumaNodes.forEachEntry((childId, childNumaNode) -> {
        // Node numbers are folded into the available pools. For example, node 5 with 4 pools lands
        // in pool 1.
        final int childPool = childNumaNode % numPools;
        childPools.add(childPool);
        getOriginalPartitionId(childId).forEach(parentId -> {
          final int parentPool = originalPartitioningNumaSelector.getNumaNode(parentId) % numPools;

          if (parentPool != childPool) {
            // The table header is written only on the first mismatch. If every pool matches, no
            // table is started.
            if (perfect[0]) {
              tb.startTable(new int[] {30, 30, 30, 30});
              tb.addCells(ITableBuilder.Orientation.CENTER, original + " Id", original + " pool", reduced + " Id", reduced + " pool");
              tb.addLineSeparator();
            }

            perfect[0] = false;
            tb.addCells(ITableBuilder.Orientation.RIGHT, parentId, parentPool, childId, childPool);
          }
          // Returning true keeps the Trove iteration going over all entries.
          return true;
        });
        return true;
      });

      if (perfect[0]) {
        stringBuilder.append("All partitions of ").append(reduced)
                .append(" are located on the same Numa Node as the").append(" corresponding partition of ")
                .append(original);
      } else {
        stringBuilder.append("Some partitions of the ").append(reduced)
                .append(" are NOT located on the same NUMA ")
                .append("Node as the corresponding partition of ")
                .append(original);
        tb.endTableAndAppend(stringBuilder);
      }

      // Only pools of partitions listed in reducedPartitioningNumaNodes are counted. With 4 pools
      // and pools {0, 1} used, the warning is appended.
      if (childPools.size() != numPools) {
        stringBuilder.append("WARNING: Not all of the available pools are").append(" used for ").append(reduced).append(". Available: ")
                .append(numPools).append(" pools, used: ")
                .append(childPools);
      }
    }

    /**
     * @return the reduced partitioning
     */
    public IPartitioning getReducedPartitioning() {
      return this.reducedPartitioning;
    }
  }
}
