package com.selsaren.pool.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunks.IThreadWithChunkAllocator;
import com.selsaren.memory.IThreadWithFence;
import com.selsaren.vector.IVectorAllocator;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.stream.Stream;

/**
 * Named thread for the fork-join pool.
 * @see PoolUtil#namedExecutorService(String, int)
 *
 */
public class NamedThread extends ForkJoinWorkerThread implements IThreadWithFence, IThreadWithChunkAllocator {

	/** Local name for the thread */
	private final String name;

	/**
	 * Stored on the thread via {@link #setLocalFence} and retrieved via {@link #getLocalFence()}.
	 * <p><br>
	 * The value is local to the which manages the thread and it is used to compute which resources can be
	 * reclaimed by the {@link AllocationManager}.
	 * <p><br>
	 * A value is set via {@link #setLocalFence(Object)} and consumed when the parking thread is notified by the
	 * allocator that ongoing transactions are no longer using the resources.
	 * <p><br>
	 * This value is managed via an {@link IBarrierManager}.
	 */
	private Object fence;

	/** Array of vector allocators of this thread. Empty by default. */
	private IVectorAllocator[] directVectorAllocators;

	/** Array of transient vector allocators of this thread. Empty by default. */
	private IVectorAllocator[] transientVectorAllocators;

	/**
	 * Creates a thread with the given pool as owner.
	 *
	 * @param pool the pool {@link #getPool()}
	 * @param name the local name of the thread
	 */
	public NamedThread(final ForkJoinPool pool, String name) {
		super(pool);
		// Both arrays start with 4 slots and grow when an allocation settings id is set beyond
		// their current length.
		directVectorAllocators = new IVectorAllocator[4];
		transientVectorAllocators = new IVectorAllocator[4];
		this.name = name;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The name is set in onStart, on the worker thread itself, which overrides the default
		// name given to fork-join workers.
		this.setName(this.name);
	}

	@Override
	public Object getLocalFence() {
		return fence;
	}

	@Override
	public void setLocalFence(final Object f) {
		// we can only set/reset values on ourself
		assert Thread.currentThread() == this : "Trying to set the local fence from a different thread!";

		// A fence that is already set must be cleared with null before a new one can be set, so a
		// fence is never silently overwritten.
		if ((f != null) && (fence != null)) {
			throw new IllegalStateException("This thread already has a fence!");
		}

		this.fence = f;
	}

	@Override
	public IVectorAllocator getVectorAllocator(IAllocationSettings allocationSettings, boolean isTransient) {
		int id = allocationSettings.getId();
		final IVectorAllocator[] vectorAllocators = this.getVectorAllocators(isTransient);
		// An id that was never set and lies beyond the array returns null rather than throwing.
		if (id >= vectorAllocators.length) {
			return null;
		} else {
			return vectorAllocators[id];
		}
	}

	private IVectorAllocator[] getVectorAllocators(boolean isTransient) {
		return isTransient ? this.transientVectorAllocators : this.directVectorAllocators;
	}

	@Override
	public void setVectorAllocator(IAllocationSettings allocationSettings,
			IVectorAllocator allocator, boolean isTransient) {
		int id = allocationSettings.getId();
		IVectorAllocator[] vectorAllocators = this.getVectorAllocators(isTransient);
		final int length = vectorAllocators.length;
		if (id >= length) {
			// The array grows to at least double its size, so repeated ids do not cause repeated
			// copies. For example, length 4 and id 5 gives max(6, 8) = 8 slots.
			vectorAllocators = Arrays.copyOf(
					vectorAllocators,
					Math.max(id + 1, length << 1));
			// The copy is a new array and must be stored back in the field, or the write below
			// would be lost.
			setVectorAllocators(vectorAllocators, isTransient);
		}
		vectorAllocators[id] = allocator;
	}

	private void setVectorAllocators(IVectorAllocator[] vectorAllocators, boolean isTransient) {
		if (isTransient) {
			this.transientVectorAllocators = vectorAllocators;
		} else {
			this.directVectorAllocators = vectorAllocators;
		}
	}

	@Override
	protected void onTermination(final Throwable exception) {
		// Allocators are released before the parent termination logic runs, while the thread still
		// owns them.
		this.releaseAllocators();
		super.onTermination(exception);
	}

	/**
	 * Release the allocators on the thread.
	 */
	private void releaseAllocators() {
		// Empty slots in the arrays are null, so they are filtered out before release.
		Stream.concat(
						Arrays.stream(this.directVectorAllocators),
						Arrays.stream(this.transientVectorAllocators))
				.filter(Objects::nonNull)
				.forEach(IVectorAllocator::release);
	}
}
