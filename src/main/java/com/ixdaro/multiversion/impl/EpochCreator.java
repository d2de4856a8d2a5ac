package com.ixdaro.multiversion.impl;

import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.impl.Epoch;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates epochs with increasing ids, shared by all branches, stamped with the time of a time supplier.
 */
public class EpochCreator implements IEpochCreator {

	/** The id of the last epoch created. */
	protected final AtomicLong lastId;

	/** Gives the time of the epochs. */
	protected final ITimeSupplier timeSupplier;

	/**
	 * @param lastId the id of the last epoch already created
	 * @param timeSupplier gives the time of the epochs
	 */
	public EpochCreator(final long lastId, final ITimeSupplier timeSupplier) {
		// This holds the last id already used. The next epoch gets lastId + 1, so 41 gives 42.
		this.lastId = new AtomicLong(lastId);
		this.timeSupplier = timeSupplier;
	}

	/**
	 * @return a creator whose first epoch follows the initial epoch, stamped with the system time
	 */
	public static EpochCreator withSystemTime() {
		// The first epoch created gets INITIAL_EPOCH_ID + 1.
		return new EpochCreator(IEpoch.INITIAL_EPOCH_ID, SystemTimeSupplier.INSTANCE);
	}

	@Override
	public IEpoch createNewEpoch(final String branch, final boolean shadow) {
		// incrementAndGet gives each concurrent call a distinct id, larger than every earlier one,
		// across all branches. The time is read after the id, so under concurrency a higher id
		// need not carry a later time.
		return new Epoch(this.lastId.incrementAndGet(), this.timeSupplier.currentTimeMillis(), branch, shadow);
	}

}
