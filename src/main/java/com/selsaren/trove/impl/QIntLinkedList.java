package com.selsaren.trove.impl;

import gnu.trove.list.linked.TIntLinkedList;

/**
 * Implementation of a Trove {@link TIntLinkedList}, with a convenience constructor.
 *
 */
public class QIntLinkedList extends TIntLinkedList {

	/** Default constructor. */
	public QIntLinkedList() {
	}

	/**
	 * Sets the default value for the new list.
	 *
	 * @param noEntryValue The default value for the list.
	 */
	public QIntLinkedList(int noEntryValue) {
		// The value returned for lookups that find no entry.
		super(noEntryValue);
	}
}
