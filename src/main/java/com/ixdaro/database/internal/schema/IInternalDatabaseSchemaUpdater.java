package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;

/**
 * {@link IInternalDatabaseSchemaUpdater} accessing internal API.
 */
public interface IInternalDatabaseSchemaUpdater extends IDatabaseSchemaUpdater {

  /**
   * Returns the dictionary key of the field.
   *
   * @param field the field to generate a key
   *
   * @return the dictionary key
   */
  IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(StoreField field);
}
