/*
 * Gives a selection field's alias, its type and its writable dictionary.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IWritableDictionary;

public interface IResolvedSelectionField {

  String getFieldAlias();

  IFieldType getType();

  IWritableDictionary<Object> getDictionary();

}
