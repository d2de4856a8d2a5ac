package com.ixdaro.database.commons.api.settings;

/**
 * Settings relative to emulated vectors in the used connectors.
 *
 */
public interface IDirectQueryEmulatedVectorSettings {

	/**
	 * Default value for {@link #useAutoVectorizer()}.
	 */
	boolean DEFAULT_USE_AUTO_VECTORIZER = false;

	/**
	 * Default value for {@link #autoVectorizerDelimiter()}.
	 */
	String DEFAULT_AUTO_VECTORIZER_DELIMITER = "";

	/**
	 * Default value for {@link #minThresholdForAutoVectorizer()}.
	 */
	int DEFAULT_MIN_THRESHOLD_FOR_AUTO_VECTORIZER = 50;

	/**
	 * Returns whether to use vectors to fetch the impacted partitions when refreshing a partition.
	 * <p>
	 * Note that the connector must support emulated vectors for this to work.
	 *
	 * @return Whether to use vectors to fetch the impacted partitions when refreshing a partition.
	 */
	boolean useAutoVectorizer();

	/**
	 * If {@link #useAutoVectorizer()} returns {@code true}, then this value
	 * is used as a delimiter each field value in the input of the auto vectorizer.
	 *
	 *
	 * @return A delimiter used to split values while computing the auto vectorizer.
	 */
	String autoVectorizerDelimiter();

	/**
	 * Returns the minimum number of queries that a Query Partial Refresher needs to send to refresh a DirectQuery singlethreaded JoinedPartitioning for which the condition
	 * <code>{@link #useAutoVectorizer()} && (Number of Query pojos <= threshold)</code> holds before the refresher submits a vectorized query containing all partition columns
	 * and all keys in each partition column to the external database being fetched.
	 * <p>
	 * Note that this is a heuristic value. It might not always do more than a single query submitted by the refresher to the external database, but it is as a rule of thumb
	 * better to either use vectors or a vector-less query for a given {@link IAliasedField partition column}.
	 * <p>
	 * <strong>Warning:</strong> A value less than zero disables the minimum threshold condition, and <code>{@link #useAutoVectorizer()}</code> then means that vectors
	 * are always used regardless of the number of Query pojos.
	 * Make sure that you know what you are doing if this is what you want to achieve.
	 *
	 * @return The minimum number of queries that a Query Partial Refresher needs to send to refresh a DirectQuery singlethreaded JoinedPartitioning.
	 */
	int minThresholdForAutoVectorizer();

}
