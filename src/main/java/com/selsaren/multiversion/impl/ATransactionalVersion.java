package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;

import java.util.function.Consumer;

/**
 * A version of a transactional structure. The base holds the data of the most recent version; an older version reaches
 * it through its {@link Transition transition} to the next version, which holds what changed between them. The most
 * recent version has no transition.
 *
 * @param <V> the type of the versions
 * @param <BaseT> the type of the base
 * @param <TransactionT> the type of the transactions
 */
public abstract class ATransactionalVersion<V extends ATransactionalVersion<V, BaseT, TransactionT>, BaseT extends ITransactionalBase, TransactionT extends ITransaction>
		implements IVersion {

	/** The epoch of the version. */
	protected final IEpoch epoch;

	/** The base holding the data of the most recent version. */
	protected final BaseT base;

	/** The transition to the next version, null for the most recent version. */
	protected volatile Transition<V> transition;

	/**
	 * @param epoch the epoch of the version
	 * @param base the base holding the data of the most recent version
	 */
	protected ATransactionalVersion(final IEpoch epoch, final BaseT base) {
		this.epoch = epoch;
		this.base = base;
	}

	/**
	 * @param next the version committed after this one
	 * @param transaction the transaction that made it
	 * @return the transition from this version to the next one
	 */
	protected abstract Transition<V> createTransition(V next, TransactionT transaction);

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}

	/**
	 * @return the base holding the data of the most recent version
	 */
	public BaseT getBase() {
		return this.base;
	}

	/**
	 * @return the transition to the next version, null for the most recent version
	 */
	public Transition<V> getTransition() {
		return this.transition;
	}

	/**
	 * @param transition the transition to the next version
	 */
	public void setTransition(final Transition<V> transition) {
		// The field is volatile, so readers on other threads see the transition as soon as commit
		// sets it.
		this.transition = transition;
	}

	/**
	 * Marks this version as the oldest one still reading its base.
	 */
	public void markAsOldestVersion() {
		// Registers this version with the base it reads.
		this.base.setOldestVersion(this);
	}

	/**
	 * Hands the bases this version reads to a consumer.
	 *
	 * @param baseConsumer the consumer
	 */
	public abstract void registerUnderlyingBases(Consumer<Object> baseConsumer);

	/**
	 * Links a version to this one once the versions between them were squashed.
	 *
	 * @param before the version kept before this one, null if this one became the oldest
	 * @param transition the transition from that version to this one
	 */
	protected void updateAfterSquash(final V before, final Transition<V> transition) {
		// Once linked, the squashed versions are no longer reached through before's transition.
		if (before != null) {
			before.setTransition(transition);
		}
	}

	/**
	 * The passage from a version to the next one.
	 *
	 * @param <V> the type of the versions
	 */
	public abstract static class Transition<V> {

		/** The next version. */
		protected final V version;

		/**
		 * @param version the next version
		 */
		protected Transition(final V version) {
			// Fixed at creation; a transition always leads to the same next version.
			this.version = version;
		}

		/**
		 * @return the next version
		 */
		public V getVersion() {
			return this.version;
		}

	}

}
