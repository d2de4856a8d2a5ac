package com.syvirel.fwk.util.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.util.IMappedTuple;
import com.syvirel.fwk.util.IMappedTupleEnricher;
import com.syvirel.fwk.util.IMappedTupleFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <p>
 * Default factory implementation for {@link MappedTuple}s.
 */
public class MappedTupleFactory implements IMappedTupleFactory {

  private static final long serialVersionUID = -566442305467132904L;

  /** Keys list. */
  protected final List<String> keys;

  /** Map field names to index in underlying field array. */
  protected final Map<String, Integer> index;

  /**
   * Create from the given list of keys.
   *
   * @param keys field names
   */
  public MappedTupleFactory(final List<String> keys) {
    // The list is kept as given, not copied, so later changes to it would desynchronize keys and
    // the index.
    this.keys = keys;
    index = createIndex(this.keys);
  }

  /**
   * Create from key names.
   *
   * @param keys field names
   */
  public MappedTupleFactory(final String... keys) {
    this.keys = Arrays.asList(keys);
    index = createIndex(this.keys);
  }

  /**
   * Create index from the list of keys.
   *
   * @param keys The list of keys to index.
   * @return The indexed result.
   */
  protected Map<String, Integer> createIndex(final List<String> keys) {
    // Scanning from the end means a duplicate is reported under its name; either order would
    // detect it, since put returns the earlier mapping.
    final int keyCount = keys.size();
    final Map<String, Integer> index = new HashMap<>(keyCount);
    // Index keys, rejecting duplicates
    for (int i = keyCount - 1; i >= 0; i--) {
      // Example: keys [a, b, a] stores a->2 first, then put(a, 0) returns 2 and the constructor
      // throws.
      final Integer previous = index.put(keys.get(i), i);
      if (previous != null) {
        throw new IllegalArgumentException("Key cannot be defined twice in the factory: " + keys.get(i));
      }
    }
    return index;
  }

  /*
   * (non-Javadoc)
   * @see com.syvirel.fwk.util.IMappedTupleFactory#getKeyCount()
   */
  @Override
  public int getKeyCount() {
    return keys.size();
  }

  /*
   * (non-Javadoc)
   * @see com.syvirel.fwk.util.IMappedTupleFactory#getKeyPosition(java.lang.Object)
   */
  @Override
  public int getKeyPosition(final Object key) {
    // Unknown keys, including null or non-String objects, yield -1 rather than an exception.
    final Integer position = index.get(key);
    return position == null ? -1 : position;
  }

  /*
   * (non-Javadoc)
   * @see com.syvirel.fwk.util.IMappedTupleFactory#getKey(int)
   */
  @Override
  public String getKey(final int position) {
    return keys.get(position);
  }

  /*
   * (non-Javadoc)
   * @see com.syvirel.fwk.util.IMappedTupleFactory#containsKey(java.lang.Object)
   */
  @Override
  public boolean containsKey(final Object key) {
    return index.containsKey(key);
  }

  /*
   * (non-Javadoc)
   * @see com.syvirel.fwk.util.IMappedTupleFactory#create()
   */
  @Override
  public MappedTuple create() {
    // Every slot starts as null; the array length always equals the key count.
    return new MappedTuple(this, new Object[getKeyCount()]);
  }

  /*
   * (non-Javadoc)
   * @see com.syvirel.fwk.util.IMappedTupleFactory#create(java.lang.Object[])
   */
  @Override
  public MappedTuple create(final Object... tuple) {
    // Ensure tuple length
    if (tuple.length != keys.size()) {
      throw new IllegalArgumentException("Tuple size must be equal to the mapped key count.");
    }

    // The caller's array is passed through directly, so later writes to it are visible through the
    // tuple.
    return new MappedTuple(this, tuple);
  }

  /*
   * (non-Javadoc)
   * @see com.syvirel.fwk.util.IMappedTupleFactory#create(java.util.List)
   */
  @Override
  public IMappedTuple create(final List<?> data) {
    // Ensure tuple length
    if (data.size() != keys.size()) {
      throw new IllegalArgumentException("Tuple size must be equal to the mapped key count.");
    }

    // toArray gives a fresh array, so unlike the varargs overload the tuple does not share storage
    // with the list.
    return new MappedTuple(this, data.toArray());
  }

  /** Build an IxdaRoRuntimeException for requested unknown key. */
  protected IxdaRoRuntimeException unknownKeyException(final Object key) {
    final StringBuilder builder = new StringBuilder("Key does not exist in the mapped tuple index: ").append(key)
        .append("\n");
    builder.append("Supported keys are [");
    // Keys are listed in HashMap iteration order, not in declaration order.
    for (final Iterator<String> keyIterator = index.keySet().iterator(); keyIterator.hasNext();) {
      final String indexedKey = keyIterator.next();
      builder.append(indexedKey);
      if (keyIterator.hasNext()) {
        builder.append(", ");
      }
    }
    builder.append("]");

    return new IxdaRoRuntimeException(builder.toString());
  }

  @Override
  public IMappedTupleEnricher getEnricher(List<String> enrichmentKeys) {
    // Lists are compared by content in the map, so equal lists share one enricher.
    return cache.get(enrichmentKeys);
  }

  /** Local cache of existing enrichers to prevent useless recomputation. */
  protected transient final EnricherCache cache = new EnricherCache();

  /** Internal cache of enricher to avoid unnecessary recomputation. */
  protected class EnricherCache {

    final ConcurrentMap<List<String>, CacheEntry> cache = new ConcurrentHashMap<List<String>, CacheEntry>();
    /**
     * Starts with a null key list so the first identity check can only match a null argument.
     */
    CacheEntry current = new CacheEntry(null, null);

    /** Cache Element storing the enricher and the associated enrichment key list. */
    protected class CacheEntry {
      List<String> configuredEnrichmentKeys;
      final MappedTupleEnricher enricher;

      public CacheEntry(final List<String> configuredEnrichmentKeys, final MappedTupleEnricher enricher) {
        this.configuredEnrichmentKeys = configuredEnrichmentKeys;
        this.enricher = enricher;
      }
    }

    /**
     * Get the cached enricher matching the provided enrichment {@link List} from the {@link EnricherCache}.
     * <p>
     * If necessary, new entries are added to the cache.
     *
     * @param configuredEnrichmentKeys The list of enrichment keys of interest.
     * @return the enricher for the given enrichment keys.
     */
    MappedTupleEnricher get(final List<String> configuredEnrichmentKeys) {
      // Fast path by reference identity: a caller reusing the same list instance skips hashing the
      // list.
      final CacheEntry snapshot = current;
      if (snapshot.configuredEnrichmentKeys == configuredEnrichmentKeys) {
        return snapshot.enricher;
        
      } else {
        // Unsynchronized read of current is tolerated because any stale entry still maps its keys
        // to a valid enricher.
        final CacheEntry entry = cache.get(configuredEnrichmentKeys);
        if (entry == null) {
          // Two threads may both build an enricher here; putIfAbsent keeps only the first, and the
          // loser's instance is discarded.
          final MappedTupleEnricher enricher = new MappedTupleEnricher(MappedTupleFactory.this, configuredEnrichmentKeys);
          final CacheEntry newEntry = new CacheEntry(configuredEnrichmentKeys, enricher);
          final CacheEntry previous = cache.putIfAbsent(configuredEnrichmentKeys, newEntry);

          if (previous != null) {
            current = previous;
            return previous.enricher;
          } else {
            current = newEntry;
            return newEntry.enricher;
          }

        } else {
          // Rebinds the entry to the caller's instance so the next call with this same list hits
          // the identity fast path.
          entry.configuredEnrichmentKeys = configuredEnrichmentKeys;
          current = entry;
          return entry.enricher;
        }
      }
    }
  }

}
