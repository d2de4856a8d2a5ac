/*
 * Variant of the serializable aggregate function whose aggregation is vector-based.
 * createAggregation builds an anonymous AUserDefinedVectorAggregation and hands its vectorIndexes
 * to both bindings, the feed binding with the contributor and the merge binding with the merger.
 * Construction, key, output type and the throwing withRemovalSupport all come from the parent. A
 * separate Serializer writes exactly the parent's field layout but rebuilds this class, so a round
 * trip keeps the vector bindings.
 */
package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.UserDefinedVectorAggregationBinding;
import com.selsaren.agg.impl.UserDefinedVectorAggregationFeedBinding;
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
 * Serializable vector aggregation.
 *
 */
public class SerializableUserDefinedVectorAggregateFunction extends SerializableUserDefinedAggregateFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/**
	 * Adds no state; this class differs from its parent only in the aggregation createAggregation
	 * returns.
	 */
	public SerializableUserDefinedVectorAggregateFunction(String key, int[] bufferTypes, SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor, SerializableBiConsumer<IArrayReader, IWritableBuffer> merger, SerializableFunction<IArrayReader, ?> terminateFunction, int outputType) {
		super(key, bufferTypes, contributor, merger, terminateFunction, outputType);
	}

	@Override
	public IUserDefinedAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes) {
		// Uses the vector base in place of AUserDefinedAggregation, with the same constructor
		// arguments as the parent.
		return new AUserDefinedVectorAggregation(
				sourceIdentifiers,
				sourceTypes,
				this,
				this.bufferTypes,
				this.terminateFunction,
				this.outputType) {

			@Override
			public IAggregationBinding bindSources(IArrayReader[] sources, IArrayWriter aggregates) {
				// vectorIndexes is a field the anonymous aggregation inherits, not one of this
				// function, so each aggregation passes its own value to its feed binding.
				return new UserDefinedVectorAggregationFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						SerializableUserDefinedVectorAggregateFunction.this.contributor,
						this.vectorIndexes);
			}

			@Override
			public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter aggregates) {
				// The merge binding reads the same vectorIndexes field as the feed binding, so
				// both bindings of one aggregation share that value.
				return new UserDefinedVectorAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						SerializableUserDefinedVectorAggregateFunction.this.merger,
						this.vectorIndexes);
			}
		};
	}

	/**
	 * Overridden because the parent's Serializer would rebuild a plain
	 * SerializableUserDefinedAggregateFunction, which builds non-vector aggregations.
	 */
	@Override
	public Object writeReplace(ObjectOutput out) throws ObjectStreamException {
		return new Serializer(SerializableUserDefinedVectorAggregateFunction.this);
	}

	/**
	 * Serializable to save and restore the important information.
	 */
	private static class Serializer implements Externalizable {

		/** the underlying serializable*/
		SerializableUserDefinedVectorAggregateFunction aggFun;

		/**
		 * Public no-argument constructor required by Externalizable.
		 */
		public Serializer() {
		}

		Serializer(SerializableUserDefinedVectorAggregateFunction aggFun) {
			this.aggFun = aggFun;
		}

		/**
		 * Returns the rebuilt vector function in place of the Serializer.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.aggFun;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// The payload layout is the parent's; only the Serializer class recorded by object
			// serialization tells the two apart on read.
			final SerializableUserDefinedVectorAggregateFunction aggFun = this.aggFun;
			out.writeUTF(aggFun.key);
			out.writeInt(aggFun.bufferTypes.length);
			for (int i = 0; i < aggFun.bufferTypes.length; i++) {
				out.writeInt(aggFun.bufferTypes[i]);
			}
			out.writeInt(aggFun.outputType);
			out.writeObject(aggFun.contributor);
			out.writeObject(aggFun.merger);
			out.writeObject(aggFun.terminateFunction);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final String key = in.readUTF();
			// A negative count throws NegativeArraySizeException at allocation, and zero yields an
			// empty buffer-type array.
			final int bufferSize = in.readInt();
			final int[] bufferTypes = new int[bufferSize];
			for (int i = 0; i < bufferSize; i++) {
				bufferTypes[i] = in.readInt();
			}
			final int aggDataType = in.readInt();
			try {
				// Only the raw interface is checked by these casts; an object of another type
				// throws ClassCastException, which the catch below does not handle.
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				final SerializableFunction<IArrayReader, ?> terminateFunction = (SerializableFunction<IArrayReader, ?>) in.readObject();
				// Rebuilding this class rather than the parent is why the parent's Serializer
				// cannot be reused.
				this.aggFun = new SerializableUserDefinedVectorAggregateFunction(key, bufferTypes, contributor, merger, terminateFunction, aggDataType);
			} catch (ClassNotFoundException e) {
				// A missing lambda class is rethrown unchecked, so callers see
				// IxdaRoRuntimeException rather than ClassNotFoundException.
				throw new IxdaRoRuntimeException("Could not deserialize the requested UDAF", e);
			}
		}
	}

}
