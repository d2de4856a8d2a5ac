package com.ixdaro.database.sql.internal;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;

/**
 * Base class for factories to build {@link ISqlVersionAccessor version accessors}.
 *
 */
public abstract class ASqlVersionAccessorFactory<V extends ASqlDataVersion> {

  /**
   * Made available to subclasses so their build method can use the creation context.
   */
  protected final CreationContext creationContext;
  /**
   * Used by subclasses to create the database versions held by the accessor.
   */
  protected final ISqlDataVersionFactory<V> versionFactory;

  /**
   * Creates a new version accessor for the given database schema.
   *
   * @param schema The schema of the database version to build
   * @param dictionaryProvider The dictionary provider of the database
   * @return A new version accessor
   */
  protected abstract ISqlVersionAccessor<V> build(
      SqlDataSchema schema, final IDomainDictionaryProvider dictionaryProvider);

  /**
   * Creates a new factory of version accessors.
   *
   * @param creationContext The creation context of the application
   * @param versionFactory Factory used to create new versions of the database.
   */
  public ASqlVersionAccessorFactory(
      final CreationContext creationContext, final ISqlDataVersionFactory<V> versionFactory) {
    // Keeps both values for the subclass's build method; the database calls build once, from its
    // constructor, after its dictionaries are set up.
    this.creationContext = creationContext;
    this.versionFactory = versionFactory;
  }
}
