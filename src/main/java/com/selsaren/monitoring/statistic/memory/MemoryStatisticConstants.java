/*
 * Holds the string names shared by memory statistic code, in two families by prefix, STAT_NAME_
 * and ATTR_NAME_. ATTR_NAME_DATE is the attribute key that IMemoryStatisticBuilder.withCurrentDate
 * writes. Several values repeat across constants, for example "id", "type", "Columns",
 * "Dictionary" and "partitionId", so a string read back cannot by itself tell which constant
 * produced it.
 */
package com.selsaren.monitoring.statistic.memory;

/**
 * Constants used while analyzing internal datastore memory footprint
 */
public class MemoryStatisticConstants {

	/**
	 * The private constructor keeps the class from being instantiated outside itself; every member
	 * is a static constant.
	 */
	private MemoryStatisticConstants() {
		//Nothing to do
	}

	/**
	 * Used as keys in the builder's HashMap, these match by String.equals, so case and spaces must
	 * match exactly: "numaNode" and "NumaNode" would be two different keys.
	 */
	public static final String ATTR_NAME_NUMA_NODE = "numaNode";
	public static final String ATTR_NAME_FIELD = "field";
	public static final String ATTR_NAME_USED_BY_VERSION = "usedByVersion";

	/** Actives memory footprint analysis plugins names */
	public static final String STAT_NAME_CHUNK = "Chunk";
	/**
	 * STAT_NAME_CHUNKSET and STAT_NAME_CHUNK_OF_CHUNKSET differ in both text and case: "ChunkSet"
	 * versus "chunkOfChunkSet".
	 */
	public static final String STAT_NAME_CHUNKSET = "ChunkSet";
	public static final String ATTR_NAME_CHUNK_ID = "chunkId";

	public static final String ATTR_NAME_MEMORY_ADDRESS = "address";
	public static final String STAT_NAME_ROW_MAPPING = "RowMapping";

	public static final String STAT_NAME_MAPPING = "Mapping";
	public static final String STAT_NAME_VECTOR_BLOCK = "VectorBlock";
	public static final String STAT_NAME_CHUNK_OF_CHUNKSET = "chunkOfChunkSet";
	public static final String ATTR_NAME_FREED_ROWS = "freedRows";
	public static final String ATTR_NAME_BLOCK_REFERENCE_COUNT = "blockReferenceCount";

	public static final String ATTR_NAME_VECTOR_OFFHEAP_PRINT = "vectorOffHeapFootPrint";

	public static final String ATTR_NAME_CHUNKSET_ID = "chunkSetId";

	public static final String STAT_NAME_VECTOR = "Vector";
	public static final String STAT_NAME_COLUMN = "Column";

	public static final String STAT_NAME_DICTIONARY = "Dictionary";
	/**
	 * "Columns" is also the value of STAT_NAME_POINT_INDEX_COLUMNS, so an equality check on
	 * "Columns" matches both constants.
	 */
	public static final String STAT_NAME_DICTIONARY_COLUMNS = "Columns";
	/**
	 * The plural "HashTables" and singular "HashTable" differ by one letter and are separate
	 * names.
	 */
	public static final String STAT_NAME_DICTIONARY_HASHTABLES = "HashTables";
	public static final String STAT_NAME_DICTIONARY_HASHTABLE = "HashTable";
	/** The ordering of the dictionary values. */
	public static final String ATTR_NAME_DICTIONARY_ORDER = "order";


	public static final String STAT_NAME_INDEX_DICTIONARY_OF_KEYS = "Keys";
	public static final String STAT_NAME_DICTIONARY_INNER = "InnerDictionary";
	/** The datastore id of the dictionary */
	public static final String ATTR_NAME_DICTIONARY_ID = "dictionaryId";

	public static final String STAT_NAME_DICTIONARY_UNDERLYING = "Underlying";

	public static final String STAT_NAME_MULTIVERSION_TRANSITION = "Transition";

	public static final String STAT_NAME_PARTITIONING = "Partitioning";
	public static final String STAT_NAME_MANAGER = "Manager";
	public static final String ATTR_NAME_MANAGER_ID = "managerId";
	/**
	 * "type" is shared with ATTR_NAME_PROVIDER_TYPE.
	 */
	public static final String ATTR_NAME_MANAGER_TYPE = "type";

	public static final String STAT_NAME_PIVOT = "Pivot";

	public static final String STAT_NAME_MULTIVERSION_PIVOT = "MultiVersionPivot";

	/**
	 * "id" is the value of ATTR_NAME_PIVOT_ID, ATTR_NAME_HIERARCHY_ID and ATTR_NAME_LEVEL_ID
	 * alike, so an attribute keyed "id" could have come from any of the three.
	 */
	public static final String ATTR_NAME_PIVOT_ID = "id";
	public static final String STAT_NAME_LEVEL = "Level";

	public static final String STAT_NAME_LEVEL_MEMBERS = "Members";
	/**
	 * Same value as STAT_NAME_DICTIONARY, so both constants produce the name "Dictionary".
	 */
	public static final String STAT_NAME_LEVEL_DICTIONARY = "Dictionary";
	public static final String STAT_NAME_HIERARCHY = "Hierarchy";
	public static final String ATTR_NAME_HIERARCHY_ID = "id";



	public static final String ATTR_NAME_LEVEL_ID = "id";
	public static final String ATTR_NAME_LEVEL_MEMBER_COUNT = "memberCount";

	public static final String STAT_NAME_PROVIDER = "Provider";

	/**
	 * "FullProvider" and "PartialProvider" are distinct from the plain "Provider" of
	 * STAT_NAME_PROVIDER, so an equality check for "Provider" matches neither.
	 */
	public static final String STAT_NAME_FULL_PROVIDER = "FullProvider";
	public static final String STAT_NAME_PARTIAL_PROVIDER = "PartialProvider";
	public static final String ATTR_NAME_PROVIDER_TYPE = "type";
	public static final String ATTR_NAME_PROVIDER_ID = "providerId";
	public static final String ATTR_NAME_PROVIDER_NAME = "name";

	public static final String STAT_NAME_PROVIDER_PARTITION = "ProviderPartition";
	/**
	 * Same value, "partitionId", as ATTR_NAME_PARTITION_ID further down.
	 */
	public static final String ATTR_NAME_PROVIDER_PARTITION_ID = "partitionId";

	public static final String STAT_NAME_POINT_INDEX = "PointIndex";
	public static final String STAT_NAME_AGGREGATE_STORE = "AggregateStore";
	public static final String STAT_NAME_POINT_MAPPING = "PointMapping";

	public static final String STAT_NAME_BITMAP_MATCHER = "BitmapMatcher";
	public static final String STAT_NAME_POINT_INDEX_COLUMNS = "Columns";
	public static final String STAT_NAME_POINT_INDEX_DICTIONARIES = "Dictionaries";
	public static final String STAT_NAME_DICTIONARY_LOCAL = "LocalDictionary";
	public static final String STAT_NAME_DICTIONARY_REPLICATION = "ReplicationDictionary";


	/**
	 * Unlike the CamelCase names elsewhere, several values from here on contain spaces and
	 * lower-case words, such as "External Database" and "Datastore schema", and must be matched
	 * with them.
	 */
	public static final String STAT_NAME_DATASTORE = "Datastore";
	public static final String STAT_NAME_EXTERNAL_DATABASE = "External Database";
	public static final String STAT_NAME_COMPOSITE_DATABASE = "Composite Database";
	public static final String STAT_NAME_DATASTORE_SCHEMA = "Datastore schema";
	public static final String STAT_NAME_DATASTORE_DICTIONARIES = "Field dictionaries";
	public static final String STAT_NAME_DATASTORE_EPOCH_MANAGER = "Epoch Manager";
	public static final String STAT_NAME_DATASTORE_TRANSACTION_MANAGER = "Transaction Manager";

	public static final String STAT_NAME_MULTIVERSION_STORE = "MultiVersionStore";
	public static final String STAT_NAME_STORES = "Stores";
	public static final String STAT_NAME_STORE = "Store";
	public static final String STAT_NAME_VERSIONS_COLUMN = "VersionColumn";
	public static final String STAT_NAME_CHUNK_ENTRY = "ChunkEntry";

	public static final String STAT_NAME_DICTIONARY_MANAGER = "DictionaryManager";

	public static final String ATTR_NAME_ACTIVEPIVOT_VERSION = "activePivotVersion";

	public static final String ATTR_NAME_STORE_NAME = "storeName";

	public static final String ATTR_NAME_INDEX_ID = "indexId";

	public static final String ATTR_NAME_REFERENCE_ID = "referenceId";

	/**
	 * "Index" and "Reference" belong to the STAT_NAME_ family; their ids use the separate
	 * ATTR_NAME_ keys "indexId" and "referenceId" above.
	 */
	public static final String STAT_NAME_INDEX = "Index";
	public static final String STAT_NAME_REFERENCE = "Reference";

	public static final String ATTR_NAME_INDEX_WITHIN_PARENT = "indexWithinParent";

	public static final String ATTR_NAME_TRANSIENT = "transient";

	public static final String ATTR_NAME_LENGTH = "length";

	public static final String STAT_NAME_RECORD_SET = "RecordSet";

	public static final String ATTR_NAME_RECORD_SET_ID = "recordSetId";
	public static final String ATTR_NAME_STORAGE_SPECIFICATION = "storageSpecification";

	/**
	 * "class" is a different key from ATTR_NAME_CREATOR_CLASS, which is "creatorClass".
	 */
	public static final String ATTR_NAME_CLASS = "class";

	/** The class name of the class responsible for a computation. */
	public static final String ATTR_NAME_CREATOR_CLASS = "creatorClass";


	/**
	 * "fields" is the plural of ATTR_NAME_FIELD ("field"); both exist as distinct keys.
	 */
	public static final String ATTR_NAME_FIELDS = "fields";

	/** Id of the store partition. */
	public static final String ATTR_NAME_PARTITION_ID = "partitionId";
	/** Name of a reference from a store to a table. */
	public static final String ATTR_NAME_REFERENCE_NAME = "referenceName";
	/** Name of the source store of a reference. */
	public static final String ATTR_NAME_FROM_STORE = "fromStoreName";
	/** Id of the partition. */
	public static final String ATTR_NAME_FROM_STORE_PARTITION_ID = "fromStorePartitionId";
	/** Name of the destination store of a reference. */
	public static final String ATTR_NAME_TO_STORE = "toStoreName";
	/** Id of the partition. */
	public static final String ATTR_NAME_TO_STORE_PARTITION_ID = "toStorePartitionId";

	/** Number of rows not written. */
	public static final String ATTR_NAME_NOT_WRITTEN_ROWS = "notWrittenRows";

	/**
	 * withCurrentDate passes System.currentTimeMillis() under this key, which selects the long
	 * overload of withAttribute, and GenericMonitoringStatisticBuilder stores that as a
	 * LongStatisticAttribute.
	 */
	public static final String ATTR_NAME_DATE = "date";
	public static final String ATTR_NAME_EPOCH = "epoch";

	/**
	 * A branch name.
	 */
	public static final String ATTR_NAME_BRANCH = "branch";

	public static final String STAT_NAME_BITMAP_INDEX = "BitmapIndex";

	public static final String STAT_NAME_OWNED_REFERENCES = "OwnedReferences";

	public static final String STAT_NAME_KEY_INDEX = "KeyIndex";

	public static final String STAT_NAME_UNIQUE_INDICES = "UniqueIndices";

	/**
	 * @deprecated Was renamed
	 * @see #STAT_NAME_UNIQUE_INDICES
	 */
	@Deprecated(forRemoval = false, since = "5.10")
	public static final String STAT_NAME_PRIMARY_INDICES = "PrimaryIndices";

	/**
	 * Only the unique-indices name has a deprecated alias; STAT_NAME_SECONDARY_INDICES has none.
	 */
	public static final String STAT_NAME_SECONDARY_INDICES = "SecondaryIndices";

	public static final String STAT_NAME_STORE_PARTITION = "StorePartition";

	/**
	 * The four global names pair used and max values for heap and direct memory: "UsedHeap" with
	 * "MaxHeap", and "UsedDirect" with "MaxDirect".
	 */
	public static final String STAT_NAME_GLOBAL_USED_HEAP_MEMORY = "UsedHeap";
	public static final String STAT_NAME_GLOBAL_MAX_HEAP_MEMORY = "MaxHeap";
	public static final String STAT_NAME_GLOBAL_USED_DIRECT_MEMORY = "UsedDirect";
	public static final String STAT_NAME_GLOBAL_MAX_DIRECT_MEMORY = "MaxDirect";

}
