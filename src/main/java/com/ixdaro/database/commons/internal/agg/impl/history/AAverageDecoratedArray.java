package com.ixdaro.database.commons.internal.agg.impl.history;

import com.ixdaro.database.commons.internal.agg.impl.AReadOnlyDecoratedArray;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.impl.AvgFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;

/**
 * Abstract implementation of a decorated column of the {@link AvgFunction} field. This column enables to create an average sum from two
 * columns: one representing the sum and the other representing the count. This is the base class for implementation of an average sum of
 * various kind of decorated columns.
 *
 */
public abstract class AAverageDecoratedArray extends AReadOnlyDecoratedArray<Object> {

    /**
     * The underlying column corresponding to the sum of the avg field.
     */
    protected final IArrayReader sumColumn;

    /**
     * The underlying column corresponding to the count of the avg field.
     */
    protected final IArrayReader countColumn;

    /**
     * Returns the decorated column that decorates the provided column with a decorated History values for an average
     * measure.
     *
     * @param sumColumn  The column that points to each detail values.
     * @param countColumn the column that points to each counts.
     * @param dataType The {@link Types} type of the value in the column.
     * @return The column which values are {@link IHistory}.
     */
    public static AAverageDecoratedArray getAverageDecoratedArray(
            final IArrayReader sumColumn,
            final IArrayReader countColumn,
            final int dataType) {
        // Array types are dispatched on their element type and other types on their physical type.
        // Both are derived once, up front.
        final boolean isArrayType = Types.isArray(dataType);
        final int resolvedDataType = Types.getPhysicalType(dataType);
        final int elementType = Types.getContentType(dataType);
        if (isArrayType) {

            // Each listed element type gets a history that averages vectors of that primitive
            // type. Any other element type falls through to the exception below.
            switch (elementType) {
                case 96: // double
                    return new DoubleArrayAverageDecoratedArray(sumColumn, countColumn);
                case 64: // long
                    return new LongArrayAverageDecoratedArray(sumColumn, countColumn);
                case 48: // int
                    return new IntArrayAverageDecoratedArray(sumColumn, countColumn);
                case 80: // float
                    return new FloatArrayAverageDecoratedArray(sumColumn, countColumn);
                default:
                    break;
            }

        } else if (resolvedDataType == 96
                || resolvedDataType == 80
                || resolvedDataType == 48
                || resolvedDataType == 64
                || resolvedDataType == 128) {
            // Every accepted scalar type is averaged through the same history, which receives the
            // sum as a double.
            return new NumberAverageDecoratedArray(sumColumn, countColumn);
        }

        // Reached for array element types not listed above and for scalar types outside the
        // accepted set.
        throw new IllegalArgumentException("Unsupported data type: " + Types.toString(dataType));
    }

    /**
     * Constructor.
     *
     * @param sumColumn Column pointing to the sum of this AVG field.
     * @param countColumn the column pointing to the count of this AVG field.
     */
    protected AAverageDecoratedArray(final IArrayReader sumColumn, final IArrayReader countColumn) {
        this.sumColumn = sumColumn;
        this.countColumn = countColumn;
    }

    @Override
    public boolean isNull(final int position) {
        // Nullness comes from the sum column only; the count column is not consulted.
        return this.sumColumn.isNull(position);
    }

    /**
     * Return the count of elements which sum is located at the given position.
     *
     * @param position The position of the sum.
     * @return The count of this sum.
     */
    protected int getCount(final int position) {
        // The count is stored as a long but narrowed to int. A count of 2^31 would become
        // -2147483648.
        return (int) this.countColumn.readLong(position);
    }

    /**
     * Decorated column made from a column of {@link Number} and a column of {@link Long}. Used when input detail values handle primitive
     * types.
     *
     */
    private static class NumberAverageDecoratedArray extends AAverageDecoratedArray {

        /**
         * Constructor
         *
         * @param sumColumn Column pointing to the sum of this AVG field.
         * @param countColumn the column pointing to the count of this AVG field.
         */
        public NumberAverageDecoratedArray(final IArrayReader sumColumn, final IArrayReader countColumn) {
            super(sumColumn, countColumn);
        }

        @Override
        public IHistory getDecoratedValue(final int position) {
            // The sum is widened to double whatever its stored numeric type. For example, a long
            // sum of 10 with a count of 4 gives a history holding 10.0 and 4.
            final double sum = ((Number) this.sumColumn.read(position)).doubleValue();
            return new AvgFunction.NumberHistory(getCount(position), sum);
        }
    }

    /**
     * Decorated column made from a column of {@link IVector} of double and a column of long [count]. Used when input detail values handle
     * vector type of decimal value.
     *
     */
    private static class DoubleArrayAverageDecoratedArray extends AAverageDecoratedArray {

        /**
         * Constructor
         *
         * @param sumColumn Column pointing to the sum of this AVG field.
         * @param countColumn the column pointing to the count of this AVG field.
         */
        public DoubleArrayAverageDecoratedArray(final IArrayReader sumColumn, final IArrayReader countColumn) {
            super(sumColumn, countColumn);
        }

        @Override
        public IHistory getDecoratedValue(final int position) {
            // The sum cell holds one vector of per-index sums. All indices share the single count
            // from the count column.
            final IVector sum = (IVector) this.sumColumn.read(position);
            return new AvgFunction.DoubleVectorHistory(getCount(position), sum);
        }
    }

    /**
     * Decorated column made from a column of {@link IVector} of long and a column of long [count]. Used when input detail values handle
     * vector type of long value.
     *
     */
    private static class LongArrayAverageDecoratedArray extends AAverageDecoratedArray {

        /**
         * Constructor..
         *
         * @param sumColumn Column pointing to the sum of this AVG field.
         * @param countColumn the column pointing to the count of this AVG field.
         */
        public LongArrayAverageDecoratedArray(final IArrayReader sumColumn, final IArrayReader countColumn) {
            super(sumColumn, countColumn);
        }

        @Override
        public IHistory getDecoratedValue(final int position) {
            // Same layout as the double case: one vector of sums plus one shared count.
            final IVector sum = (IVector) this.sumColumn.read(position);
            return new AvgFunction.LongVectorHistory(getCount(position), sum);
        }
    }

    /**
     * Decorated column made from a column of {@link IVector} of int and a column of long [count]. Used when input detail values handle
     * vector type of integer value.
     *
     */
    private static class IntArrayAverageDecoratedArray extends AAverageDecoratedArray {

        /**
         * Constructor.
         *
         * @param sumColumn Column pointing to the sum of this AVG field.
         * @param countColumn the column pointing to the count of this AVG field.
         */
        public IntArrayAverageDecoratedArray(final IArrayReader sumColumn, final IArrayReader countColumn) {
            super(sumColumn, countColumn);
        }

        @Override
        public IHistory getDecoratedValue(final int position) {
            // Same layout as the double case: one vector of sums plus one shared count.
            final IVector sum = (IVector) this.sumColumn.read(position);
            return new AvgFunction.IntegerVectorHistory(getCount(position), sum);
        }
    }

    /**
     * Decorated column made from a column of {@link IVector} of float and a column of long [count]. Used when input detail values handle
     * vector type of float value.
     *
     */
    private static class FloatArrayAverageDecoratedArray extends AAverageDecoratedArray {

        /**
         * Constructor..
         *
         * @param sumColumn Column pointing to the sum of this AVG field.
         * @param countColumn the column pointing to the count of this AVG field.
         */
        public FloatArrayAverageDecoratedArray(final IArrayReader sumColumn, final IArrayReader countColumn) {
            super(sumColumn, countColumn);
        }

        @Override
        public IHistory getDecoratedValue(final int position) {
            // Same layout as the double case: one vector of sums plus one shared count.
            final IVector sum = (IVector) this.sumColumn.read(position);
            return new AvgFunction.FloatVectorHistory(getCount(position), sum);
        }
    }

}
