/*
 * Keeps integer values under multi-version concurrency: one mutable AIntegerArray base holds the
 * current contents, each committed transaction yields an IntegerArrayVersion over that base, and
 * most operations (discarding chunks, destroy, compress, memory statistics, transience) delegate
 * to whatever base is current. The base field is not fixed: it is replaced at prepare-commit by
 * the transaction's base, by commitNewLatest with a given version's base, and rebuild produces a
 * separate array on a new base. Versions created after a base swap are marked as the oldest,
 * because older versions lie on a different base.
 */
package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.function.BiConsumer;

/**
 * Multi-Version integer array
 *
 *
 */
public class MultiVersionIntegerArray
	extends ATransactionalMultiVersion<AIntegerArray, IntegerArrayTransaction, IntegerArrayVersion>
	implements IMultiVersionIntegerArray, IDiscardableChunkComponent,
 IMultiVersionTreeRewriting<MultiVersionIntegerArray> {

	/**
	 * Constructor
	 *
	 * @param isTransient true if the array is transient
	 */
	public MultiVersionIntegerArray(boolean isTransient) {
		// Defaults the initial capacity to 16 and keeps the same transience flag.
		this(16, isTransient);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity Initial array capacity
	 * @param isTransient true if the array is transient
	 */
	public MultiVersionIntegerArray(int initialCapacity, boolean isTransient) {
		// Integer.MAX_VALUE becomes the empty value returned for unset indexes.
		this(initialCapacity, Integer.MAX_VALUE, isTransient);
	}

	/**
	 * Constructor
	 *
	 * @param capacity Initial array capacity
	 * @param emptyValue the empty value
	 * @param isTransient true if the array is transient
	 */
	public MultiVersionIntegerArray(int capacity, int emptyValue, boolean isTransient) {
		this(new IntegerArray(capacity, emptyValue, isTransient), Epoch.INITIAL_EPOCH);
	}

	/**
	 * Constructor
	 *
	 * @param contents Initial array
	 */
	public MultiVersionIntegerArray(AIntegerArray contents) {
		this(contents, Epoch.INITIAL_EPOCH);
	}

	/**
	 * Constructor
	 *
	 * @param contents Initial array
	 * @param initialEpoch Initial epoch
	 */
	public MultiVersionIntegerArray(AIntegerArray contents, IEpoch initialEpoch) {
		super(contents, initialEpoch);
	}

	/**
	 * Constructor
	 *
	 * @param contents Initial array
	 * @param latest Latest version
	 */
	protected MultiVersionIntegerArray(AIntegerArray contents, IntegerArrayVersion latest) {
		super(contents, latest, null);
	}

	@Override
	protected IntegerArrayTransaction createNewTransaction() {
		return new IntegerArrayTransaction(this.base);
	}

	@Override
	protected IntegerArrayVersion createVersion(IEpoch epoch, IntegerArrayTransaction transaction) {
		// With no transaction the version takes the base's current size; otherwise it takes the
		// size recorded by the transaction.
		final int size = null != transaction ? transaction.size() : base.size;
		IntegerArrayVersion version = new IntegerArrayVersion(epoch, base, size);
		// A base that differs from the one the transaction started on means earlier versions sit
		// on another base, so this version starts a new chain.
		if(null != transaction && transaction.previousBase != this.base) { //base has been swapped during the transaction
			version.markAsOldestVersion();
		}
		return version;
	}

	@Override
	protected void afterTransactionPrepareCommit(IntegerArrayTransaction transaction, IEpoch epoch) {
		super.afterTransactionPrepareCommit(transaction, epoch);
		// The base is switched before commit() creates the version, so the version lies on it.
		this.base = transaction.base;
	}

	/**
	 * Builds a new base that keeps only the retained indexes, then recreates the whole version
	 * chain on it, and returns the new array (whose latest is the head of that chain) together
	 * with the new oldest version.
	 */
	public IPair<MultiVersionIntegerArray, IntegerArrayVersion> rebuild(
			ChunkedBitmap retainingIndexes,
			final int oldSize,
			final int newSize) {
		final IntegerArrayVersion oldestVersion = this.base.getOldestVersion();

		// Starts empty with capacity 1 and load factor 0.5; Integer.MAX_VALUE is both the no-entry
		// key and value. The map is handed to the IntegerArray constructor before the version
		// chain is rebuilt with it.
		final TIntIntMap rowsMapping = new TIntIntHashMap(1, 0.5F, Integer.MAX_VALUE, Integer.MAX_VALUE);

		IntegerArray newBase = new IntegerArray(
				this.base,
				retainingIndexes,
				oldSize,
				newSize,
				rowsMapping);

		IntegerArrayVersion newOldestVersion =
					IntegerArrayVersion.createNewVersionsByChangingBase(
							oldestVersion,
							newBase,
							rowsMapping);

		IntegerArrayVersion newHead = SquashUtil.getHead(newOldestVersion);
		MultiVersionIntegerArray rebuiltMultiversion = new MultiVersionIntegerArray(newBase, newHead);
		// The new base records the rebuilt oldest version, so later squashes of the new array
		// start from the new chain.
		newBase.setOldestVersion(newOldestVersion);
		return new Pair<>(rebuiltMultiversion, newOldestVersion);
	}

	@Override
	public void setDiscardProcedure(IMultiVersionIntegerArray.IDiscardProcedure procedure) {
		this.base.setDiscardProcedure(procedure);
	}

	@Override
	public void drop() {
		// Free transaction
		this.transaction = null;
		// Only the transaction and latest version are cleared; the base is left as is.
		this.setLatest(null);
	}

	/**
	 * @return whether the multiversion array is transient or not
	 */
	@Override
	public boolean isTransient() {
		return this.base.isTransient();
	}

	public void commitNewLatest(ISquashableIntegerArrayVersion version) {
		final IntegerArrayVersion latestVersion = (IntegerArrayVersion) version;
		// The base is switched before setting the latest so that both refer to the same underlying
		// array.
		this.base = latestVersion.getBase();
		this.setLatest(latestVersion);
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		// Reads the field once so the type check and the call use the same base even if the field
		// is replaced meanwhile.
		final AIntegerArray base = this.base;
		if(base instanceof IDiscardableChunkComponent) {
			return ((IDiscardableChunkComponent) base).discardChunk(chunkId);
		}
		// A base without chunk support has nothing to clean, so a no-op cleaner is returned.
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		final AIntegerArray base = this.base;
		if(base instanceof IDiscardableChunkComponent) {
			return ((IDiscardableChunkComponent) base).isChunkDiscarded(chunkId);
		}
		return false;
	}

	@Override
	public Runnable destroy() {
		return this.base.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return this.base.compress(destroyOnly);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.base.getMemoryStatistic(this.getMostRecentVersion());
	}

	@Override
	public MultiVersionIntegerArray spawnMultiVersionTree(
			BiConsumer<Object, Object> baseConsumer) {
		// The same base is passed as both arguments, and the new tree shares it, starting again
		// from the initial epoch.
		baseConsumer.accept(this.base, this.base);
		return new MultiVersionIntegerArray(this.base);
	}
}
