package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;

/**
 * Base of the cursors that hold no resource to release.
 */
public abstract class ACursor implements ICursor {

	/**
	 * Subclasses that hold a resource must override this to release it.
	 */
	@Override
	public void close() {
		// Nothing to release
	}

}
