/*
 * Combines the vector aggregation with removal support. From its parent it inherits the
 * decontributor and a withRemovalSupport that returns this. createAggregation builds an
 * AUserDefinedVectorAggregation whose feed binding gets the contributor, the decontributor and the
 * aggregation's vectorIndexes, while the merge binding gets only the merger and the same
 * vectorIndexes. Its Serializer writes the removal layout, with the decontributor between merger
 * and terminate function. It rebuilds this class, so a round trip keeps both the vector bindings
 * and removal support.
 */
package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.UserDefinedVectorAggregationBinding;
import com.selsaren.agg.impl.UserDefinedVectorAggregationWithRemovalFeedBinding;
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
 * Serializable user-defined vector aggregation that supports removing contributions.
 * It is serialized through its matching Serializer.
 *
 */
public class SerializableUserDefinedVectorAggregateFunctionWithRemoval extends SerializableUserDefinedAggregateFunctionWithRemoval {

	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/**
	 * Only forwards to the parent; every field, the decontributor included, is held there.
	 */
	public SerializableUserDefinedVectorAggregateFunctionWithRemoval(String pluginKey, int[] bufferTypes, SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor, SerializableBiConsumer<IArrayReader, IWritableBuffer> merger, SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor, SerializableFunction<IArrayReader, ?> terminateFunction, int aggType) {
		super(pluginKey, bufferTypes, contributor, merger, decontributor, terminateFunction, aggType);
	}

	@Override
	public IUserDefinedAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes) {
		// Replaces the parent's non-vector aggregation with the vector base; the constructor
		// arguments stay the same.
		return new AUserDefinedVectorAggregation(
				sourceIdentifiers,
				sourceTypes,
				this,
				this.bufferTypes,
				this.terminateFunction,
				this.outputType) {

			@Override
			public IAggregationBinding bindSources(IArrayReader[] sources, IArrayWriter aggregates) {
				// The feed binding is the only one given the decontributor; vectorIndexes is the
				// anonymous aggregation's inherited field.
				return new UserDefinedVectorAggregationWithRemovalFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						SerializableUserDefinedVectorAggregateFunctionWithRemoval.this.contributor,
						SerializableUserDefinedVectorAggregateFunctionWithRemoval.this.decontributor,
						this.vectorIndexes);
			}

			@Override
			public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter aggregates) {
				// Merging uses the merger and the same vectorIndexes as the feed binding, with no
				// decontributor.
				return new UserDefinedVectorAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						SerializableUserDefinedVectorAggregateFunctionWithRemoval.this.merger,
						this.vectorIndexes);
			}
		};
	}

	/**
	 * Overrides the parent's writeReplace, whose Serializer would rebuild a non-vector instance
	 * from the same removal layout.
	 */
	@Override
	public Object writeReplace(ObjectOutput out) throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Serializable to save and restore the important information.
	 */
	private static class Serializer implements Externalizable {

		/** the underlying serializable*/
		SerializableUserDefinedVectorAggregateFunctionWithRemoval aggFun;

		/**
		 * Public no-argument constructor required by Externalizable; aggFun stays null until
		 * readExternal runs.
		 */
		public Serializer() {
		}

		Serializer(SerializableUserDefinedVectorAggregateFunctionWithRemoval aggFun) {
			this.aggFun = aggFun;
		}

		/**
		 * Hands back the rebuilt function so the stream yields it and not the Serializer.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.aggFun;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// The order must match readExternal: key, count, each buffer type, output type, then
			// contributor, merger, decontributor, terminate function.
			final SerializableUserDefinedVectorAggregateFunctionWithRemoval aggFun = this.aggFun;
			out.writeUTF(aggFun.key);
			out.writeInt(aggFun.bufferTypes.length);
			for (int i = 0; i < aggFun.bufferTypes.length; i++) {
				out.writeInt(aggFun.bufferTypes[i]);
			}
			out.writeInt(aggFun.outputType);
			out.writeObject(aggFun.contributor);
			out.writeObject(aggFun.merger);
			out.writeObject(aggFun.decontributor); // only difference to serialization of vector aggregation without removal 
			out.writeObject(aggFun.terminateFunction);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final String key = in.readUTF();
			// The count is taken from the stream; a negative value throws
			// NegativeArraySizeException at allocation.
			final int bufferSize = in.readInt();
			final int[] bufferTypes = new int[bufferSize];
			for (int i = 0; i < bufferSize; i++) {
				bufferTypes[i] = in.readInt();
			}
			final int aggDataType = in.readInt();
			try {
				// These casts check only the raw interface type; a mismatch throws
				// ClassCastException, which is not caught below.
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject(); // only difference to serialization of vector aggregation without removal 
				final SerializableFunction<IArrayReader, ?> terminateFunction = (SerializableFunction<IArrayReader, ?>) in.readObject();
				// Rebuilds this class, so the result keeps vector bindings and returns itself from
				// withRemovalSupport.
				this.aggFun = new SerializableUserDefinedVectorAggregateFunctionWithRemoval(key, bufferTypes, contributor, merger, decontributor, terminateFunction, aggDataType);
			} catch (ClassNotFoundException e) {
				// A missing lambda class is rethrown unchecked, so callers see
				// IxdaRoRuntimeException rather than ClassNotFoundException.
				throw new IxdaRoRuntimeException("Could not deserialize the requested UDAF", e);
			}
		}
	}
	
}
