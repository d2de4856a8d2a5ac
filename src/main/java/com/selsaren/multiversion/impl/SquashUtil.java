package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;

public class SquashUtil {

	/**
	 * Iterate over the list of transitions until it cannot progress anymore.
	 *
	 * @return the last version reached by following the transitions
	 */
	public static <V extends ATransactionalVersion<V, BaseT, TransactionT>, BaseT extends ITransactionalBase, TransactionT extends ITransaction> V getHead(
			V version) {
		// The transition is re-read from the latest version each pass, and the loop stops at the
		// first version without one.
		for (ATransactionalVersion.Transition<V> transition = version.getTransition();
				transition != null;
				transition = version.getTransition()) {
			@SuppressWarnings("unchecked")
			V newVersion = transition.getVersion();
			version = newVersion;
		}
		return version;
	}

	public static long getEpoch(IVersion version) {
		// -1 stands for the absence of a version. It sits below any epoch id that getEpochId
		// returns for an existing version.
		return version == null ? -1l : version.getEpochId();
	}

}
