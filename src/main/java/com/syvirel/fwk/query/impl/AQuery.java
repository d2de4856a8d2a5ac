package com.syvirel.fwk.query.impl;

import com.syvirel.fwk.query.IQuery;

/**
 * Common facilities shared among all queries.
 *
 * @param <ResultT> the type of object returned by the query execution
 */
public abstract class AQuery<ResultT> implements IQuery<ResultT> {

	/** Serialization ID. */
	private static final long serialVersionUID = 7287059405784209071L;

	

}
