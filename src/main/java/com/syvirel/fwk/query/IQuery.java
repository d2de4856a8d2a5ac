package com.syvirel.fwk.query;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.Serializable;

/**
 * Interface to be implemented on query (representation) that user want to define.
 * This interface extends {@link IExtendedPluginValue} so that specific implementations
 * can be registered.
 *
 * @param <ResultT> the type of object returned by the query execution
 */
public interface IQuery<ResultT> extends IExtendedPluginValue, Serializable {

}
