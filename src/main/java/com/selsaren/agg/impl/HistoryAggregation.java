/*
 * Builds aggregates whose cells each hold an IHistory object instead of a primitive value. The
 * chunk factory allocates ChunkHistory chunks, and fresh histories come from the aggregation
 * function for the input data type. bindSource feeds raw source values into one history with
 * contribute, while bindAggregates combines whole histories with merge. In both bindings
 * disaggregate passes true where aggregate passes false.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IDecoratedArray;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

public class HistoryAggregation extends AAggregation<IHistoryAggregationFunction> {

	public HistoryAggregation(String commitId, IHistoryAggregationFunction function, int sourceDataType, int aggregatedDataType) {
		super(commitId, function, sourceDataType, aggregatedDataType);
	}

	@Override
	public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
		return new ChunkFactory<>(sparse, allocationSettings, (allocator, settings, capacity) -> new ChunkHistory<>(this.getAggregationFunction(), this.getInputDataType(), capacity));
	}

	/**
	 * Asks the function for an empty history of the input type; both bindings call it whenever a
	 * destination cell must start over.
	 */
	protected IHistory createHistory() {
		return this.getAggregationFunction().createHistory(this.getInputDataType());
	}

	@Override
	public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
		// The destination must be a decorated array of IHistory, otherwise this cast throws
		// ClassCastException.
		return new HistoryFeedBinding(source, (IDecoratedArray<IHistory, ?>) destination);
	}

	protected class HistoryFeedBinding extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IDecoratedArray<IHistory, ?> output;

		protected HistoryFeedBinding(IArrayReader input, IDecoratedArray<IHistory, ?> output) {
			this.input = input;
			this.output = output;
		}

		public void copy(int srcAddress, int dstAddress) {
			// aggregate reads the history already stored at dstAddress, so a fresh one must be
			// stored first; copy thus yields an empty history plus one source value.
			output.setDecoratedValue(dstAddress, createHistory());
			aggregate(srcAddress, dstAddress);
		}

		public void aggregate(int srcAddress, int dstAddress) {
			final IHistory outputHistory = output.getDecoratedValue(dstAddress);
			outputHistory.contribute(false, input.read(srcAddress));
		}

		public void disaggregate(int srcAddress, int dstAddress) {
			final IHistory outputHistory = output.getDecoratedValue(dstAddress);
			outputHistory.contribute(true, input.read(srcAddress));
		}
	}
	
	@Override
	public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
		// Both sides must be history arrays, since merging reads and writes whole histories.
		return new HistoryBinding((IDecoratedArray<IHistory, ?>) source, (IDecoratedArray<IHistory, ?>) destination);
	}
	
	public class HistoryBinding extends AAggregationBinding {
		final protected IDecoratedArray<IHistory, ?> input;
		final protected IDecoratedArray<IHistory, ?> output;

		protected HistoryBinding(IDecoratedArray<IHistory, ?> input, IDecoratedArray<IHistory, ?> output) {
			this.input = input;
			this.output = output;
		}

		public void copy(int srcAddress, int dstAddress) {
			try {
				// A null source cell yields an empty history rather than null, so later aggregate
				// calls on this destination find a history to merge into.
				if (input.isNull(srcAddress)) {
					output.setDecoratedValue(dstAddress, createHistory());
				} else {
					final IHistory inputHistory = input.getDecoratedValue(srcAddress);
					// Stores a clone rather than the source instance, so the two cells do not
					// share one object.
					output.setDecoratedValue(dstAddress, inputHistory.clone());
				}
			} catch (Throwable e) {
				// Any throwable raised above is rethrown as it is, not wrapped, even when it is a
				// checked exception.
				throw sneakyThrow(e);
			}
		}

		public void aggregate(int srcAddress, int dstAddress) {
			// Null source cells add nothing; the destination history is left as it is.
			if (!input.isNull(srcAddress)) {
				final IHistory inputHistory = input.getDecoratedValue(srcAddress);
				final IHistory outputHistory = output.getDecoratedValue(dstAddress);
				outputHistory.merge(false, inputHistory);
			}
		}

		public void disaggregate(int srcAddress, int dstAddress) {
			if (!input.isNull(srcAddress)) {
				final IHistory inputHistory = input.getDecoratedValue(srcAddress);
				final IHistory outputHistory = output.getDecoratedValue(dstAddress);
				outputHistory.merge(true, inputHistory);
			}
		}

	}
	
	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
	    // The cast is erased at run time, so the original object is thrown; the RuntimeException
	    // return type only lets callers write throw sneakyThrow(e) where the compiler expects a
	    // statement that ends the method.
	    throw (T) t;
	} 
}
