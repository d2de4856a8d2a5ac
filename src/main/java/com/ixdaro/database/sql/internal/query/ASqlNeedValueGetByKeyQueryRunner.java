package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IWritableDictionary;
import com.syvirel.fwk.impl.Pair;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

abstract class ASqlNeedValueGetByKeyQueryRunner
    implements IGetByKeyQueryBuilder.INeedDictionarizedValues{

  protected final BiFunction<GetByKeyQuery, List<Object>, IGetByKeyQueryBuilder.IGetByKeyQueryRunner> runnerFactory;

  /**
   * Reverses the dictionarization of the key field values passed to the builder.
   *
   * @param key the key of the value for a store, in its dictionarized form
   * @param keyFieldDictionaries {@link IDictionary Dictionaries} to use when undictionarizing the
   *     keys, paired with the name of their key field (empty if the key field has no dictionary)
   * @return the undictionarized key
   */
  protected static List<Object> undictionarizedKeys(
      final int[] key,
      final List<Pair<String, Optional<IWritableDictionary<Object>>>> keyFieldDictionaries) {
    // The result has one entry per key element, not per key field, so keys longer than the field
    // list give trailing nulls.
    return IntStream.range(0, key.length)
        .mapToObj(
            i -> {
              if (i < keyFieldDictionaries.size()) {
                final Pair<String, Optional<IWritableDictionary<Object>>> pair =
                    keyFieldDictionaries.get(i);
                return getUndictionarizedValue(pair, key[i]);
              } else {
                // The key is larger than the number of fields, so no filtering on this key field. No need to
                // unlift the value, so we return null, as expected
                return null;
              }
            })
        .collect(Collectors.toList());
  }

  private static Object getUndictionarizedValue(
      Pair<String, Optional<IWritableDictionary<Object>>> dictionaryByKeyFieldLocalName,
      int dictionarizedValue) {
    // A field without a dictionary cannot take dictionarized values, so it fails here with the
    // field name instead of returning a raw integer.
    IWritableDictionary<Object> dict =
        dictionaryByKeyFieldLocalName
            .getValue()
            .orElseThrow(
                () ->
                    new IxdaRoRuntimeException(
                        "The field "
                            + dictionaryByKeyFieldLocalName.getKey()
                            + " has no dictionary, "
                            + "so it can not be used in a get-by-key query with dictionarized values."));
    try {
      Object undictionarizedValue = dict.read(dictionarizedValue);
      return undictionarizedValue;
    } catch (RuntimeException e) {
      throw new IxdaRoRuntimeException(
          "The field "
              + dictionaryByKeyFieldLocalName.getKey()
              + " was passed an unknown dictionarized value in a get-by-key query.");
    }
  }

  protected ASqlNeedValueGetByKeyQueryRunner(
      BiFunction<GetByKeyQuery, List<Object>, IGetByKeyQueryBuilder.IGetByKeyQueryRunner> runnerFactory) {
    this.runnerFactory = runnerFactory;
  }
}
