/*
 * Wraps user-supplied serializable lambdas into an aggregate function: a contributor that folds
 * source rows into a buffer, a merger that combines buffers, and a terminate function passed to
 * the aggregation base. createAggregation builds an anonymous aggregation. Its bindSources runs
 * the contributor over a cursor across the source readers, and its bindAggregates runs the merger
 * between composite columns. withRemovalSupport throws, because this class keeps no way to take a
 * contribution back out. The nested Serializer writes the key, buffer types, output type and the
 * three lambdas in a fixed order, rebuilds the function from them, and readResolve hands back the
 * rebuilt instance.
 */
package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.ixdaro.agg.IUserDefinedAggregation;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.UserDefinedAggregationBinding;
import com.selsaren.agg.impl.UserDefinedAggregationFeedBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.chunk.impl.ColumnsReaderWithCursor;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeReadableColumn;
import com.selsaren.serialization.SerializableBiConsumer;
import com.selsaren.serialization.SerializableFunction;
import com.syvirel.fwk.types.impl.PluginValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.List;

/**
 * Serializable user-defined aggregate function.
 *
 */
public class SerializableUserDefinedAggregateFunction extends PluginValue implements IUserDefinedAggregateFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/** the plugin key */
	protected final String key;

	/** the buffer's data types */
	protected final int[] bufferTypes;

	/** the aggregated data type */
	protected final int outputType;

	/** the contribute method */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;

	/** the merge method */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger;

	/** the terminate method. */
	protected final SerializableFunction<IArrayReader, ?> terminateFunction;

	/**
	 * The bufferTypes array is stored as given, without a copy, so later changes by the caller
	 * show up in every aggregation and in what the Serializer writes.
	 */
	public SerializableUserDefinedAggregateFunction(String key, int[] bufferTypes, SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor, SerializableBiConsumer<IArrayReader, IWritableBuffer> merger, SerializableFunction<IArrayReader, ?> terminateFunction, int outputType) {
		this.key = key;
		this.bufferTypes = bufferTypes;
		this.outputType = outputType;
		this.contributor = contributor;
		this.merger = merger;
		this.terminateFunction = terminateFunction;
	}

	/**
	 * Ignores sourceTypes: whatever the input columns are, the result type is the outputType fixed
	 * at construction.
	 */
	@Override
	public int getAggregatedType(int[] sourceTypes) {
		return this.outputType;
	}

	@Override
	public IUserDefinedAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes) {

		// Each call returns a new anonymous aggregation that shares this function's lambdas; the
		// base receives bufferTypes, terminateFunction and outputType, while the two bind methods
		// below choose between contributor and merger.
		return new AUserDefinedAggregation(sourceIdentifiers, sourceTypes, this, this.bufferTypes, this.terminateFunction, this.outputType) {

			@Override
			public IAggregationBinding bindSources(IArrayReader[] sources, IArrayWriter aggregates) {
				// All source readers are wrapped in one cursor-based reader, so the contributor
				// sees a row across every source column; aggregates must be an ICompositeColumn or
				// the cast throws ClassCastException.
				return new UserDefinedAggregationFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						SerializableUserDefinedAggregateFunction.this.contributor);
			}

			@Override
			public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter aggregates) {
				// Combines already aggregated buffers: the source is cast to a composite readable
				// column and its rows are folded into aggregates with the merger, not the
				// contributor.
				return new UserDefinedAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						SerializableUserDefinedAggregateFunction.this.merger);
			}

		};	}

	@Override
	public int getAggregatedDataType() {
		return outputType;
	}

	/**
	 * Returns the plugin key, the same value key() gives.
	 */
	@Override
	public String description() {
		return key;
	}

	@Override
	public Object key() {
		return key;
	}

	/**
	 * Always throws; the WithRemoval subclass overrides this to return itself.
	 */
	@Override
	public IUserDefinedAggregateFunction withRemovalSupport() {
		throw new IxdaRoRuntimeException("This User-defined aggregate function is not compatible with aggregate providers requiring disaggregation operations. " +
				"Please add the description of your disaggregation operation, or use the JustInTime aggregate provider.");
	}

	/**
	 * Returns a Serializer wrapping this instance; subclasses override it with their own
	 * Serializer so the rebuilt object keeps its concrete class.
	 */
	public Object writeReplace(ObjectOutput out) throws ObjectStreamException {
		return new Serializer(SerializableUserDefinedAggregateFunction.this);
	}

	/**
	 * Serializable to save and restore the important information.
	 */
	private static class Serializer implements Externalizable {

		/** the underlying serializable*/
		SerializableUserDefinedAggregateFunction aggFun;

		/**
		 * Externalizable needs a public no-argument constructor; readExternal then fills aggFun.
		 */
		public Serializer() {
		}

		Serializer(SerializableUserDefinedAggregateFunction aggFun) {
			this.aggFun = aggFun;
		}

		/**
		 * Returns the function rebuilt by readExternal, so the stream yields it in place of the
		 * Serializer.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.aggFun;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// The order here must match readExternal exactly; for bufferTypes of length 2 the
			// stream holds the key, the int 2, two ints, the output int, then three objects.
			final SerializableUserDefinedAggregateFunction aggFun = this.aggFun;
			// writeUTF throws if key is null or if its modified UTF-8 form exceeds 65535 bytes.
			out.writeUTF(aggFun.key);
			out.writeInt(aggFun.bufferTypes.length);
			for (int i = 0; i < aggFun.bufferTypes.length; i++) {
				out.writeInt(aggFun.bufferTypes[i]);
			}
			out.writeInt(aggFun.outputType);
			// The lambdas go through ordinary object serialization, so each must be serializable
			// along with whatever it captures.
			out.writeObject(aggFun.contributor);
			out.writeObject(aggFun.merger);
			out.writeObject(aggFun.terminateFunction);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final String key = in.readUTF();
			// The count comes from the stream: zero gives an empty array, and a negative value
			// makes the allocation throw NegativeArraySizeException.
			final int bufferSize = in.readInt();
			final int[] bufferTypes = new int[bufferSize];
			for (int i = 0; i < bufferSize; i++) {
				bufferTypes[i] = in.readInt();
			}
			final int aggDataType = in.readInt();
			try {
				// The casts check only the raw interface, and their type arguments go unchecked;
				// an object of the wrong interface throws ClassCastException, which the catch
				// below does not handle.
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				final SerializableFunction<IArrayReader, ?> terminateFunction = (SerializableFunction<IArrayReader, ?>) in.readObject();
				// The function is rebuilt through its public constructor, so its final fields are
				// set the normal way.
				this.aggFun = new SerializableUserDefinedAggregateFunction(key, bufferTypes, contributor, merger, terminateFunction, aggDataType);
			} catch (ClassNotFoundException e) {
				// A missing lambda class is rethrown unchecked, so callers see
				// IxdaRoRuntimeException rather than ClassNotFoundException.
				throw new IxdaRoRuntimeException("Could not deserialize the requested UDAF", e);
			}
		}
	}
}
