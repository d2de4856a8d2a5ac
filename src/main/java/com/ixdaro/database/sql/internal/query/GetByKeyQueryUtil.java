package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.dic.IWritableDictionary;
import com.syvirel.fwk.impl.Pair;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Util class to help in the creation of queries for the getByKey method of the database.
 *
 */
public class GetByKeyQueryUtil {

  private GetByKeyQueryUtil() {}

  /**
   * Retrieve the dictionary of all the key fields.
   *
   * @param keyFieldNames the names of the key fields
   * @param baseTableName the name of the base table
   * @param resolver the resolver used to get the key field descriptions
   * @param dictionaryResolver the function to get the dictionary of a field.
   * @return the list of fields names and their dictionaries
   */
  public static List<Pair<String, Optional<IWritableDictionary<Object>>>>
      retrieveKeyFieldDictionaries(
          List<String> keyFieldNames,
          String baseTableName,
          SqlDatabaseEntityResolver resolver,
          Function<ISqlFieldDescription, Optional<IWritableDictionary<Object>>>
              dictionaryResolver) {
    // The result keeps the order of keyFieldNames; a field without a dictionary is paired with an
    // empty Optional.
    return keyFieldNames.stream()
        .map(
            keyFieldName -> {
              // Every key field is resolved against the same base table.
              StoreField storeField = new StoreField(baseTableName, keyFieldName);
              ISqlFieldDescription field = resolver.getField(storeField);
              return new Pair<>(keyFieldName, dictionaryResolver.apply(field));
            })
        .collect(Collectors.toUnmodifiableList());
  }
}
