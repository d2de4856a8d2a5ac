package com.syvirel.fwk.query;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * An attached query is an executable query definition.
 * The main difference with an originating query is that
 * it contains all information required for execution.
 * The originating query may have a very compact form and
 * complete/generate the information on first execution.
 *
 * @param <ResultT> the type of result returned by the query execution
 *
 */
public interface IAttachedQuery<ResultT> extends IExtendedPluginValue {

	/**
	 * @return the originating query that was used to generate this attached query
	 */
	public IQuery<ResultT> getOriginatingQuery();

	/**
	 * Execute the query
	 * @return the query result
	 * @throws QueryException in case of execution failure
	 */
	public abstract ResultT execute() throws QueryException;

	/**
	 * Create a new instance of attached query using registered plugin value type and parameters.
	 * @param <R> the result type of attached query
	 * @param pluginKey the type of attached query plugin value
	 * @param parameters the parameters to create an instance
	 * @return a new instance of attached query
	 */
	
	public static <R> IAttachedQuery<R> create(String pluginKey, Object ...parameters) {
		// The cast is unchecked. Nothing here checks that the plugin registered under pluginKey
		// builds an attached query whose result is R, so a mismatch shows up only later, as a
		// ClassCastException where the result is used.
		return (IAttachedQuery<R>) Registry.getExtendedPluginValue(IAttachedQuery.class, pluginKey).create(parameters);
	}
}
