package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.vector.IDelegateVector;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;

/**
 * Implementation of the binding providing methods to safely update the vector aggregate value.
 */
public abstract class AVectorAggregationBinding extends AAggregationBinding {

	private static final boolean ASSERTIONS_ENABLED;

	static {
		// The assignment inside the assert runs only when assertions are enabled, so the flag is
		// true exactly under -ea and the extra checks cost nothing otherwise.
		boolean enabled = false;
		assert enabled = true;
		ASSERTIONS_ENABLED = enabled;
	}

	// MEMBERS *********************************************************************************************************

	/** Allocator of the vector aggregate. For both write and read. */
	private final IVectorAllocator vectorAllocator;

	/**
	 * Measure column with values to aggregate. This variable should <b>NEVER</b> changed.
	 */
	private final IArrayReader input;

	/**
	 * Aggregate column that used to write the new value.
	 * This variable should <b>NEVER</b> changed.
	 */
	private final IArrayWriter output;

	/**
	 * Value of {@code output} manipulated as an {@link IArrayReader}.
	 */
	private final IArrayReader outputReader;

	// CONSTRUCTORS ****************************************************************************************************
	/**
	 * Constructor
	 *
	 * @param input   Measure column with values to aggregate
	 * @param output Aggregate column that used to write the new value.
	 */
	protected AVectorAggregationBinding(
			IArrayReader input, IArrayWriter output) {
		this.input = input;
		this.output = output;
		this.outputReader = (IArrayReader) output;
		// The output must implement both IArrayReader and IVectorArrayWriter; the casts fail at
		// construction otherwise.
		final IVectorArrayWriter vectorArrayWriter = (IVectorArrayWriter) output;
		this.vectorAllocator = Chunks.allocator(vectorArrayWriter.isTransient())
				.getVectorAllocator(vectorArrayWriter.getAllocationSettings());
	}

	// METHODS *********************************************************************************************************

	/**
	 * Return {@code true} if the {@code output[toPosition]} value is slated to be updated during the
	 * aggregation process.
	 * <p>
	 * If that value is <code>true</code>, that means that {@code this.output[outPos]} has been
	 * cloned since the beginning of the aggregation (with {@code createAggregate} or
	 * {@code cloneAggregate}) and thus can be modified. Modifying this
	 * value results in changing the aggregated value in the aggregation store. It is then advised to
	 * modify this value directly.
	 * <p>
	 * If that value is <code>false</code>, that means that this.values[outPos] has not been cloned. To
	 * ensure that the new aggregated value will be written into the aggregate store, this value must
	 * <b>NOT</b> be modified on-the-fly. Instead, rather than modifying this value, a copy must be
	 * modified. To ensure that the new aggregate value will be written into the aggregation store, a
	 * call to the {@link #writeWritableAggregate(int, IVector)} is thus mandatory (or a call to {@link
	 * #writeReadOnlyAggregate(int, IVector)}).
	 */
	final boolean isWritable(int toPosition) {
		return this.outputReader.readBoolean(toPosition);
	}

	/**
	 * Sets the provided value as the readOnly value of the aggregate at the provided position.
	 * <p>
	 * In particular, this means the provided vector is still accessible after this call.
	 * <p>
	 * If the predicate {@link #isWritable(int)} is <code>false</code> for the provided outPos, the value
	 * used to write into the aggregate store may differ from the provided value, due to a clone
	 * operation.
	 *
	 * @param toPosition outPos of the aggregate to write.
	 * @param value Vector to write inside the aggregate store.
	 * @see #isWritable(int)
	 */
	protected final void writeReadOnlyAggregate(
            int toPosition, IVector value) {
		this.output.write(toPosition, value);
		final IVector writtenValue = readOutput(toPosition);
		// The writer may store a copy instead of the given vector; a stored vector different from
		// the one passed is a private clone and so is flagged writable.
		final boolean hasBeenCloned = value != writtenValue;
		this.output.writeBoolean(toPosition, hasBeenCloned);
	}

	/**
	 * Sets the provided value as the writable value of the aggregate at the provided position.
	 * <p>
	 * The given value may not be accessible anymore after this call, any sub-index must thus not be
	 * used anymore in any way.
	 * <p>
	 * The effect of calling this method is that, until the next call to {@link #writeReadOnlyAggregate(int, IVector)}
	 * (and assuming nothing else writes at this position), {@link #isWritable(int)} will return
	 * <code>true</code> for the provided outPos.
	 *
	 * @see #isWritable(int)
	 */
	protected final void writeWritableAggregate(
            int toPosition, IVector value) {
		this.output.write(toPosition, value);
		this.output.writeBoolean(toPosition, true);
	}

	/**
	 * Removes the aggregate at the provided position.
	 * <p>
	 * The effect of calling this method is that, until the next call to {@link #writeReadOnlyAggregate(int, IVector)}
	 * (and assuming nothing else writes at this position), {@link #isWritable(int)} will return
	 * <code>false</code> for the provided outPos.
	 */
	protected final void removeAggregate(int toPosition) {
		this.output.write(toPosition, null);
		this.output.writeBoolean(toPosition, false);
	}

	/**
	 * Same semantics as {@link #readReadOnlyAggregate(int)}.
	 * <p>
	 * But if the value returned by this method changes between 2 successive calls to this method
	 * or if it is changed otherwise, a call to {@link #writeWritableAggregate(int, IVector)}
	 * must be made in order to persist that change, otherwise it will have no effect.
	 *
	 * @param outPos Position into the aggregate store
	 * @return A vector that is safe to modify.
	 */
	protected final IVector readWritableAggregate(int outPos) {
		// Copy-on-write: the first writable read clones the shared aggregate and stores the clone,
		// and later reads return that same clone without copying again.
		if (!this.outputReader.readBoolean(outPos)) {
			final IVector aggregate = readOutput(outPos);
			final IVector clone = cloneAggregate(aggregate);
			this.output.write(outPos, clone);
			this.output.writeBoolean(outPos, true);

			// The clone must be stored as is; a writer that copied it would make edits to the
			// returned vector invisible to the store.
			assert clone == readOutput(outPos);
			return clone;
		} else {
			return readOutput(outPos);
		}
	}

	/**
	 * Reads the readOnly vector at the provided {@code outPos}.
	 * <p>
	 * The state of the returned vector is not guaranteed as it is a {@link IReleasableVector vector}
	 * provided by this {@link #output}.
	 * The only thing that is guaranteed is that at the time of call, it is safe to read this vector
	 * (see {@link #isWritable(int)}).
	 *
	 * @param outPosition position of the aggregate
	 * @return the aggregate stored at that position.
	 * @see #readWritableAggregate(int)
	 */
	protected final IReleasableVector readReadOnlyAggregate(int outPosition) {
		return readOutput(outPosition);
	}

	/**
	 * @param inPosition position to read in the input measure column.
	 * @return the vector at inPosition
	 * @see #readReadOnlyAggregate(int)
	 */
	protected final IReleasableVector readInput(int inPosition) {
		return (IReleasableVector)this.input.read(inPosition);
	}

	/**
	 * Returns the value of {@link #output} at position {@code outPosition}.
	 * @param outPosition position to read in the aggregate column.
	 * @return the output vector at outPos
	 */
	final IReleasableVector readOutput(int outPosition) {
		return (IReleasableVector) this.outputReader.read(outPosition);
	}

	@Override
	public final void copy(int inPosition, int outPosition) {
		// The old aggregate is pinned for the whole copy so that a write which replaces it cannot
		// release it while the subclass still reads it.
		final IReleasableVector oldAggregateValue = this.readReadOnlyAggregate(outPosition);
		if (oldAggregateValue != null) {
			oldAggregateValue.acquireReference();
			try {
				doCopy(inPosition, outPosition);
			} finally {
				oldAggregateValue.releaseReference();
			}
		} else {
			doCopy(inPosition, outPosition);
		}
	}

	/**
	 * Method that users of the binding implement to process the copy.
	 *
	 * @param inPosition position to read in the input measure column.
	 * @param outPosition position to write in the aggregate column.
	 * @see #readInput(int), #readReadOnlyAggregate(int), #readWritableAggregate(int), #isWritable(int),
	 *      #writeReadOnlyAggregate(int, IVector), #writeWritableAggregate(int, IVector),
	 *      #removeAggregate(int)
	 */
	protected abstract void doCopy(
			int inPosition,
			int outPosition);

	@Override
	public final void aggregate(
			int inPosition,
			int outPosition) {
		// The reference is held across doAggregate and the check, so the old vector stays valid
		// even if the subclass overwrites the slot.
		final IReleasableVector oldAggregateValue = this.readReadOnlyAggregate(outPosition);
		if (oldAggregateValue != null) {
			oldAggregateValue.acquireReference();
			try {
				if (ASSERTIONS_ENABLED) {
					// Only captured when assertions are on, to compare the state before and after
					// the subclass call.
					final IVector currentAggregate = this.readReadOnlyAggregate(outPosition);
					final boolean currentlyCloned = isWritable(outPosition);

					doAggregate(inPosition, outPosition);
					checkResult(inPosition, outPosition, currentAggregate, currentlyCloned);
				} else {
					doAggregate(inPosition, outPosition);
				}
			} finally {
				oldAggregateValue.releaseReference();
			}
		} else {
			if (ASSERTIONS_ENABLED) {
				final IVector currentAggregate =this.readReadOnlyAggregate(outPosition);
				final boolean currentlyCloned = isWritable(outPosition);

				doAggregate(inPosition, outPosition);
				checkResult(inPosition, outPosition, currentAggregate, currentlyCloned);
			} else {
				doAggregate(inPosition, outPosition);
			}
		}
	}

	/**
	 * Method that users of the binding implement to process the aggregation.
	 * <p>
	 * As soon as this method has been implemented, a call to
	 * {@link #writeReadOnlyAggregate(int, IVector)} (or {@link #writeWritableAggregate(int,
	 * IVector)}) must be made.
	 *
	 * @param inPosition position to read in the input measure column.
	 * @param outPosition position to write in the aggregate column.
	 * @see #readInput(int), #readReadOnlyAggregate(int), #readWritableAggregate(int), #isWritable(int),
	 *      #writeReadOnlyAggregate(int, IVector), #writeWritableAggregate(int, IVector),
	 *      #removeAggregate(int)
	 */
	protected abstract void doAggregate(
            int inPosition, int outPosition);

	@Override
	public final void disaggregate(int inPosition, int outPosition) {
		// Same pinning and optional check as in aggregate, for removal.
		final IReleasableVector oldAggregateValue = this.readReadOnlyAggregate(outPosition);
		if (oldAggregateValue != null) {
			oldAggregateValue.acquireReference();
			try {
				if (ASSERTIONS_ENABLED) {
					final IVector currentAggregate = this.readReadOnlyAggregate(outPosition);
					final boolean currentlyCloned = isWritable(outPosition);

					doDisaggregate(inPosition, outPosition);
					checkResult(inPosition, outPosition, currentAggregate, currentlyCloned);
				} else {
					doDisaggregate(inPosition, outPosition);
				}
			} finally {
				oldAggregateValue.releaseReference();
			}
		} else {
			if (ASSERTIONS_ENABLED) {
				final IVector currentAggregate =
						this.readReadOnlyAggregate(outPosition);
				final boolean currentlyCloned = isWritable(outPosition);

				doDisaggregate(inPosition, outPosition);
				checkResult(inPosition, outPosition, currentAggregate, currentlyCloned);
			} else {
				doDisaggregate(inPosition, outPosition);
			}
		}
	}

	/**
	 * Method that users of the binding implement to process the disaggregation.
	 * <p>
	 * As soon as this method has been implemented, a call to
	 * {@link #writeReadOnlyAggregate(int, IVector)} (or {@link #writeWritableAggregate(int,
	 * IVector)}) must be made.
	 *
	 * @param inPosition position to read in the input measure column.
	 * @param outPosition position to write in the aggregate column.
	 * @see #readInput(int), #readReadOnlyAggregate(int), #readWritableAggregate(int), #isWritable(int),
	 *      #writeReadOnlyAggregate(int, IVector), #writeWritableAggregate(int, IVector),
	 *      #removeAggregate(int)
	 */
	protected abstract void doDisaggregate(
            int inPosition, int outPosition);

	/**
	 * Clones an aggregate.
	 * <p>
	 * The object created must be disposed after use.
	 *
	 * @param aggregate to clone.
	 * @return clone of the provided aggregate.
	 * @see #createAggregate(int)
	 */
	protected final IVector cloneAggregate(IVector aggregate) {
		if (aggregate == null) {
			return null;
		} else {
			final IVector clone =
					this.createAggregate(aggregate.size());
			// A null aggregate gives a null clone; otherwise the clone has the same size and
			// contents.
			clone.copyFrom(aggregate);
			return clone;
		}
	}

	/**
	 * Creates an empty aggregate. That aggregate must be disposed after use.
	 *
	 * <p>New aggregate creation <b>MUST</b> be done <b>ONLY</b> via this method or {@code
	 * cloneAggregate}.
	 *
	 * @param size size of the new aggregate.
	 * @return empty aggregate.
	 */
	protected final IVector createAggregate(int size) {
		return this.vectorAllocator.allocateNewVector(size);
	}

	/**
	 * Verifies that the aggregation left the aggregate in a consistent state.
	 * Returns without error in case of success.
	 * <p>
	 * Fails when the writable flag of the aggregate changed while the aggregate itself is still
	 * the same object.
	 *
	 * @param inPosition inPos aggregated
	 * @param outPosition outPos aggregated
	 * @param oldAggregate Value of {@code aggregate} when the function entered the aggregation.
	 * @param wasWritable Was the aggregate already a clone when the function entered the aggregation?
	 * @throws IllegalStateException if the resulting aggregate is
	 *         invalid.
	 */
	private void checkResult(
            int inPosition,
            int outPosition,
            IVector oldAggregate,
            boolean wasWritable) {
		final IReleasableVector newAggregate = this.readReadOnlyAggregate(outPosition);
		final boolean hasBeenCloned = this.isWritable(outPosition);
		// The flag and the stored object must change together: becoming writable needs a new
		// object, and losing writability must not leave the same object, which would still be
		// shared.
		if (!wasWritable && hasBeenCloned) {
			if (oldAggregate == newAggregate) {
				throw new IllegalStateException(
						"Instances flagged as writable but was not.");
			}
		} else if (wasWritable && !hasBeenCloned) {
			if (oldAggregate == newAggregate) {
				throw new IllegalStateException("Read-only value equals to an old writable value");
			}
		}
	}

	/**
	 * Verifies that the vector returned by an aggregation function is consistent with the aggregate
	 * creations it made.
	 *
	 * @return {@code true} when the result is valid.
	 * @throws IllegalStateException if the result is invalid.
	 */
	protected static boolean checkResult(final IArrayReader outputReader, final int toPosition,
			final IVector result, final IVector input, final IVector previousAggregate) {
		final boolean createAggregateFlag = outputReader.readBoolean(toPosition);

		// The flag set means the function created a vector, which must then be the returned
		// result; returning the old aggregate, the input or null would leave that vector
		// unwritten.
		if (createAggregateFlag) {
			if (result == previousAggregate || result == input || result == null) {
				// The result may be wrapped in a delegate vector.
				if (checkResultDelegate(outputReader, toPosition, result, input, previousAggregate)) {
					return true;
				}

				throw new IllegalStateException(
						"A new aggregate has been created via the createAggregate or cloneAggregate method."
								+ " However it was not returned by the aggregation function."
								+ " This means that this vector has not been and will never be written anywhere."
								+ " This can result in leaking memory."
								+ " For transient use, we recommend to use ArrayDoubleVector and the likes instead."
								+ " Result "
								+ result
								+ " -- Input "
								+ input + " -- Aggregate " + previousAggregate);
			}
		}
		else {
			// With no creation, only the old aggregate, the input or null may be returned; any
			// other new vector must come through a delegate wrapping an allowed vector.
			if (!(result == previousAggregate || result == input) && result != null) {
				// The result may be wrapped in a delegate vector.
				if (checkResultDelegate(outputReader, toPosition, result, input, previousAggregate)) {
					return true;
				}
				throw new IllegalStateException(
						"You have returned a new aggregate, that was not created via the createAggregate or cloneAggregate method."
								+ " Possible errors: "
								+ " 1) You did not give the proper outPosition to createAggregate, the outPosition must be the position that was given to you in safeVectorAggregate."
								+ "  2) You allocated a new aggregate with a method that is not createAggregate and cloneAggregate."
								+ " This is not recommended, especially if you specifically allocated on-heap vectors: those vectors may be stored"
								+ " for a long time in this aggregate store. Result " + result + " -- Input " + input
								+ " -- Aggregate "
								+ previousAggregate);
			}
		}
		return true;
	}

	/**
	 * Checks the result against its underlying vector when it is a delegate vector.
	 *
	 * @return {@code true} if the result is a delegate whose underlying vector is valid.
	 */
	protected static boolean checkResultDelegate(IArrayReader outputReader, final int toPosition, final IVector result,
			final IVector input, final IVector previousAggregate) {
		if (result instanceof IDelegateVector resultDelegateVector) {
			// Recurses into the wrapped vector, so nested delegates are unwrapped until a check
			// passes or fails.
			if (checkResult(outputReader, toPosition, resultDelegateVector.getUnderlying(), input, previousAggregate)) {
				return true;
			} else {
				assert false : " Result " + result + " -- Input " + input + " -- Aggregate "
						+ previousAggregate;
				return false;
			}
		}
		else {
			return false;
		}
	}
}
