/*
 * Implements a multiplication aggregate that keeps a running product per destination position.
 * getAggregatedType decides the result type from the source type: integers widen to long, object
 * sources become nullable double, and long, float and double keep their type. createAggregation
 * uses that result type to pick one of six aggregation classes, split by number kind and
 * nullability. Each aggregation creates a chunk factory for its result column and hands out
 * bindings. Each binding reads the destination's current value through the same object it writes
 * to, then multiplies (aggregate), divides (disaggregate) or overwrites (copy).
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

public class MultiplyFunction extends AAggregationFunction {

	private static final long serialVersionUID = 60_000;

	/**
	 * Passed to the super constructor and also returned by key(), so both report the same
	 * identifier.
	 */
	public static final String PLUGIN_KEY = "MULTIPLY";

	public MultiplyFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int sourceType) {		
		// Dictionary-encoded sources are rejected before the content type is looked at, so they
		// never reach the switch below.
		if(Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}

		switch(ExtendedContentType.fromType(sourceType)) {
		// Integer inputs widen to long and keep their nullability, e.g. a nullable int source
		// gives TYPE_LONG_NULLABLE.
		case INTEGER: return Types.isNullable(sourceType) ? Types.TYPE_LONG_NULLABLE : Types.TYPE_LONG;
		case LONG: return sourceType;
		case FLOAT: return sourceType;
		case DOUBLE: return sourceType;
		// Object sources always produce a nullable double, whatever the nullability of the source.
		case OBJECT: return Types.TYPE_DOUBLE_NULLABLE;
		default: throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(String sourceIdentifier, int sourceType) {
		int aggregatedType = getAggregatedType(sourceType);
		
		// The switch is on the aggregated type, not the source type, so INTEGER and OBJECT never
		// appear here: they were already mapped to LONG and DOUBLE above.
		switch(ExtendedContentType.fromType(aggregatedType)) {
		case LONG: {
			if (Types.isNullable(aggregatedType))
				return new MultiplyAggregationLongNullable(sourceIdentifier, this, sourceType);
			else
				return new MultiplyAggregationLong(sourceIdentifier, this, sourceType);
		}
		case FLOAT: {
			if (Types.isNullable(aggregatedType))
				return new MultiplyAggregationFloatNullable(sourceIdentifier, this, sourceType);
			else
				return new MultiplyAggregationFloat(sourceIdentifier, this, sourceType);
		}
		case DOUBLE: {
			if (Types.isNullable(aggregatedType))
				return new MultiplyAggregationDoubleNullable(sourceIdentifier, this, sourceType);
			else
				return new MultiplyAggregationDouble(sourceIdentifier, this, sourceType);
		}
		default: throw unsupportedSourceType(sourceType);
		}
	}

	protected static class MultiplyAggregationLong extends AAggregation<MultiplyFunction> {

		public MultiplyAggregationLong(
				String id,
				MultiplyFunction aggFun,
				int sourceType) {
			
			super(
					id,
					aggFun,
					sourceType,
					Types.TYPE_LONG);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// The last argument is the nullability flag; it is false here to match the
			// non-nullable TYPE_LONG given to the super constructor.
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, false);
		}
		
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			// Raw source values and already aggregated partial products use the same binding,
			// because multiplying partial products gives the same result as multiplying all the
			// raw values.
			return new MultiplyBindingLong(source, destination);
		}


		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingLong(source, destination);
		}
	}
	
	protected static class MultiplyAggregationLongNullable extends AAggregation<MultiplyFunction> {

		public MultiplyAggregationLongNullable(
				String id,
				MultiplyFunction aggFun,
				int sourceType) {
			
			super(
					id,
					aggFun,
					sourceType,
					Types.TYPE_LONG_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// True here, matching TYPE_LONG_NULLABLE, so the chunks can hold nulls written by
			// copy.
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, true);
		}
		
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingLongNullable(source, destination);
		}


		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingLongNullable(source, destination);
		}
	}

	protected static class MultiplyAggregationDouble extends AAggregation<MultiplyFunction> {

		public MultiplyAggregationDouble(
				String id,
				MultiplyFunction aggFun,
				int sourceType) {
			
			super(
					id,
					aggFun,
					sourceType,
					Types.TYPE_DOUBLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, false);
		}
		
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingDouble(source, destination);
		}


		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingDouble(source, destination);
		}
	}
	
	protected static class MultiplyAggregationDoubleNullable extends AAggregation<MultiplyFunction> {

		public MultiplyAggregationDoubleNullable(
				String id,
				MultiplyFunction aggFun,
				int sourceType) {
			
			super(
					id,
					aggFun,
					sourceType,
					Types.TYPE_DOUBLE_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, true);
		}
		
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingDoubleNullable(source, destination);
		}


		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingDoubleNullable(source, destination);
		}
	}

	protected static class MultiplyAggregationFloat extends AAggregation<MultiplyFunction> {

		public MultiplyAggregationFloat(
				String id,
				MultiplyFunction aggFun,
				int sourceType) {
			
			super(
					id,
					aggFun,
					sourceType,
					Types.TYPE_FLOAT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, false);
		}
		
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingFloat(source, destination);
		}


		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingFloat(source, destination);
		}
	}
	
	protected static class MultiplyAggregationFloatNullable extends AAggregation<MultiplyFunction> {

		public MultiplyAggregationFloatNullable(
				String id,
				MultiplyFunction aggFun,
				int sourceType) {
			
			super(
					id,
					aggFun,
					sourceType,
					Types.TYPE_FLOAT_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient,	IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, true);
		}
		
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingFloatNullable(source, destination);
		}


		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new MultiplyBindingFloatNullable(source, destination);
		}
	}
	
	protected static class MultiplyBindingDouble extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;
		
		public MultiplyBindingDouble(
				IArrayReader from,
				IArrayWriter to) {
			this.input = from;
			this.output = to;
			// The cast throws ClassCastException at construction if the writer is not also a
			// reader, so a bad destination is caught before any aggregation runs.
			this.outputReader = (IArrayReader) to; // We know it's always a chunk as well
		}

		@Override
		public void aggregate(int fromPosition, int toPosition) {
			// The new product is built from whatever value toPosition already holds. If that value
			// is 0, every later product there stays 0.
			output.writeDouble(toPosition, this.outputReader.readDouble(toPosition) * this.input.readDouble(fromPosition));
		}
		
		@Override
		public void disaggregate(int fromPosition, int toPosition) {
			// This reverses an earlier aggregate by dividing the input back out, e.g. 12.0 / 4.0
			// gives 3.0. With a zero input, IEEE division gives infinity or NaN instead of
			// throwing.
			output.writeDouble(toPosition, this.outputReader.readDouble(toPosition) / this.input.readDouble(fromPosition));
		}

		@Override
		public void copy(int fromPosition, int toPosition) {
			output.writeDouble(toPosition, this.input.readDouble(fromPosition));	
		}
	}
	
	protected static class MultiplyBindingDoubleNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;
		
		public MultiplyBindingDoubleNullable(
				IArrayReader from,
				IArrayWriter to) {
			this.input = from;
			this.output = to;
			this.outputReader = (IArrayReader) to; // We know it's always a chunk as well
		}

		@Override
		public void copy(int from, int to) {
			// A null source value is written as a null, so a copied position keeps the source's
			// nullness.
			if(input.isNull(from)) {
				output.write(to, null);
			} else {
				this.output.writeDouble(to, input.readDouble(from));
			} 
		}

		@Override
		public void aggregate(int from, int to) {
			// A null input is skipped, so the destination is left as it was, including staying
			// null if it was null.
			if(! input.isNull(from)) {   
				// An empty destination is treated as 1, the identity for multiplication, so the
				// first non-null input 5 writes 5 * 1 = 5.
				double existingAgg = outputReader.isNull(to) ? 1 : outputReader.readDouble(to);
				this.output.writeDouble(to, input.readDouble(from) * existingAgg);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			// Like aggregate, null inputs are ignored, so removing a null leaves the product
			// untouched.
			if(! input.isNull(from)) {  
				// The destination is read without a null check, unlike in aggregate.
				this.output.writeDouble(to, outputReader.readDouble(to) / input.readDouble(from));
			}
		}
	}
	
	protected static class MultiplyBindingFloat extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;
		
		public MultiplyBindingFloat(
				IArrayReader from,
				IArrayWriter to) {
			this.input = from;
			this.output = to;
			this.outputReader = (IArrayReader) to; // We know it's always a chunk as well
		}

		@Override
		public void aggregate(int fromPosition, int toPosition) {
			// Float products lose precision faster than double ones, so a long chain of aggregate
			// and disaggregate calls may not return exactly to the starting value.
			output.writeFloat(toPosition, this.outputReader.readFloat(toPosition) * this.input.readFloat(fromPosition));
		}
		
		@Override
		public void disaggregate(int fromPosition, int toPosition) {
			output.writeFloat(toPosition, this.outputReader.readFloat(toPosition) / this.input.readFloat(fromPosition));
		}

		@Override
		public void copy(int fromPosition, int toPosition) {
			output.writeFloat(toPosition, this.input.readFloat(fromPosition));	
		}
	}
	
	protected static class MultiplyBindingFloatNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;
		
		public MultiplyBindingFloatNullable(
				IArrayReader from,
				IArrayWriter to) {
			this.input = from;
			this.output = to;
			this.outputReader = (IArrayReader) to; // We know it's always a chunk as well
		}

		@Override
		public void copy(int from, int to) {
			if(input.isNull(from)) {
				output.write(to, null);
			} else {
				this.output.writeFloat(to, input.readFloat(from));
			} 
		}

		@Override
		public void aggregate(int from, int to) {
			if(! input.isNull(from)) {   
				// Same identity rule as the double version: a null destination counts as 1.0f
				// before multiplying.
				float existingAgg = outputReader.isNull(to) ? 1 : outputReader.readFloat(to);
				this.output.writeFloat(to, input.readFloat(from) * existingAgg);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if(! input.isNull(from)) {  
				this.output.writeFloat(to, outputReader.readFloat(to) / input.readFloat(from));
			}
		}
	}



	
	protected static class MultiplyBindingLong extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;
		
		public MultiplyBindingLong(
				IArrayReader from,
				IArrayWriter to) {
			this.input = from;
			this.output = to;
			this.outputReader = (IArrayReader) to; // We know it's always a chunk as well
		}

		@Override
		public void aggregate(int fromPosition, int toPosition) {
			// Java long multiplication wraps silently on overflow, so a very large product can
			// come back with the wrong sign.
			output.writeLong(toPosition, this.outputReader.readLong(toPosition) * this.input.readLong(fromPosition));
		}
		
		@Override
		public void disaggregate(int fromPosition, int toPosition) {
			// Integer division truncates, so this recovers the earlier value only when the input
			// divides the product exactly, e.g. 12 / 4 = 3 but 12 / 5 = 2. A zero input throws
			// ArithmeticException.
			output.writeLong(toPosition, this.outputReader.readLong(toPosition) / this.input.readLong(fromPosition));
		}

		@Override
		public void copy(int fromPosition, int toPosition) {
			output.writeLong(toPosition, this.input.readLong(fromPosition));	
		}
	}
	
	protected static class MultiplyBindingLongNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;
		
		public MultiplyBindingLongNullable(
				IArrayReader from,
				IArrayWriter to) {
			this.input = from;
			this.output = to;
			this.outputReader = (IArrayReader) to; // We know it's always a chunk as well
		}

		@Override
		public void copy(int from, int to) {
			if(input.isNull(from)) {
				// Nulls are written through the generic write because writeLong only takes a
				// primitive.
				output.write(to, null);
			} else {
				this.output.writeLong(to, input.readLong(from));
			} 
		}

		@Override
		public void aggregate(int from, int to) {
			if(! input.isNull(from)) {   
				// A null destination counts as 1, so the first non-null input becomes the stored
				// product: input 7 into a null slot stores 7.
				long existingAgg = outputReader.isNull(to) ? 1 : outputReader.readLong(to);
				this.output.writeLong(to, input.readLong(from) * existingAgg);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if(! input.isNull(from)) {  
				// Same truncating long division as the non-nullable binding. A zero input throws
				// ArithmeticException, while a null input skips the division entirely.
				this.output.writeLong(to, outputReader.readLong(to) / input.readLong(from));
			}
		}
	}

	
}
