package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.multiversion.IEpoch;

/**
 * Factory used to create new versions of a sql database.
 *
 * @param <V> The version type
 */
public interface ISqlDataVersionFactory<V extends ASqlDataVersion> {

  /**
   * Initializes a new version of an implementation of {@link ASqlDataVersion} for the given {@link
   * IEpoch} and {@link SqlDataSchema}.
   *
   * @param epoch Epoch of the newly created version.
   * @param schema The schema used to read data.
   * @param dictionaryProvider The provider of domain dictionaries.
   * @return A new version.
   */
  V build(IEpoch epoch, SqlDataSchema schema, IDomainDictionaryProvider dictionaryProvider);
}
