package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.query.ASqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.SqlConditionCompiler;
import com.ixdaro.database.sql.internal.query.SqlJoinCompiler;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;

/** SQL Select generator for JDBC dialects. */
public class JdbcSqlSelectGenerator
    extends ASqlSelectGenerator<ExecutableQueryWithPositionalParameters> {

  /**
   * Constructor.
   *
   * @param sqlFlavor The associated SQL flavor
   * @param entityResolver The entity resolver considering the aliases
   * @param baseTableName The name of the first table involved in the query
   * @param timeTravelInformation The time travel information, if any
   */
  public JdbcSqlSelectGenerator(
      final ISqlFlavor sqlFlavor,
      final SqlDatabaseEntityResolver entityResolver,
      final String baseTableName,
      @Nullable ITimeTravelInformation timeTravelInformation) {
    // Both compilers are built from the same flavor's dialect, so join and condition SQL stay
    // consistent with the select being generated.
    super(
        sqlFlavor,
        new SqlJoinCompiler(sqlFlavor.sqlDialect()),
        new SqlConditionCompiler(sqlFlavor.sqlDialect(), baseTableName, entityResolver),
        timeTravelInformation);
  }

  /**
   * Builds the executable query only for dialects with positional literal parameters; a NAMED
   * dialect fails fast instead of yielding SQL whose placeholders JDBC could not bind.
   */
  @Override
  protected ExecutableQueryWithPositionalParameters buildQuery(
      final SqlFragment sqlFragment,
      final Map<String, String> tags,
      @Nullable final Duration timeout) {
    if (this.sqlDialect.literalParameterType().equals(ISqlDialect.LiteralParameterType.NAMED)) {
      throw new IxdaRoRuntimeException("Jdbc databases support only positional parameters");
    }
    return ExecutableQueryWithPositionalParameters.from(
        this.sqlDialect, sqlFragment, tags, timeout);
  }
}
