/*
 * Defines an aggregation function plugin, registered under the approximate-count-distinct key,
 * whose results are always longs. The function creates an aggregation that stores results in long
 * chunks. That aggregation binds both source rows and already-aggregated rows through the same
 * binding class. The binding can only copy one long from an input position to an output position.
 * Merging or removing values throws, so each cell can hold only a count that was computed
 * elsewhere.
 */
package com.ixdaro.database.commons.internal.agg.function;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.impl.AAggregation;
import com.selsaren.agg.impl.AAggregationBinding;
import com.selsaren.agg.impl.AAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.syvirel.fwk.QuartetPluginValue;

/**
 * Contains utility methods regarding the approximate count distinct feature.
 */
public class ApproxCountDistinctUtil {

    /**
     * Key of the plugin which calculates the approximate count distinct.
     */
    public static final String APPROX_COUNT_DISTINCT_PLUGIN_KEY = "APPROX_COUNT_DISTINCT";

    /**
     * Private so the class is never instantiated; it only holds the key constant and the nested
     * types.
     */
    private ApproxCountDistinctUtil() {

    }

    /**
     * Approximate count distinct aggregation function.
     */
    @QuartetPluginValue(intf = IGenericAggregationFunction.class)
    public static class PivotApproxDistinctCountAggregationFunction extends AAggregationFunction {

        private static final long serialVersionUID = 60_000L;

        /** Constructor. */
        public PivotApproxDistinctCountAggregationFunction() {
            // The key given to the superclass and the one returned by key() are the same constant,
            // so both lookups by key agree.
            super(APPROX_COUNT_DISTINCT_PLUGIN_KEY);
        }

        @Override
        public String key() {
            return APPROX_COUNT_DISTINCT_PLUGIN_KEY;
        }

        @Override
        public int getAggregatedType(int inputDataType) {
            // The result type ignores the input type: a column of strings still yields a long
            // count.
            return Types.TYPE_LONG;
        }

        @Override
        public IAggregation createAggregation(String inputProperty, int inputDataType) {
            return new PivotApproxDistinctCountAggregation(inputProperty, this, inputDataType);
        }

    }

    private static class PivotApproxDistinctCountAggregation extends AAggregation<PivotApproxDistinctCountAggregationFunction> {

        /**
         * Constructor.
         */
        public PivotApproxDistinctCountAggregation(
                final String inputProperty,
                final PivotApproxDistinctCountAggregationFunction function,
                final int inputDataType) {
            // The output type here must match getAggregatedType, or chunk storage and declared
            // type would disagree.
            super(inputProperty, function, inputDataType, Types.TYPE_LONG);
        }

        @Override
        public IChunkFactory<?> createChunkFactory(final boolean usingOffHeap, final IAllocationSettings allocationSettings) {
            // Long chunks hold one distinct count per aggregate position.
            return ChunkFactories.longChunkFactory(usingOffHeap, allocationSettings, false);
        }

        @Override
        public IAggregationBinding bindSource(final IArrayReader data, final IArrayWriter aggregates) {
            // Source and aggregate bindings are identical, so source values must already be long
            // counts rather than raw values to count.
            return new ApproxDistinctCountAggregationBinding(data, aggregates);
        }

        @Override
        public IAggregationBinding bindAggregates(final IArrayReader aggregates, final IArrayWriter result) {
            return new ApproxDistinctCountAggregationBinding(aggregates, result);
        }

    }

    /**
     * Base for Approx Count Distinct bindings.
     */
    public static class ApproxDistinctCountAggregationBinding extends AAggregationBinding {

        /**
         * Input values to this binding.
         */
        protected final IArrayReader input;

        /**
         * Output vector of this binding.
         */
        protected final IArrayWriter output;

        /**
         * Constructor.
         *
         * @param input  Input values to this binding.
         * @param output Output vector of this binding.
         */
        public ApproxDistinctCountAggregationBinding(
                final IArrayReader input,
                final IArrayWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(final int from, final int to) {
            // Reads the long at input position from and writes it unchanged at output position to,
            // overwriting rather than combining.
            this.output.writeLong(to, this.input.readLong(from));
        }

        @Override
        public void aggregate(final int from, final int to) {
            // Distinct counts cannot be added. Two groups with 3 distinct values each may share
            // all or none of them, so their union has anywhere from 3 to 6.
            throw new IxdaRoRuntimeException("Cannot re-aggregate Approx Count Distinct.");
        }

        @Override
        public void disaggregate(final int from, final int to) {
            // For the same reason, removing a group's count cannot recover the remaining distinct
            // count.
            throw new IxdaRoRuntimeException("Cannot disaggregate Approx Count Distinct.");
        }
    }

}
