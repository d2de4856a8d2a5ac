package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;

/**
 * Base class of the resolvers turning queries into {@link QueryPart}s.
 */
public abstract class ASubResolver {

  /** Alias of the sub-query holding one row per vector element, wrapped to aggregate them. */
  protected static final SanitizedTableIdentifier SUB_TABLE_ALIAS_AGG_VECTOR =
      new SanitizedTableIdentifier("agg_vector_query");

  /** The SQL flavor in which the queries are built. */
  protected final ISqlFlavor sqlFlavor;

  /** The provider of the schema the queries are built on. */
  protected final SqlDatabaseEntityResolver schemaResolver;

  /**
   * Constructor.
   *
   * @param sqlFlavor      the SQL flavor in which we should build our queries.
   * @param schemaResolver the provider of the schema we will build our queries.
   */
  protected ASubResolver(ISqlFlavor sqlFlavor, SqlDatabaseEntityResolver schemaResolver) {
    // Resolvers share only the flavor and the schema resolver. SUB_TABLE_ALIAS_AGG_VECTOR is a
    // fixed name, so a wrapping query can refer to its vector sub-query without the alias being
    // passed around.
    this.sqlFlavor = sqlFlavor;
    this.schemaResolver = schemaResolver;
  }
}
