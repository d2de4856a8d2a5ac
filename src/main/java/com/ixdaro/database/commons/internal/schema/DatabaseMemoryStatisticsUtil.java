package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.selsaren.dic.IDictionary;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.StringStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DatabaseMemoryStatisticsUtil {
  private DatabaseMemoryStatisticsUtil() {
    super();
  }

  /**
   * Appends the statistics on a dictionary to a memory statistics builder. The following entries
   * will be appended:
   *
   * <ul>
   *   <li>the result of {@link IDictionary#getMemoryStatistic()};
   *   <li>the name of the field into the attribute "field";
   *   <li>the name of the store into the attribute "storeName";
   *   <li>a storage specification under the attribute "storageSpecification". The format is
   *       "F storeName [fieldName]".
   * </ul>
   *
   * @param builder the target builder
   * @param storeField the field of the dictionary
   * @param dictionary the dictionary for which the statistics will be built
   */
  public static void appendFieldDictionaryStatistics(
          final IMemoryStatisticBuilder builder,
          final StoreField storeField,
          final IDictionary<?> dictionary) {
    final IMemoryStatistic dicMemoryStatistic = dictionary.getMemoryStatistic();
    // The dictionary statistic is added as a child first; the attributes below are then written
    // into its own attribute map.
    builder.withChild(dicMemoryStatistic);

    final Map<String, IStatisticAttribute> attributes = dicMemoryStatistic.getAttributes();
    // The map returned by getAttributes must be modifiable, because these puts change the child
    // statistic in place.
    attributes.put(
            "field",
            new StringStatisticAttribute(storeField.getName()));
    attributes.put(
            "storeName",
            new StringStatisticAttribute(storeField.getStore()));
    // For example, store "Trades" with field "id" gives "F Trades [id]".
    attributes.put(
            "storageSpecification",
            new StringStatisticAttribute(
                    "F " + storeField.getStore() + " [" + storeField.getName() + "]"));
  }

  /**
   * Builds a {@link IMemoryStatistic} object representing the memory statistics of the master head
   * of a database.
   *
   * @param database the database whose memory statistics are to be computed
   * @param statisticName the statistics name
   * @return a tree of statistics with the table statistics as children
   */
  public static IMemoryStatistic getMemoryStatisticsForDatabase(
      final IInternalDatabase database, final String statisticName) {

    // The master head is read twice, here and below, so the epoch and the table list can come from
    // different heads if the head moves in between.
    final IEpoch currentEpoch =
        database.getVersionAccessor().getMasterHead().getEpoch();

    // One child statistic per table, taken from the tables of the master head's schema.
    final List<IMemoryStatistic> tableStats = database.getVersionAccessor()
            .getMasterHead()
            .getEntityResolver()
            .getSchema()
            .getTables()
            .keySet()
            .stream()
            .map(database::getMemoryStatisticForTable)
            .collect(Collectors.toUnmodifiableList());

    return new DefaultMemoryStatistic.Builder()
            .withName(statisticName)
            .withChildren(tableStats)
            .withCurrentDate()
            .withCreatorClasses(database.getClass())
            .withAttribute("epoch", currentEpoch.getId())
            .withAttribute("branch", currentEpoch.getBranch())
            .build();
  }

}
