package com.selsaren.store.record;

/**
 * A record reader exposing the fields of an underlying record in another order.
 */
public interface IRecordMapper extends IRecordReader {

	/**
	 * @param underlying the record to expose
	 * @return this mapper
	 */
	IRecordMapper setUnderlying(IRecordReader underlying);

}
