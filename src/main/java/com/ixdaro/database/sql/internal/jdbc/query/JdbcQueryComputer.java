package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.AQueryComputer;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.ISqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

/** The JDBC computer of a query. */
public class JdbcQueryComputer
    extends AQueryComputer<ComputedQueryWithPositionalParameters, ExecutableQueryWithPositionalParameters> {

  /**
   * When true, the generated SELECT ignores the version's time-travel information.
   */
  final boolean disableTimeTravel;

  /**
   * Constructor which parametrizes the time-traveling behavior.
   *
   * @param flavor the SQL flavor
   * @param apiQuery the query
   * @param version the version to query
   * @param disableTimeTravel Should we ignore the "time traveling" directive of the DataVersion
   */
  protected JdbcQueryComputer(ISqlFlavor flavor, UnifiedApiQuery apiQuery, ASqlDataVersion version, boolean disableTimeTravel) {
    super(flavor, apiQuery, version);
    this.disableTimeTravel = disableTimeTravel;
  }

  /**
   * Creates a {@link JdbcQueryComputer} that will compute a query on a {@link ISqlDataVersion}
   * whose {@link ITimeTravelInformation} will be ignored.
   *
   * @param flavor the SQL flavor
   * @param version the data version
   * @param apiQuery the query to compute
   * @return A {@link JdbcQueryComputer} on which to run analytics queries.
   */
  public static JdbcQueryComputer createComputerWithoutTimeTravel(
      ISqlFlavor flavor,
      ASqlDataVersion version,
      UnifiedApiQuery apiQuery
  ) {
    return new JdbcQueryComputer(flavor, apiQuery, version, true);
  }

  /**
   * Creates a {@link JdbcQueryComputer} that will compute a query on a {@link ISqlDataVersion}
   * along with its {@link ITimeTravelInformation}.
   *
   * @param flavor the SQL flavor
   * @param version the data version
   * @param apiQuery the query to compute
   * @return A {@link JdbcQueryComputer} on which to run analytics queries.
   */
  public static JdbcQueryComputer createComputer(
      ISqlFlavor flavor,
      ASqlDataVersion version,
      UnifiedApiQuery apiQuery
  ) {
    return new JdbcQueryComputer(flavor, apiQuery, version, false);
  }

  @Override
  protected ComputedQueryWithPositionalParameters buildComputedQuery(SqlResultModel resultModel, ExecutableQueryWithPositionalParameters executableQuery) {
    return new ComputedQueryWithPositionalParameters(resultModel, executableQuery);
  }

  @Override
  protected ISqlSelectGenerator<ExecutableQueryWithPositionalParameters> buildSqlGenerator(UnifiedApiQuery apiQuery) {
    // A null time-travel information makes the generator query the table without any time-travel
    // clause.
    return new JdbcSqlSelectGenerator(
        sqlFlavor,
        version.getEntityResolver(),
        apiQuery.getBaseTableName(),
        disableTimeTravel ? null : version.getTimeTravelInformation()
    );
  }

}
