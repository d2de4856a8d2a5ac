/*
 * Extends the basic serializable aggregate function with a decontributor lambda, so contributions
 * can be removed. createAggregation builds the same kind of anonymous aggregation as the parent,
 * but its feed binding receives both contributor and decontributor; merging aggregates still uses
 * only the merger. withRemovalSupport returns this instance instead of throwing. Its own
 * Serializer adds the decontributor to the stream between the merger and the terminate function.
 * Streams from this Serializer and the parent's therefore have different layouts and rebuild
 * different classes.
 */
package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.ixdaro.agg.IUserDefinedAggregation;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.UserDefinedAggregationBinding;
import com.selsaren.agg.impl.UserDefinedAggregationWithRemovalFeedBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.chunk.impl.ColumnsReaderWithCursor;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeReadableColumn;
import com.selsaren.serialization.SerializableBiConsumer;
import com.selsaren.serialization.SerializableFunction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.List;

/**
 * A serializable user-defined aggregate function that can be 'disaggregated', i.e. the aggregated value can be 'un-contributed'.
 *
 */
public class SerializableUserDefinedAggregateFunctionWithRemoval extends SerializableUserDefinedAggregateFunction {


	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/** the method to remove a contribution */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor;

	/**
	 * The parent stores the shared pieces; only the decontributor is kept here, as given, with
	 * nothing checking it against the contributor.
	 */
	public SerializableUserDefinedAggregateFunctionWithRemoval(String pluginKey, int[] bufferTypes, SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor, SerializableBiConsumer<IArrayReader, IWritableBuffer> merger, SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor, SerializableFunction<IArrayReader, ?> terminateFunction, int aggType) {
		super(pluginKey, bufferTypes, contributor, merger, terminateFunction, aggType);
		this.decontributor = decontributor;
	}

	@Override
	public IUserDefinedAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes) {
		// Only bindSources differs from the parent; the base aggregation receives the same buffer
		// types, terminate function and output type.
		return new AUserDefinedAggregation(
				sourceIdentifiers,
				sourceTypes,
				this,
				this.bufferTypes,
				this.terminateFunction,
				this.outputType) {

			@Override
			public IAggregationBinding bindSources(IArrayReader[] sources, IArrayWriter aggregates) {
				// Unlike the parent, the feed binding gets the decontributor as well as the
				// contributor, over the same cursor across all source readers.
				return new UserDefinedAggregationWithRemovalFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						SerializableUserDefinedAggregateFunctionWithRemoval.this.contributor,
						SerializableUserDefinedAggregateFunctionWithRemoval.this.decontributor);
			}

			@Override
			public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter aggregates) {
				// Same as the parent: only the merger is passed, and the decontributor plays no
				// part in combining aggregates.
				return new UserDefinedAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						SerializableUserDefinedAggregateFunctionWithRemoval.this.merger);
			}

		};	}

	/**
	 * Callers asking for removal support get this same object and its lambdas back.
	 */
	@Override
	public IUserDefinedAggregateFunction withRemovalSupport() {
		return this;
	}

	/**
	 * Overridden because the parent's Serializer would drop the decontributor and rebuild a parent
	 * instance, losing removal support after a round trip.
	 */
	@Override
	public Object writeReplace(ObjectOutput out) throws ObjectStreamException {
		return new Serializer(SerializableUserDefinedAggregateFunctionWithRemoval.this);
	}

	/**
	 * Serializable to save and restore the important information.
	 */
	private static class Serializer implements Externalizable {

		/** the underlying serializable*/
		SerializableUserDefinedAggregateFunctionWithRemoval aggFun;

		/**
		 * Public no-argument constructor required by Externalizable; readExternal fills aggFun
		 * afterwards.
		 */
		public Serializer() {
		}

		Serializer(SerializableUserDefinedAggregateFunctionWithRemoval aggFun) {
			this.aggFun = aggFun;
		}

		/**
		 * Substitutes the rebuilt function for the Serializer once reading completes.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.aggFun;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Writes the parent's header (key, count, buffer types, output type), then four
			// objects: contributor, merger, decontributor, terminate function.
			final SerializableUserDefinedAggregateFunctionWithRemoval aggFun = this.aggFun;
			out.writeUTF(aggFun.key);
			out.writeInt(aggFun.bufferTypes.length);
			for (int i = 0; i < aggFun.bufferTypes.length; i++) {
				out.writeInt(aggFun.bufferTypes[i]);
			}
			out.writeInt(aggFun.outputType);
			out.writeObject(aggFun.contributor);
			out.writeObject(aggFun.merger);
			// This slot sits between merger and terminate function; swapping it with the merger
			// would go unnoticed on read, since both have the same type.
			out.writeObject(aggFun.decontributor);
			out.writeObject(aggFun.terminateFunction);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final String key = in.readUTF();
			// A negative count from the stream makes the allocation throw
			// NegativeArraySizeException.
			final int bufferSize = in.readInt();
			final int[] bufferTypes = new int[bufferSize];
			for (int i = 0; i < bufferSize; i++) {
				bufferTypes[i] = in.readInt();
			}
			final int aggDataType = in.readInt();
			try {
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				// Read from the slot writeExternal fills; because it shares the merger's type, the
				// cast cannot catch a misordered stream.
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				final SerializableFunction<IArrayReader, ?> terminateFunction = (SerializableFunction<IArrayReader, ?>) in.readObject();
				// Rebuilds this class, not the parent, so the result still supports removal.
				this.aggFun = new SerializableUserDefinedAggregateFunctionWithRemoval(key, bufferTypes, contributor, merger, decontributor, terminateFunction, aggDataType);
			} catch (ClassNotFoundException e) {
				// A missing lambda class is rethrown unchecked, so callers see
				// IxdaRoRuntimeException rather than ClassNotFoundException.
				throw new IxdaRoRuntimeException("Could not deserialize the requested UDAF", e);
			}
		}
	}


}
