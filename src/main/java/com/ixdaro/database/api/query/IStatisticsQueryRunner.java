package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.Map;

/**
 * Codifies the different statistics queries handled in order to provide a static analyze of the database content.
 */
public interface IStatisticsQueryRunner {

	/**
	 * Computes the size of the given table.
	 *
	 * @param tableName the name of the table to get the size of.
	 * @return the size of the table.
	 */
	long computeTableSize(final String tableName);

	/**
	 * Provides the number of different values a given field can take in the current store where the table is.
	 *
	 * @param field The field to compute the cardinality of.
	 * @return An estimate of the cardinality of this field.
	 */
	long estimateColumnCardinality(final StoreField field)
			throws CannotEstimateColumnCardinalityException;

	/**
	 * Gets the tables' statistics.
	 *
	 * @return The tables' statistics.
	 */
	Map<String, List<PartitionStatistics>> getTablesStatistics();

	/**
	 * Thrown when a cardinality estimate is requested but unfeasible.
	 */
	class CannotEstimateColumnCardinalityException extends IxdaRoRuntimeException {

		/**
		 * @param message The message of the exception
		 */
		public CannotEstimateColumnCardinalityException(
			String message) {
			// Only a message is kept; this constructor takes no cause.
			super(message);
		}

	}

}
