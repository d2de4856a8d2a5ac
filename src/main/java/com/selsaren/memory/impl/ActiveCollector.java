package com.selsaren.memory.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reclaims the memory of replaced or destroyed structures once no reader can still see it.
 * <p>
 * A reader opens a fence before reading memory that may be reclaimed, and releases it when done.
 * A writer that replaces a structure {@link #register(Runnable) registers} the cleaner freeing the
 * old one. That cleaner runs once every fence opened before its registration is released: fences
 * opened later can only see the new structure.
 * <p>
 * A fence from {@link #acquireFence()} is also closed when it is dropped without being released
 * and garbage collected, which lets objects keep one for their whole life. A fast fence from
 * {@link #acquireFastFence()} costs no tracking of its own but must always be released.
 */
public class ActiveCollector {

	/** Logger */
	protected static final Logger LOGGER = Logger.getLogger(ActiveCollector.class.getName());

	/** A cleaner with nothing to clean. */
	public static final Runnable EMPTY_CLEANER = () -> {};

	/** The collector of the process. */
	public static final ActiveCollector INSTANCE = new ActiveCollector();

	/** Incremented at each registration; a fence records its value when it is opened. */
	protected long clock;

	/** The open fences, with the clock at their opening. Weak keys close the dropped fences. */
	protected final Map<Object, Long> fences = new WeakHashMap<>();

	/** The number of open fast fences, per clock at their opening. */
	protected final Map<Long, Integer> fastFences = new HashMap<>();

	/** The cleaners waiting for older fences, in registration order. */
	protected final Deque<PendingCleaner> pending = new ArrayDeque<>();

	/**
	 * Marks a read of memory that may be reclaimed: the caller must hold a fence, or own the read
	 * structure so that nothing can replace it.
	 *
	 * @param needed {@code true} if the read memory is reclaimable, {@code false} for memory that
	 *        lives as long as its (transient) owner
	 */
	public static void needsFencing(final boolean needed) {
		// Nothing is checked here: the fences are not bound to threads.
	}

	/**
	 * Merges cleaners into one that runs them all, in the given order.
	 *
	 * @param cleaners the cleaners; {@code null} ones are skipped
	 * @return the merged cleaner, {@link #EMPTY_CLEANER} if there is nothing to clean
	 */
	public static Runnable merge(final Runnable... cleaners) {
		// Null cleaners and EMPTY_CLEANER are dropped, so merging only empty cleaners gives back
		// EMPTY_CLEANER and register skips it.
		final List<Runnable> toRun = new ArrayList<>(cleaners.length);
		for (final Runnable cleaner : cleaners) {
			if (cleaner != null && cleaner != EMPTY_CLEANER) {
				toRun.add(cleaner);
			}
		}
		// A single cleaner is returned as it is, with no wrapper.
		switch (toRun.size()) {
		case 0:
			return EMPTY_CLEANER;
		case 1:
			return toRun.get(0);
		default:
			// If one cleaner throws, the ones after it in this list do not run, since only the
			// whole merged cleaner is guarded.
			return () -> toRun.forEach(Runnable::run);
		}
	}

	/**
	 * Merges cleaners into one that runs them all, in the given order.
	 *
	 * @param cleaners the cleaners; {@code null} ones are skipped
	 * @return the merged cleaner, {@link #EMPTY_CLEANER} if there is nothing to clean
	 */
	public static Runnable merge(final Collection<? extends Runnable> cleaners) {
		return merge(cleaners.toArray(new Runnable[0]));
	}

	/**
	 * Opens a fast fence, which must be released by {@link #releaseFastFence(Object)}, usually in
	 * a {@code finally} block.
	 *
	 * @return the fence
	 */
	public static Object acquireFastFence() {
		return INSTANCE.doAcquireFastFence();
	}

	/**
	 * Releases a fence opened by {@link #acquireFastFence()}.
	 *
	 * @param fence the fence
	 */
	public static void releaseFastFence(final Object fence) {
		// The fence must be the Long returned by acquireFastFence; any other object throws
		// ClassCastException.
		INSTANCE.doReleaseFastFence((Long) fence);
	}

	/**
	 * Opens a fence: no cleaner registered from now on runs before it is released, or dropped
	 * and garbage collected.
	 *
	 * @return the fence
	 */
	public Object acquireFence() {
		final Object fence = new Object();
		synchronized (this) {
			// Each fence is a new Object with identity equality, so equal clocks never merge two
			// fences. Once the fence is dropped and garbage collected, its weak key leaves the
			// map.
			this.fences.put(fence, this.clock);
		}
		return fence;
	}

	/**
	 * Releases a fence opened by {@link #acquireFence()}, and runs the cleaners it was the last to
	 * hold back.
	 *
	 * @param fence the fence
	 */
	public void releaseFence(final Object fence) {
		synchronized (this) {
			// Removing a fence that is not there does nothing, so releasing it twice is harmless.
			this.fences.remove(fence);
		}
		// Cleaners run outside the lock, so threads opening or releasing fences do not wait on
		// them.
		runReleasedCleaners();
	}

	/**
	 * Registers a cleaner, run once the fences open now are all released: at once if there is
	 * none.
	 *
	 * @param cleaner the cleaner freeing memory that fences opened from now on cannot reach
	 */
	public void register(final Runnable cleaner) {
		// EMPTY_CLEANER is compared by identity, so it never uses a tick.
		if (cleaner == null || cleaner == EMPTY_CLEANER) {
			return;
		}
		synchronized (this) {
			// The tick is the clock before the increment. For example, with the clock at 5, fence
			// A opens at 5, this cleaner gets tick 5 and the clock goes to 6. A fence B opened
			// next records 6. A holds the cleaner back, since 5 < 5 is false. Once A is released,
			// the oldest fence is 6 and the cleaner runs.
			this.pending.addLast(new PendingCleaner(this.clock++, cleaner));
		}
		// With no fence open, the cleaner runs here, in the registering thread.
		runReleasedCleaners();
	}

	protected synchronized Long doAcquireFastFence() {
		final Long opening = this.clock;
		// Fast fences opened at the same clock share one count, not one entry each.
		this.fastFences.merge(opening, 1, Integer::sum);
		return opening;
	}

	protected void doReleaseFastFence(final Long opening) {
		synchronized (this) {
			// Returning null removes the entry, so a clock is dropped when its last fast fence is
			// released. An unknown clock is ignored.
			this.fastFences.computeIfPresent(opening, (k, count) -> count == 1 ? null : count - 1);
		}
		runReleasedCleaners();
	}

	/**
	 * Runs, in the calling thread, the cleaners older than every open fence.
	 */
	protected void runReleasedCleaners() {
		final List<Runnable> toRun = new ArrayList<>();
		synchronized (this) {
			if (this.pending.isEmpty()) {
				return;
			}
			// Long.MAX_VALUE when no fence is open, so that every pending cleaner runs.
			long oldestFence = Long.MAX_VALUE;
			for (final Long opening : this.fences.values()) {
				oldestFence = Math.min(oldestFence, opening);
			}
			for (final Long opening : this.fastFences.keySet()) {
				oldestFence = Math.min(oldestFence, opening);
			}
			// A cleaner registered at tick t is held back by the fences opened at a clock <= t.
			while (!this.pending.isEmpty() && this.pending.peekFirst().tick < oldestFence) {
				toRun.add(this.pending.pollFirst().cleaner);
			}
		}
		for (final Runnable cleaner : toRun) {
			try {
				cleaner.run();
			} catch (RuntimeException e) {
				LOGGER.log(Level.SEVERE, "A memory cleaner failed.", e);
			}
		}
	}

	/** A registered cleaner and the clock at its registration. */
	protected static final class PendingCleaner {

		/** The clock at the registration */
		protected final long tick;

		/** The cleaner */
		protected final Runnable cleaner;

		protected PendingCleaner(final long tick, final Runnable cleaner) {
			this.tick = tick;
			this.cleaner = cleaner;
		}
	}
}
