package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.security.IAuthorityComparator;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Adapter that wraps an {@link IComparator} in a {@link IAuthorityComparator}.
 */
public class AuthorityComparatorAdapter implements IAuthorityComparator {

	/** Serial version UID */
	private static final long serialVersionUID = 7534932944428819936L;

	/** The underlying comparator */
	protected final IComparator<? super String> underlying;

	/**
	 * Constructor.
	 *
	 * @param underlying the underlying comparator
	 */
	public AuthorityComparatorAdapter(final IComparator<? super String> underlying) {
		// Every call is forwarded unchanged to this comparator, so ordering and type are exactly
		// its own.
		this.underlying = underlying;
	}

	@Override
	public String getType() {
		return underlying.getType();
	}

	@Override
	public int compare(String o1, String o2) {
		// Accepts any comparator of String or a supertype, so the result follows that comparator's
		// rules.
		return underlying.compare(o1, o2);
	}
}
