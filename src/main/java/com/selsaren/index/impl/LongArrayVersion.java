package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IVersionTreeRewriting;
import com.selsaren.index.IMultiVersionLongArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.ILongArrayTransition;
import com.selsaren.multiversion.squash.ISquashableLongArrayVersion;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.procedure.TIntLongProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * version of long array.
 *
 * <p>
 * All accesses to the map values are not synchronized, reason being that a version shall not be
 * written to when accessed. So even if the transitions are not synchronized it is not garbage that
 * is read, either it is null or a transition to a correct version.
 *
 *
 */
public class LongArrayVersion extends ATransactionalVersion<LongArrayVersion, ALongArray, LongArrayTransaction>
		implements ISquashableLongArrayVersion {

	/** Version size, the one at the time of version creation */
	protected final int size;

	/**
	 * Version constructor.
	 *
	 * @param epoch Epoch
	 * @param base Base
	 * @param size Version size to apply
	 */
	public LongArrayVersion(IEpoch epoch, ALongArray base, int size) {
		super(epoch, base);
		this.size = size;
	}

	/**
	 * Map the keys of a delta using the given mapping function.
	 *
	 * @param oldDelta the delta to map
	 * @param keyMapping the mapping to apply
	 * @return a new mapped delta
	 */
	protected static TIntLongMap mapDelta(
			TIntLongMap oldDelta,
			TIntIntMap keyMapping) {
		// A null delta maps to null, so versions without a delta stay without one.
		if(null == oldDelta) {
			return null;
		}
		// Every key of the old delta must be in the mapping; a missing key would read back as the
		// map's no-entry key rather than failing.
		final TIntLongMap newDelta = createEmptyDelta(oldDelta.size());
		oldDelta.forEachEntry(new TIntLongProcedure() {
			@Override
			public boolean execute(int index, long value) {
				assert keyMapping.containsKey(index) : "keyMapping should contain index " + index;
				newDelta.put(keyMapping.get(index), value);
				return true;
			}
		});
		return newDelta;
	}

	/**
	 * @param initialSize the initial size of the delta that may be created
	 * @return an empty delta with the correct parameters
	 */
	protected static TIntLongMap createEmptyDelta(int initialSize) {
		// Long.MAX_VALUE - 1 is the value returned for keys missing from the delta
		return new TIntLongHashMap(initialSize, 0.5F, Integer.MAX_VALUE - 1, Long.MAX_VALUE - 1);
	}

	/**
	 * Create new versions in the map from an existing chain by replacing their underlying map and updating index
	 * mapping
	 *
	 * @param oldestVersion
	 * @param newBase
	 * @param indexesMapping
	 *
	 * @return the oldestVersion of the new chain
	 */
	public static LongArrayVersion createNewVersionsByChangingBase(
			LongArrayVersion oldestVersion,
			ALongArray newBase,
			TIntIntMap indexesMapping) {

		LongArrayVersion newOldestVersion = null;
		LongArrayVersion newVersion = null;
		LongArrayVersion prevVersion = null;
		LongArrayVersion prevNewVersion = null;
		LongArrayVersion version = oldestVersion;

		while (null != version) {

			// The new size is one past the mapped position of the highest surviving index below
			// the old size. For example, with size 5 and index 3 mapped to 1 as the highest
			// surviving index, the new size is 2.
			final int highestMappedIndex = getHighestMappedKey(version.size, indexesMapping);
			final int newSize;
			// When no index below the old size survives, the rebuilt version is empty.
			if (highestMappedIndex == -1) {
				newSize = 0;
			} else {
				newSize = indexesMapping.get(highestMappedIndex) + 1;
			}
			newVersion = new LongArrayVersion(version.epoch, newBase, newSize);

			// The transition of the previous new version can only be built once its successor
			// exists, so each pass links the version created on the pass before.
			if (null != prevNewVersion) {
				final TIntLongMap newPrevVersionDelta;
				/**
				 * When the new version has the same size as the old one,
				 * the previous version's delta keys are not mapped.
				 */
				if(prevNewVersion.size == prevVersion.size) {
					// An unchanged size is taken to mean that no index moved, so the delta is
					// shared with the old chain rather than copied.
					newPrevVersionDelta = prevVersion.getTransition().getDelta();
				} else {
					newPrevVersionDelta = mapDelta(prevVersion.getTransition().getDelta(), indexesMapping);
				}

				prevNewVersion.setTransition(new LongArrayTransition(newVersion, newPrevVersionDelta));
			} else {
				assert version == oldestVersion
						: "Expected oldest version (" + oldestVersion + "), was " + version;
				assert null == newOldestVersion
						: "Expected null, was " + newOldestVersion;

				// Keep reference of the new oldest version.
				newOldestVersion = newVersion;
			}

			prevVersion = version;
			prevNewVersion = newVersion;
			// The loop ends at the head, which has no transition.
			version = null == version.getTransition() ? null : version.getTransition().getVersion();
		}

		return newOldestVersion;
	}

	/**
	 * Return the highest mapped key starting from the given limit bound (excluded).
	 *
	 * @param limit the limit bound (excluded)
	 * @param mapping the mapping
	 * @return the highest mapped key, or -1
	 */
	protected static int getHighestMappedKey(int limit, TIntIntMap mapping) {
		// The scan runs from limit - 1 down to 0, so the cost grows with the limit and not with
		// the mapping size.
		for (int key = limit-1; key >= 0; key--) {
			if (mapping.containsKey(key)) {
				return key;
			}
		}
		return -1;
	}

	@Override
	public long getValue(int index) {
		// Fencing is requested before any read, because the active collector may tombstone
		// transitions concurrently.
		ActiveCollector.needsFencing(true);

		// Indexes beyond the version's size hold the empty value
		if (index >= this.size) {
			return getEmptyValue();
		}

		// Without a transition, this version is the latest one and reads from the base.
		if (null == getTransition()) {
			final long value = base.getValue(index);

			// Reading the transition again to ensure no newer version was created while reading the base.
			if (null == getTransition()) {
				// The base and the transition are valid at this point so any value in the base is the correct one.
				return value;
			}
		}

		// Otherwise the value is looked up through the chain of transitions.

		return getVersionedValue(index);
	}

	@Override
	public void transferValues(int[] indexes, long[] values, int numIndexes) {
		ActiveCollector.needsFencing(true);
		// Without a transition, this version is the latest one and reads from the base.
		if (null == getTransition()) {
			base.transferValuesInLimits(indexes, values, numIndexes, size);
			// Reading the transition again to ensure no newer version was created while reading the base.
			if (null == getTransition()) {
				// The base and the transition are valid at this point so any value in the base is the correct one.
				return;
			}
		}

		// Otherwise the values are looked up through the chain of transitions.

		transferVersionedValues(indexes, values, numIndexes);
	}

	/**
	 * Each index resolves to the value in the first delta along the chain that holds it, or else
	 * to the base once the head is reached. Indexes at or beyond this version's size resolve to
	 * the empty value immediately.
	 */
	protected void transferVersionedValues(int[] indexes, long[] values, int numIndexes) {
		BitSet remaining = new BitSet(numIndexes);
		remaining.set(0, numIndexes);
		long emptyValue = getEmptyValue();
		int version_size = size;
		for (int i = 0; i < numIndexes; i++) {
			if (indexes[i] >= version_size) {
				remaining.set(i, false);
				values[i] = emptyValue;
			}
		}
		int firstBit = 0;

		ISquashableLongArrayVersion v = this;

		do {
			ILongArrayTransition t = v.getTransition();
			ISquashableLongArrayVersion currentversion = v;
			if (null == t) {
				boolean endedOnLatest = true;
				// The transition is read again after each base read. If the head gained a
				// transition meanwhile, the base may already hold newer values, so the walk
				// continues through that transition's delta instead.
				for (int i = firstBit = remaining.nextSetBit(firstBit); i >= 0; i = remaining.nextSetBit(i + 1)) {
					long value = base.getValue(indexes[i]);
					// in case there's a new transition while iterating,
					// skip this base version
					if (null != (t = currentversion.getTransition())) {
						endedOnLatest = false;
						break;
					}
					values[i] = value;
					remaining.set(i, false);
				}
				if (endedOnLatest)
					return;

			}
			// When the head loop breaks, t is the transition that appeared during the loop, so it
			// is never null here.
			TIntLongMap delta = t.getDelta();

			// look up the remaining indexes in the delta when they are fewer,
			// otherwise iterate the delta and binary search the indexes
			if (remaining.cardinality() <= delta.size()) {
				for (int i = firstBit = remaining.nextSetBit(firstBit); i >= 0; i = remaining.nextSetBit(i + 1)) {
					long value = delta.get(indexes[i]);

					// Long.MAX_VALUE - 1 is the no-entry value set in createEmptyDelta, so a real
					// stored value equal to it reads as absent.
					if (value != Long.MAX_VALUE - 1) { // value missing from the delta
						values[i] = value;
						remaining.set(i, false);
					}
				}
			} else {
				{
					final int fb = firstBit;
					delta.forEachEntry(new TIntLongProcedure() {
						@Override
						public boolean execute(int index, long value) {
							// Only unresolved slots are filled, so a value already taken from a
							// newer delta is never overwritten by an older one.
							int i = Arrays.binarySearch(indexes, fb, numIndexes, index);
							if (i >= 0 && remaining.get(i)) {
								values[i] = value;
								remaining.set(i, false);
							}
							return true;
						}
					});
				}

			}
			if (remaining.isEmpty()) {
				return;
			}
			v = t.getVersion();
		} while (true);
	}

	protected long getVersionedValue(int index) {
		ISquashableLongArrayVersion v = this;
		do {
			ILongArrayTransition t = v.getTransition();
			if(null == t) {
				final long value = base.getValue(index);
				// in case there's a new transition while iterating,
				// skip this base version
				if (null == (t = v.getTransition())) {
					return value;
				}
			}
			long value = t.getDelta().get(index);
			if(value != Long.MAX_VALUE - 1) { // value missing from the delta
				return value; // Found it. We can return it.
			}
			// Not in this delta: continue with the next version.
			v = t.getVersion();
		} while (true);
	}

	/**
	 * Merge the deltas of two versions.
	 * First delta has precedence to second delta.
	 *
	 * @param versionBefore the version before
	 * @param versionAfter the version after
	 * @return a new merged delta
	 */
	protected static TIntLongMap mergeDeltas(LongArrayVersion versionBefore, LongArrayVersion versionAfter){
		TIntLongMap mergedDelta = null;
		int sizeVersionBefore = versionBefore.size;
		// Deltas are merged from the oldest to the newest, and older entries win. Keys at or
		// beyond versionBefore's size are dropped.
		for (LongArrayVersion current = versionBefore ; current != versionAfter ; current = current.getTransition().getVersion()) {
			final LongArrayTransition t = current.getTransition();
			assert null != t : versionBefore + " " + versionAfter;
			// The merged delta stays null when every delta along the way is null.
			mergedDelta = mergeDeltas(mergedDelta, t.getDelta(), sizeVersionBefore);
		}
		// Entries that equal the value versionAfter already reads are removed. A null merged delta
		// is passed through unchecked.
		cleanDelta(mergedDelta, versionAfter);
		return mergedDelta;
	}

	/**
	 * @param mergedDelta the final merged delta
	 * @param nextDelta the delta that is merged into the first one
	 * @param viewSize the size of the result
	 * @return the modified first delta, or a new delta if the first one is null
	 */
	protected static TIntLongMap mergeDeltas(final TIntLongMap mergedDelta, final TIntLongMap nextDelta, final int viewSize) {
		if(null == nextDelta){
			return mergedDelta;
		} else if(null == mergedDelta) {
			final TIntLongMap result = createEmptyDelta(10);
			nextDelta.forEachEntry(new TIntLongProcedure() {
				@Override
				public boolean execute(int index, long value) {
					if (index < viewSize) {
						result.put(index, value);
					}
					return true;
				}
			});
			return result;
		}
		nextDelta.forEachEntry(new TIntLongProcedure() {
			@Override
			public boolean execute(int index, long value) {
				if(index < viewSize && !mergedDelta.containsKey(index)) {
					mergedDelta.put(index, value);
				}
				return true;
			}
		});
		return mergedDelta;
	}

	/**
	 * @param nextVersion the version at the end of the delta
	 * @param delta the delta to clean
	 */
	protected static void cleanDelta(final TIntLongMap delta, final LongArrayVersion nextVersion) {
		// Entries are removed while the map is being iterated by forEachEntry.
		delta.forEachEntry(new TIntLongProcedure() {

			@Override
			public boolean execute(int index, long value) {
				if(nextVersion.getValue(index) == value) {
					delta.remove(index);
				}
				return true;
			}
		});
	}

	@Override
	protected Transition<LongArrayVersion> createTransition(LongArrayVersion version, LongArrayTransaction transaction) {
		return new LongArrayTransition(version, transaction.getDelta());
	}

	@Override
	public LongArrayTransition getTransition() {
		return (LongArrayTransition) super.getTransition();
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public long getEmptyValue() {
	    return base.getEmptyValue();
	}

	@Override
	public String toString() {
		return "LongArrayVersion @" + epoch.getId() + " #" + Integer.toHexString(this.hashCode()) + " with size " + size;
	}

	@Override
	public void squash(
			ISquashableLongArrayVersion before,
			Set<ISquashableLongArrayVersion> forcefullyDiscardedVersions) {

		final LongArrayVersion versionBefore = (LongArrayVersion) before;
		final LongArrayVersion oldestToDelete;
		// With no previous version, everything older than this version is discarded and this
		// version becomes the oldest.
		if (null == versionBefore) {
			oldestToDelete = base.getOldestVersion();
			if (oldestToDelete == this) {
				return;
			}
			base.discardAllBefore(oldestToDelete, this);
			updateAfterSquash(null, null);
		} else {
			// When the bases differ, versionBefore is collapsed first and the squash restarts from
			// the oldest version of this base.
			if(before.getBase() != this.base) { //versionBefore and this do not use the same base.
				before.squashAllAfter(); //Empty the before version in order to clean its base
				squash(null, forcefullyDiscardedVersions); //Squash from the oldest version instead of the version before
				return;
			}
			oldestToDelete = versionBefore.getTransition().getVersion();
			if (oldestToDelete == this) {
				return;
			}
			// The merged delta must be built before discardBetween, because the merge reads the
			// transitions that discardBetween drops.
			final TIntLongMap mergedDelta = mergeDeltas(versionBefore, this);
			base.discardBetween(versionBefore, this, mergedDelta);

			updateAfterSquash(versionBefore, new LongArrayTransition(this, mergedDelta));
		}

		// Tombstoning is deferred to the active collector so that readers still walking the old
		// transitions can finish.
		ActiveCollector.INSTANCE.register(new Runnable() {
			final LongArrayVersion lastVersion = LongArrayVersion.this;

			@Override
			public void run() {
				LongArrayVersion currentVersion = oldestToDelete;
				// The walk stops by comparing epoch ids, not identity, and stops at this version.
				while (currentVersion.getEpochId() != lastVersion.getEpochId()) {
					// Keep a reference to the next version before clearing the transition
					final LongArrayTransition transition = currentVersion.getTransition();
					currentVersion.setTransition(new TombStoneLongArrayTransition(currentVersion));

					currentVersion = transition.getVersion(); // Forward to next
				}
			}

		});
	}

	@Override
	public void squashAllAfter() {
		// if there are no transitions, just return if already squashed
		if (null == this.getTransition()) {
			return;
		}

		// Get the discard procedure to nullify old values on the fly
		final IMultiVersionLongArray.IDiscardProcedure discardProc = base.discardProcedure;
		final long emptyValue = getEmptyValue();
		final int version_size = size;

		// Initialize a set of keys that have already been squashed once
		final TIntSet keys = new TIntHashSet();

		ILongArrayTransition t = this.getTransition();

		// The deltas are walked from newest to oldest, and the first write of each key wins. The
		// oldest value along the chain is therefore what ends up in the base, and every displaced
		// value goes to the discard procedure.
		do {
			// keep values set in lower versions & rewrite in base.
			t.getDelta().forEachEntry(new TIntLongProcedure() {
				@Override
				public boolean execute(int index, long value) {
					if (index >= version_size) {
						// this value is beyond the version size,
						// dispose of it if a discard procedure was set
						if (null != discardProc && value != emptyValue) {
							discardProc.execute(value);
						}
					} else if (keys.contains(index)) {
						// this value has been overwritten by an older version,
						// dispose of it if a discard procedure was set
						if (null != discardProc && value != emptyValue) {
							discardProc.execute(value);
						}
					} else {
						// dispose of the latest value if a discard procedure was set,
						// then write the value in the base and register the key
						if(null != discardProc) {
							long latestValue = base.getValue(index);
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
			t = t.getVersion().getTransition();
		} while (null != t);

		// delete latest version elements that are beyond the size set by the old
		// version
		if (null != discardProc) {
			ISquashableLongArrayVersion latestVersion = SquashUtil.getHead(this);
			// Head slots beyond this version's size are released because setSize truncates them
			// next.
			for (int index = version_size; index < latestVersion.size(); index++) {
				final long latestValue = base.getValue(index);
				if (latestValue != emptyValue) {
					discardProc.execute(latestValue);
				}

			}
		}

		// Reset its size and remove its transition to free memory
		this.base.setSize(version_size);
		this.setTransition(null);

		// Warning : the continuity of old versions where the squashing version is concerned is lost.
	}

	/**
	 * Transition indicating that the version has ben squashed and it thus not valid any more.
	 *
	 * Accessing a non-latest version leads to unspecified behavior,
	 * but the proper way to handle the case would be to find the
	 * next latest version.
	 */
	protected static class TombStoneLongArrayTransition extends LongArrayTransition {

		public TombStoneLongArrayTransition(LongArrayVersion version) {
			super(version, null);
		}

		@Override
		public TIntLongMap getDelta() {
			throw new DiscardedEpochException(this.version.getEpoch());
		}

		@Override
		public LongArrayVersion getVersion() {
			throw new DiscardedEpochException(this.version.getEpoch());
		}
	}

	/** Transition linked to a version */
	public static class LongArrayTransition extends Transition<LongArrayVersion> implements ILongArrayTransition {

		/** Transition delta to the next version */
		protected final TIntLongMap delta;

		/**
		 * Transition constructor.
		 *
		 * @param next Next version
		 * @param delta Transition delta
		 */
		public LongArrayTransition(LongArrayVersion next, TIntLongMap delta) {
			super(next);
			this.delta = delta;
		}

		@Override
		public TIntLongMap getDelta() {
			return this.delta;
		}

		@Override
		public String toString(){
			final StringBuilder sb = new StringBuilder();
			sb.append("Next: ").append(this.version);
			sb.append(", Delta: {");
			if (null != delta) {
				// Output is capped at ten entries.
				final int[] count = {10};
				delta.forEachEntry(new TIntLongProcedure() {
					@Override
					public boolean execute(int key, long value) {
						sb.append(key).append(":").append(value).append(", ");
						return --count[0] > 0;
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
		long transitionsOffheapMemory = 0L;
		long onHeapMemory = 0L;
		ILongArrayTransition transition = this.getTransition();
		while(null != transition){
			final TIntLongMap delta = transition.getDelta();
			// Estimate: fixed overhead plus an int key and a long value per entry
			onHeapMemory += (long) (64 + delta.size() * 12);
			transition = transition.getVersion().getTransition();
		}

		return new DefaultMemoryStatistic.Builder()
				.withName("Transition")
				.withCreatorClasses(this.getClass())
				.withMemoryFootPrint(transitionsOffheapMemory, onHeapMemory)
				.withAttribute("usedByVersion", true)
				.build();
	}

	@Override
	public ISquashableLongArrayVersion rewrite(
			final IEpoch newEpoch,
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		LongArrayVersion newVersion =
				new LongArrayVersion(newEpoch, rewriteContext.getRewrittenBase(base), this.size);

		LongArrayTransition currentTransition = this.getTransition();
		if (null != currentTransition) {
			// Only the immediate successor is remapped. The delta object is shared with the
			// original, not copied.
			final LongArrayVersion nextVersion =
					rewriteContext.getRewrittenVersionForTransition(
							currentTransition.getVersion());
			newVersion.setTransition(new LongArrayTransition(nextVersion, currentTransition.getDelta()));
		}

		// The rewritten version starts a fresh chain on the rewritten base.
		newVersion.markAsOldestVersion();
		return newVersion;
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		baseConsumer.accept(base);
	}
}
