package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.dic.IWritableDictionary;

import java.util.Optional;

/**
 * Utility methods for {@link IDictionaryResolver} instantiation.
 */
public class DictionaryResolverUtil {

  /**
   * Private so the class cannot be instantiated; it holds only static methods.
   */
  private DictionaryResolverUtil() {
    // Utility class, no constructor
  }

  /**
   * Creates a fixed {@link IDictionaryResolver} from the given {@link ASqlDataVersion}.
   *
   * @param version fixed version to get dictionaries from
   * @return the newly created dictionary resolver
   */
  public static IDictionaryResolver fromVersion(ASqlDataVersion version) {
    // A missing dictionary gives null rather than an empty Optional, so the resolver returns null
    // for fields with no dictionary.
    return field -> (IWritableDictionary) version.resolveDictionary(field).orElse(null);
  }

  /**
   * Finds the dictionary corresponding to the given field.
   *
   * @param dictionaryProvider dictionary  registry to get the dictionary from
   * @param field              field to resolve the dictionary for
   * @return the corresponding dictionary, or {@link Optional#empty} if it wasn't found
   */
  public static Optional<IWritableDictionary<Object>> resolveDictionary(
      IDomainDictionaryProvider dictionaryProvider,
      ISqlFieldDescription field) {
    // The identity map changes only the Optional's declared element type to IWritableDictionary of
    // Object; the dictionary itself is returned unchanged.
    return dictionaryProvider.getDictionary(field.getDictionaryKey()).map(v -> v);
  }
}
