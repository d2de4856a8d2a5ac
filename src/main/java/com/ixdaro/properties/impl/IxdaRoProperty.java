package com.ixdaro.properties.impl;

import com.ixdaro.properties.IIxdaRoProperty;

/**
 * The IxdaRo properties, each with the key under which its value is looked up (for instance as a
 * system property {@code -D<key>=<value>}).
 */
public enum IxdaRoProperty implements IIxdaRoProperty {

	/** Location of the licence file. */
	LICENSE_SYSTEM_PROPERTY("ixdaro.license"),

	/** Placement of the threads of the pools on the NUMA nodes: {@code free} or {@code placed}. */
	NUMA_POLICY_PROPERTY("ixdaro.numa.policy"),

	/** Number of threads of each pool. */
	POOL_SIZE_PROPERTY("ixdaro.pool.size"),

	/** NUMA nodes the process may use, for instance {@code 0,2-3}. */
	ALLOWED_NODES_PROPERTY("ixdaro.platform.allowedNodes"),

	/** Number of processors the process may use on its allowed nodes. */
	ALLOWED_PROCESSORS_PROPERTY("ixdaro.platform.allowedProcessors"),

	/** Size of the pool of vector allocators. */
	VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY("ixdaro.vector.allocatorPoolSize"),

	/** Maximum number of files in a swap directory of vectors. */
	SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY("ixdaro.vector.swapDirectoryMaxFiles"),

	/** Disables the stopwatch when set. */
	STOPWATCH_DISABLE_PROPERTY("ixdaro.stopwatch.disable"),

	/** Number of threads of the scheduler service. */
	SCHEDULER_SERVICE_SIZE_PROPERTY("ixdaro.scheduler.size"),

	/** Share of the native memory kept in cache by the slab allocators, between 0 and 1. */
	NATIVE_MEMORY_CACHE_RATIO_PROPERTY("ixdaro.nativeMemory.cacheRatio"),

	/** Name of the master branch. */
	MASTER_BRANCH_NAME_PROPERTY("ixdaro.branch.master"),

	/** Whether suppressed exceptions are logged. */
	LOG_SUPPRESSED_PROPERTY("ixdaro.log.suppressed"),

	/** Specification of the tags and levels of the health events to log. */
	HEALTH_TAGS_PROPERTY("ixdaro.health.tags"),

	/** Factor triggering the garbage collection of vector blocks. */
	GARBAGE_COLLECTION_FACTOR_PROPERTY("ixdaro.vector.garbageCollectionFactor"),

	/** Word of the enabled frequency compressions of the chunks. */
	ENABLED_FREQUENCY_COMPRESSIONS_PROPERTY("ixdaro.chunk.enabledFrequencyCompressions"),

	/** Disables the compression of chunk sets. */
	DISABLE_CHUNKSET_COMPRESSION_PROPERTY("ixdaro.chunkset.disableCompression"),

	/** Default size of the blocks of vectors. */
	DEFAULT_BLOCK_SIZE_PROPERTY("ixdaro.vector.defaultBlockSize"),

	/** Type of the queries whose timings are collected. */
	COLLECTIBLE_QUERY_TYPE_OPTION_PROPERTY("ixdaro.query.collectibleQueryType"),

	/** Separator of the parts of a property path. */
	BASE_SEPARATOR_PROPERTY("ixdaro.property.separator"),

	/** Separator of the parts of a field path of a database. */
	PATH_SEPARATOR_SYSTEM_PROPERTY("ixdaro.database.pathSeparator"),

	/** Limit of the timeout of the queries of an external database. */
	EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT("ixdaro.directquery.queryTimeoutLimit"),

	/** Behaviour of the get-by-key queries of an external database: allow, warn or forbid. */
	DIRECT_QUERY_GET_BY_KEY_BEHAVIOR("ixdaro.directquery.getByKeyBehavior"),

	/** Limit of the number of sub-queries of an external database query. */
	DIRECT_QUERY_SUB_QUERY_LIMIT("ixdaro.directquery.subQueryLimit"),

	/** Enables the automatic vectorization of columns. */
	ENABLE_DIRECTQUERY_AUTOVECTORIZER("ixdaro.directquery.autoVectorizer.enabled"),

	/** Delimiter of the names of the columns vectorized automatically. */
	DIRECTQUERY_AUTOVECTORIZER_DELIMITER("ixdaro.directquery.autoVectorizer.delimiter"),

	/** Minimum number of columns vectorized automatically. */
	DIRECTQUERY_AUTOVECTORIZER_THRESHOLD("ixdaro.directquery.autoVectorizer.threshold"),

	/** Makes the parsing of JSON primitives strict. */
	JSON_STRONG_PRIMITIVE_PARSING("ixdaro.directquery.jsonStrongPrimitiveParsing"),

	/** Allows the factorization of aggregations in the SQL queries. */
	DIRECT_QUERY_ALLOW_AGGREGATION_FACTORIZATION_IN_SQL("ixdaro.directquery.allowAggregationFactorizationInSql"),

	/** Allows database versions that are not supported. */
	DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION("ixdaro.directquery.enableUnsupportedDatabaseVersion");

	/** The key of the property. */
	private final String key;

	/**
	 * The key is the only name used for lookups. Changing a key string means a value set under the
	 * old key is no longer found, whether it comes from a -D option or the registry.
	 */
	IxdaRoProperty(final String key) {
		// Nothing here checks that keys are distinct.
		this.key = key;
	}

	@Override
	public String getKey() {
		// The registry stores values by this key, not by the constant. Two constants with the same
		// key would therefore read and overwrite one shared value.
		return this.key;
	}

	@Override
	public String toString() {
		// Returns the key rather than the constant name. Concatenation and log messages therefore
		// show, for example, ixdaro.pool.size instead of POOL_SIZE_PROPERTY; name() still gives
		// the constant name.
		return this.key;
	}
}
