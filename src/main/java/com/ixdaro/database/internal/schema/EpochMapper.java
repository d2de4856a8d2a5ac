package com.ixdaro.database.internal.schema;

import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * An epoch-backed implementation of IEpochMapper.
 *
 */
public final class EpochMapper implements IEpochMapper {

  /** Mapping old => new epoch. */
  private final NavigableMap<IEpoch, IEpoch> epochMap;

  /** Live datastore version => datastore version. */
  private final NavigableMap<Long, Long> liveMapping;

  /** Deleted datastore version => datastore version. */
  private final NavigableMap<Long, Long> deletedMapping;

  /**
   * Constructor using an epoch map.
   *
   * @param epochMap the epoch map
   */
  public EpochMapper(final NavigableMap<IEpoch, IEpoch> epochMap) {
    this.epochMap = epochMap;
    // Re-keys live epochs by id so that numeric ids can be looked up with ceiling searches.
    // Duplicate ids go through uniqKeysMergeFunction.
    this.liveMapping = epochMap.entrySet().stream().collect(Collectors.toMap(
      e -> e.getKey().getId(),
      e -> e.getValue().getId(),
      StreamUtil.uniqKeysMergeFunction(),
      TreeMap::new));
    // Deleted versions are encoded as -1 - id, so id 100 becomes -101. This reverses the order,
    // which is why lookups on this map use floor.
    this.deletedMapping = epochMap.entrySet().stream().collect(Collectors.toMap(
      e -> -1L - e.getKey().getId(),
      e -> -1L - e.getValue().getId(),
      StreamUtil.uniqKeysMergeFunction(),
      TreeMap::new));
  }

  @Override
  public IEpoch getRewrittenEpoch(final IEpoch currentEpoch) {
    IEpoch newEpoch = this.epochMap.get(currentEpoch);
    if (null != newEpoch) {
      return newEpoch;
    }
    // Otherwise use the closest remapped epoch above the current one
    final Map.Entry<IEpoch, IEpoch> ceiling = this.epochMap.ceilingEntry(currentEpoch);
    if (null == ceiling) {
      throw new IllegalArgumentException(
          "No remapped epoch for " + currentEpoch.toHumanString()
              + " : " + this.epochMap);
    }
    newEpoch = ceiling.getValue();
    // A ceiling found on another branch cannot stand in for this epoch.
    if (!newEpoch.getBranch().equals(currentEpoch.getBranch())) {
      throw new IllegalStateException("Issue with branch: " + currentEpoch
          .toHumanString() + " " + ceiling);
    }
    return newEpoch;
  }

  @Override
  public IEpoch getRewrittenEpoch(final String branch) {
    // Returns any remapped epoch on the branch; which one is not specified when there are several.
    return this.epochMap.values().stream()
        .filter(epoch -> epoch.getBranch().equals(branch))
        .findAny()
        .orElseThrow(() -> new UnknownBranchException(branch + ": " + this.epochMap.values()));
  }

  @Override
  public IEpoch getLatestEpoch() {
    // lastKey throws NoSuchElementException when the map is empty.
    return this.epochMap.lastKey();
  }

  @Override
  public IEpoch getOldestEpoch() {
    return this.epochMap.firstKey();
  }

  @Override
  public Set<String> getBranches() {
    return this.epochMap.keySet().stream().map(IEpoch::getBranch).collect(Collectors.toUnmodifiableSet());
  }

  @Override
  public long rewriteEpoch(final long epochId) {
    // These sentinel ids pass through unchanged.
    if (epochId == -1L ||
        epochId == 0L ||
        epochId == Long.MAX_VALUE) {
      // No mapping needed.
      return epochId;
    }

    if (epochId > 0) {
      // Search the epoch to naively map only on considering live epochs.
      final Map.Entry<Long, Long> entry = this.liveMapping.ceilingEntry(epochId);
      assert entry != null : epochId + " " + this.epochMap;
      return entry.getValue();
    } else {
      // Deleted version are mapped differently such as asking to delete epoch 100
      // mapped to epoch 11 results in asking to delete epoch 11 as well.

      final long minOldEpochId = -1L - this.getOldestEpoch().getId();
      // -- this epoch (or any one that may not exist in the new datastore) is
      // mapped to the no-epoch id.
      if (epochId > minOldEpochId) {
        return -1L;
      }
      // Note that this search is done on floor rather than ceiling since we re-negated "epochId".
      final Map.Entry<Long, Long> entry = this.deletedMapping.floorEntry(epochId);
      assert entry != null : epochId + " " + this.epochMap;
      return entry.getValue();
    }
  }
}
