package com.syvirel.biz.pivot.security;

import com.syvirel.fwk.ordering.IComparator;

/**
 * {@link IComparator} that supports authority values.
 */
public interface IAuthorityComparator extends IComparator<String> {

}
