package com.ixdaro.database.api.query;

import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import java.util.Map;

/**
 * Chained builders related to options of {@link ListQuery}.
 */
public class ListQueryOptionsBuilders {

	/**
	 * This class only holds the builder interfaces and is never instantiated.
	 */
	private ListQueryOptionsBuilders() {
	}

	/**
	 * Defines limit for query result size.
	 */
	public interface IBuilderWithResultLimit<R> {
		/**
		 * A value of 0 means no limit, as given by ListQuery.NO_SIZE_LIMIT.
		 */
		R withResultsLimit(int resultsLimit);
	}

	public interface IBuilderSettingPartitioning<R> {
		/**
		 * Setting a custom partitioning requires the NUMA node selector to be chosen next before
		 * the chain goes on.
		 */
		IListQueryBuilderWithPartitioning<R> withCustomPartitioning(IPartitioning partitioning);
	}

	/**
	 * Specify the {@link com.selsaren.store.part.INumaNodeSelector} to use. The automatic choice is the identity
	 * node selector.
	 */
	public interface IListQueryBuilderWithPartitioning<R> {
		/**
		 * The selector given here is stored with the prepared query.
		 */
		R withCustomNumaNodeSelector(INumaNodeSelector numaNodeSelector);

		default R withAutoNumaNodeSelector() {
			// This is the same default that ListQuery applies when no selector is set.
			return this.withCustomNumaNodeSelector(INumaNodeSelector.identity());
		}
	}

	/**
	 * Specify an interface to manage tags applied to query.
	 */
	public interface IBuilderForTags<R> {
		/**
		 * Set user defined tags.
		 *
		 * @param queryTags A map of string to string (i.e. represent a tag key and its associated value).
		 */
		R withQueryTags(Map<String, String> queryTags);
	}

	/**
	 * Use dictionarized values in the query results.
	 *
	 * @param <R> Type of builder continuation.
	 */
	public interface IBuilderWithDictionarizedValues<R> {
		/**
		 * Dictionarized results use getDictionarizedRecordFormat, and plain results use
		 * getPlainRecordFormat.
		 */
		R withDictionarizedValues();
	}
}
