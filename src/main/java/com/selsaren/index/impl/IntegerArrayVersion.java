package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IVersionTreeRewriting;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.IIntegerArrayTransition;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TIntIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * One version of an integer array at an epoch. With no transition it reads straight from the
 * shared base. Otherwise it walks the transitions towards the latest version, and the first delta
 * that holds an index gives that index's value here.
 */
public class IntegerArrayVersion extends ATransactionalVersion<IntegerArrayVersion, AIntegerArray, IntegerArrayTransaction>
		implements ISquashableIntegerArrayVersion {
	/** The size of the array at that version */
	protected final int size;

	@SuppressWarnings("javadoc")
	public IntegerArrayVersion(IEpoch epoch, AIntegerArray base, int size) {
		super(epoch, base);
		this.size = size;
	}

	/**
	 * Map the delta according to the given key mapping.
	 *
	 * @param oldDelta
	 * @param keyMapping
	 * @return The mapped delta
	 */
	protected static TIntIntMap mapDelta(final TIntIntMap oldDelta, final TIntIntMap keyMapping) {
		// A null delta maps to null, so transitions without a delta stay without one.
		if (null == oldDelta) {
			return null;
		}
		TIntIntMap newDelta = createEmptyDelta(oldDelta.size());
		oldDelta.forEachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int index, int value) {
				// Every index held in the delta must be a key of the mapping; only the assertion
				// checks this.
				assert keyMapping.containsKey(index) : "keyMapping should contain index " + index;
				newDelta.put(keyMapping.get(index), value);
				return true;
			}
		});
		return newDelta;
	}

	/**
	 * Create new map to hold delta values. Set the no_entry_key and no_entry_value to 0x7FFFFFFE because the normal
	 * defaults can stand for valid entries
	 */
	protected static TIntIntMap createEmptyDelta(int initialSize) {
		// Load factor 0.5. Both no-entry markers are 0x7FFFFFFE, which is the sentinel tested in
		// the read paths. A real value equal to 0x7FFFFFFE would therefore read as absent.
		return new TIntIntHashMap(initialSize, 0.5f, 0x7FFFFFFE, 0x7FFFFFFE);
	}

	/**
	 * @param oldestVersion
	 * @param newBase
	 * @param indexesMapping
	 * @return
	 */
	public static IntegerArrayVersion createNewVersionsByChangingBase(IntegerArrayVersion oldestVersion,
			AIntegerArray newBase,
			TIntIntMap indexesMapping) {
		// Rebuilds the whole chain, oldest to latest, on top of newBase and returns the new oldest
		// version. Each new size is the mapped position of the highest mapped index below the old
		// size, plus one. For example, size 5 with mapping {0→0, 2→1, 3→2} gives highest key 3, so
		// the new size is 3. If nothing is mapped, the size is 0.
		IntegerArrayVersion newOldestVersion = null;
		IntegerArrayVersion newVersion = null;

		IntegerArrayVersion prevVersion = null;
		IntegerArrayVersion prevNewVersion = null;

		IntegerArrayVersion version = oldestVersion;
		while (version != null) {
			int highestMappedIndex = getHighestMappedKey(version.size(), indexesMapping);
			int newSize = highestMappedIndex == -1 ? 0 : indexesMapping.get(highestMappedIndex) + 1;
			newVersion = new IntegerArrayVersion(version.epoch, newBase, newSize);

			// A transition needs its target, so each new version is linked only once its successor
			// exists. The last new version keeps no transition. The old delta is reused unmapped
			// when the two sizes match.
			if (null != prevNewVersion) {
				final TIntIntMap newPrevVersionDelta =
						prevNewVersion.size() == prevVersion.size() ? prevVersion.getTransition().getDelta()
								: mapDelta(prevVersion.getTransition().getDelta(), indexesMapping);

				prevNewVersion.setTransition(new IntegerArrayTransition(newVersion, newPrevVersionDelta));
			} else {
				assert version == oldestVersion : "Expected oldest version (" + oldestVersion + "), was " + version;
				assert null == newOldestVersion : "Expected null, was " + newOldestVersion;
				newOldestVersion = newVersion;
			}

			prevVersion = version;
			prevNewVersion = newVersion;
			version = version.getTransition() == null ? null : version.getTransition().getVersion();
		}
		return newOldestVersion;
	}

	/**
	 * Scans downward from limit - 1, so the cost can reach limit lookups; returns -1 when no key
	 * below limit is mapped.
	 */
	protected static int getHighestMappedKey(int limit, TIntIntMap mapping) {
		for (int key = limit - 1; key >= 0; --key) {
			if (mapping.containsKey(key)) {
				return key;
			}
		}
		return -1;
	}

	@Override
	public int getValue(int index) {
		ActiveCollector.needsFencing(true);
		// Indexes at or beyond this version's size read as empty even when the base holds more
		// values.
		if (index >= size) {
			return getEmptyValue();
		} else if (null == getTransition()) {
			final int value = base.getValue(index);
			// The transition is checked again after the base read: if one appeared meanwhile, the
			// value may belong to a newer version, so the versioned path is used.
			if (null == getTransition()) {
				return value;
			}
		}
		return getVersionedValue(index);
	}

	@Override
	public void transferValues(final int[] indexes, final int[] values, final int numIndexes) {
		ActiveCollector.needsFencing(true);
		if (null == getTransition()) {
			// The base read is bounded by this version's size, not by the base's size.
			base.transferValuesInLimits(indexes, values, numIndexes, size);
			if (null == getTransition()) {
				return;
			}
		}
		this.transferVersionedValues(indexes, values, numIndexes);
	}

	protected void transferVersionedValues(final int[] indexes, final int[] values, final int numIndexes) {
		// bitmap used has a mask to represent valuse that remain to be copied into 'values'
		final BitSet remaining = new BitSet(numIndexes);
		remaining.set(0, numIndexes);

		final int emptyValue = getEmptyValue();
		final int visibleSize = size;

		for(int i=0; i < numIndexes; i++) {
			if(indexes[i] >= visibleSize) {
				remaining.set(i, false); // i^th value remains empty in output
				values[i] = emptyValue;
			}
		}

		// Look in the delta if possible
		int firstBit = 0;
		ISquashableIntegerArrayVersion v = this;
		while (true) {
			IIntegerArrayTransition t = v.getTransition();
			ISquashableIntegerArrayVersion currentversion = v; // be sure to always keep a reference to an actual value.

			if (null == t) {     // well it means we reached the latest version !
				// although this might be not conclusive because we might be in process of squashing
				// we try to copy the values from the latest version
				// if we read a null transition after our attempt to copy, we have done everything we could
				// otherwise the squasher updated the current version with a non null transition,
				// and we should continue with the next one, since the values just copied may be stale;
				// they will be overwritten if still required.

				boolean endedOnLatest = true;

				// firstBit moves forward so later passes skip slots that are already filled.
				for (int i = firstBit = remaining.nextSetBit(firstBit); i >= 0; i = remaining.nextSetBit(i + 1)) {
					// we just copy all remaining values from latest and go home !
					final int value = base.getValue(indexes[i]);
					// A squash can attach a transition mid-copy. Values already copied may then be
					// stale; they stay marked remaining-cleared only up to this point and are
					// corrected by later deltas where still needed.
					if (null != (t = currentversion.getTransition())) { // ah well, squash happened. And we might have filled 'values' with some corrupted content
						endedOnLatest = false;
						break; // we will need to continue with the delta of the new transition
					}
					values[i] = value;
					remaining.set(i, false);
				}
				if (endedOnLatest) {
					return;
				}
			}

			// we found a non null transition
			// thus we first check the delta
			final TIntIntMap delta = t.getDelta();
			// Whichever side is smaller is iterated: the remaining slots when there are fewer of
			// them than delta entries, otherwise the delta.
			if(remaining.cardinality() <= delta.size()) {
				// less speculative approach, couting number of remaining keys
				// to be used if their number is small compared to the delta size
				for (int i = firstBit = remaining.nextSetBit(firstBit); i >= 0; i = remaining.nextSetBit(i + 1)) {
					final int value = delta.get(indexes[i]);
					if (0x7FFFFFFE != value) {
						values[i] = value;
						remaining.set(i, false);
					}
				}
			} else {
				// iterate over the delta, which is smaller than the number of remaining keys
				final int fromBit = firstBit;
				delta.forEachEntry(new TIntIntProcedure() {

					@Override
					public boolean execute(int index, int value) {
						// Binary search requires indexes to be sorted ascending between fromBit
						// and numIndexes. With duplicate indexes only one slot is found.
						final int i = Arrays.binarySearch(indexes, fromBit, numIndexes, index);
						if (i>=0 && remaining.get(i)) {
							values[i] = value;
							remaining.set(i, false);
						}
						return true;
					}
				});
			}

			if (remaining.isEmpty()) {
				// we're done, no more
				return;
			} else {
				// may be something relevant in the next version
				v = t.getVersion();
			}
		}
	}

	/**
	 * Same walk as transferVersionedValues for a single index, with the same recheck of the
	 * transition after reading the base.
	 */
	protected int getVersionedValue(final int index) {
		// Look in the delta if possible
		ISquashableIntegerArrayVersion v = this;
		while (true) {
			IIntegerArrayTransition t = v.getTransition();
			if (null == t) { // well it means we reached the latest version !
				// although this might be not conclusive because we might be in process of squashing
				// we try to copy the values from the latest version
				// if we read a null transition after our attempt to copy, we have done everything we could
				final int value = base.getValue(index);
				if (null == (t = v.getTransition())) {
					return value;
				}
			}

			// we found a non null transition
			final int value = t.getDelta().get(index);
			if (0x7FFFFFFE != value) {
				return value;
			}
			v = t.getVersion();
		}
	}

	/**
	 * Merges the deltas from versionBefore up to versionAfter into a single delta. All
	 * intermediate versions must still have transitions.
	 */
	protected static TIntIntMap mergeDeltas(final IntegerArrayVersion versionBefore, final IntegerArrayVersion versionAfter) {
		TIntIntMap mergedDelta = null;
		final int sizeVersionBefore = versionBefore.size;
		IntegerArrayTransition t;
		for (IntegerArrayVersion current = versionBefore; current != versionAfter; current = t.getVersion()) {
			t = current.getTransition();
			// enforce that each intermediate version is non-null
			assert null != t : versionBefore + " " + versionAfter;

			// Indexes at or beyond versionBefore's size are dropped, since that version cannot see
			// them.
			mergedDelta = mergeDeltas(mergedDelta, t.getDelta(), sizeVersionBefore);
		}
		// once merged, we clean up the delta by identifying the entries
		// that are identical to the next (new) version.
		cleanDelta(mergedDelta, versionAfter);
		return mergedDelta;
	}

	/**
	 * Merges nextDelta into mergedDelta. if mergedDelta is null, then a new delta is created.
	 *
	 *
	 * @param mergedDelta The delta map into which the next one will be merged, or null if absent.
	 * @param nextDelta the delta map used as addendum
	 * @param viewSize The size from which values are to be ignored.
	 * @return mergedDelta with new values from nextDelta added, except the ones with indexes >= viewSize.
	 */
	protected static TIntIntMap mergeDeltas(TIntIntMap mergedDelta, TIntIntMap nextDelta, final int viewSize) {

		if (null == nextDelta) {
			return mergedDelta;
		}else if(null == mergedDelta) {
			final TIntIntMap result = createEmptyDelta(10);
			nextDelta.forEachEntry(new TIntIntProcedure() {

				@Override
				public boolean execute(int index, int value) {
					if (index < viewSize) {
						result.put(index, value);
					}
					return true;
				}
			});
			return result;
		}

		final TIntIntMap finalMerge = mergedDelta;

		nextDelta.forEachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int index, int value) {
				// An index already present came from a delta nearer to versionBefore, so it keeps
				// precedence.
				if (index < viewSize && !finalMerge.containsKey(index)) {
					finalMerge.put(index, value);
				}
				return true;
			}
		});
		return mergedDelta;
	}

	/**
	 * Drops entries whose value equals what nextVersion reads, since the walk would reach that
	 * value anyway.
	 */
	protected static void cleanDelta(final TIntIntMap delta, final IntegerArrayVersion nextVersion) {
		delta.forEachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int index, int value) {
				if (nextVersion.getValue(index) == value) {
					delta.remove(index);
				}
				return true;
			}
		});
	}

	@Override
	protected ATransactionalVersion.Transition<IntegerArrayVersion> createTransition(IntegerArrayVersion v, IntegerArrayTransaction t) {
		return new IntegerArrayTransition(v, t.getDelta());
	}

	@Override
	public IntegerArrayTransition getTransition() {
		return (IntegerArrayTransition) super.getTransition();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int getEmptyValue() {
		return base.getEmptyValue();
	}

	@Override
	public String toString() {
		return "IntegerArrayVersion @" + epoch.getId() + " #" + Integer.toHexString(hashCode()) + " with size " + size;
	}

	/**
	 * Removes the versions strictly between before and this. A null before discards every version
	 * older than this. A before on a different base falls back to a full squash into the base,
	 * then a squash against null.
	 */
	@Override
	public void squash(final ISquashableIntegerArrayVersion before,
			Set<ISquashableIntegerArrayVersion> forcefullyDiscardedVersions) {
		final IntegerArrayVersion versionBefore = (IntegerArrayVersion) before;
		final IntegerArrayVersion oldestToDelete;
		if (null == versionBefore) {
			oldestToDelete = base.getOldestVersion();
			if (oldestToDelete == this) {
				return;
			}
			// Discard all versions older than this one
			base.discardAllBefore(oldestToDelete, this);
			// Update the transition of this version now that the previous ones have been destroyed
			updateAfterSquash(null, null);
		} else {
			if (before.getBase() != base) {
				// we are in heavy-duty rebase (maybe because of forceful
				// discard)
				// we were forced to revert to a full squash of ourself
				before.squashAllAfter();
				// and then force a proper squash against null
				squash(null, forcefullyDiscardedVersions);
				return;
			}
			final IntegerArrayTransition t = (versionBefore.getTransition());
			oldestToDelete = t.getVersion();
			if (oldestToDelete == this) {
				return;
			}

			// merge all deltas of versions to delete and of the latest version
			final TIntIntMap mergedDelta = mergeDeltas(versionBefore, this);

			base.discardBetween(versionBefore, this, mergedDelta);

			// Update the transition of "before" with the new delta
			updateAfterSquash(versionBefore, new IntegerArrayTransition(this, mergedDelta));
		}

		// mark the squashed versions as discarded once the collector runs this task
		ActiveCollector.INSTANCE.register(new Runnable() {
			final IntegerArrayVersion lastVersion = IntegerArrayVersion.this;

			@Override
			public void run() {
				// The loop stops on the epoch id of this version, not on reference identity.
				for (IntegerArrayVersion currentVersion = oldestToDelete; currentVersion.getEpochId() != lastVersion
						.getEpochId();) {
					// The transition must be read before the tombstone replaces it, because a
					// tombstone's getVersion throws.
					final IntegerArrayTransition transition = currentVersion.getTransition();
					currentVersion.setTransition(new TombStoneIntegerArrayTransition(currentVersion));
					currentVersion = transition.getVersion();
				}

			}
		});
	}

	@Override
	public void squashAllAfter() {
		// Writes every delta into the base so that the base shows this version, then drops the
		// transitions. Every value that gets overwritten or left beyond the size is handed to the
		// discard procedure, except empty values.
		if (null == getTransition()) {
			return;
		}

		final IMultiVersionIntegerArray.IDiscardProcedure discardProc = base.discardProcedure;
		final int emptyValue = getEmptyValue();
		final int versionSize = size;
		final TIntSet keys = new TIntHashSet();

		// Iterate on all transitions and put them in the delete base
		for (IIntegerArrayTransition t = getTransition(); null != t; t = t.getVersion().getTransition()) {
			t.getDelta().forEachEntry(new TIntIntProcedure() {
				@Override
				public boolean execute(int index, int value) {
					if (index >= versionSize) {
						if (null != discardProc && value != emptyValue) {
							discardProc.execute(value);
						}
					} else if (keys.contains(index)) {
						if (null != discardProc && value != emptyValue) {
							discardProc.execute(value);
						}
					} else {
						if (null != discardProc) {
							int latestValue = base.getValue(index);
							if (latestValue != emptyValue) {
								discardProc.execute(latestValue);
							}
						}
						base.quickSet(index, value);
						keys.add(index);
					}
					return true;
				}
			});
		}
		if (null != discardProc) {
			ISquashableIntegerArrayVersion latestVersion = SquashUtil.getHead(this);
			// Values between this size and the head's size fall outside the new base size.
			for (int index = versionSize; index < latestVersion.size(); index++) {
				int latestValue = base.getValue(index);
				if (latestValue != emptyValue) {
					discardProc.execute(latestValue);
				}
			}

		}
		base.setSize(versionSize);
		setTransition(null);
	}

	/**
	 * Marks a discarded version; any read through it throws DiscardedEpochException.
	 */
	protected static class TombStoneIntegerArrayTransition extends IntegerArrayTransition {

		public TombStoneIntegerArrayTransition(IntegerArrayVersion version) {
			super(version, null);
		}

		@Override
		public TIntIntMap getDelta() {
			throw new DiscardedEpochException(version.getEpoch());
		}

		@Override
		public IntegerArrayVersion getVersion() {
			throw new DiscardedEpochException(version.getEpoch());
		}

	}

	/**
	 * The Transition implementation of {@link IntegerArrayVersion}, containing the delta
	 */
	public static class IntegerArrayTransition extends ATransactionalVersion.Transition<IntegerArrayVersion>
			implements IIntegerArrayTransition {
		/** The delta, i.e., the values changed from the current version to the next version */
		protected final TIntIntMap delta;

		/**
		 * The delta may be null, as for tombstones and for mapped null deltas.
		 */
		@SuppressWarnings("javadoc")
		public IntegerArrayTransition(IntegerArrayVersion next, TIntIntMap delta) {
			super(next);
			this.delta = delta;
		}

		@Override
		public TIntIntMap getDelta() {
			return delta;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Next: ").append(version);
			sb.append(", Delta: {");
			if (null != delta) {
				// Prints at most 10 entries. A one-element array lets the anonymous procedure
				// count down.
				final int[] count = { 10 };
				delta.forEachEntry(new TIntIntProcedure() {
					@Override
					public boolean execute(int key, int value) {
						sb.append(key).append(":").append(value).append(", ");
						count[0]--;
						return count[0] > 0;
					}
				});
			}
			sb.append("}");

			return sb.toString();
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return base.getMemoryStatistic(this);
	}

	protected IMemoryStatistic getTransitionMemoryStatistic() {
		long onHeapMemory = 0;
		IIntegerArrayTransition transition = getTransition();
		while (null != transition) {
			TIntIntMap delta = transition.getDelta();
			// Estimate of 64 bytes per transition plus 8 per entry; for example, 100 entries give
			// 864 bytes.
			onHeapMemory += (long) (64 + delta.size() * (Integer.BYTES * 2));
			transition = transition.getVersion().getTransition();
		}
		return new DefaultMemoryStatistic.Builder().withName("Transition")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0L, onHeapMemory)
				.withAttribute("usedByVersion", true)
				.build();
	}

	/**
	 * Copies this version onto the rewritten base, keeping the same size and delta. The copy is
	 * marked as the oldest version.
	 */
	@Override
	public ISquashableIntegerArrayVersion rewrite(IEpoch newEpoch,
			IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		// Create the new version
		IntegerArrayVersion newVersion = new IntegerArrayVersion(newEpoch, rewriteContext.getRewrittenBase(base), size);

		// Retrieve the transition to the next version
		IntegerArrayTransition currentTransition = getTransition();
		if (null != currentTransition) {
			// Look for the next version among the rewritten ones
			IntegerArrayVersion nextVersion = rewriteContext.getRewrittenVersionForTransition(currentTransition.getVersion());

			// Create a transition to that rewritten version.
			newVersion.setTransition(new IntegerArrayTransition(nextVersion, currentTransition.getDelta()));
		}
		newVersion.markAsOldestVersion();
		return newVersion;
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		baseConsumer.accept(base);
	}
}
