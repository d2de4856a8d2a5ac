package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * An SQL queries associated with parameters that can be instantiated and run by a given protocol.
 *
 */
@Data
public class ExecutableQueryWithNamedParameters implements IExecutableQuery {

  private static final String PARAM_NAME_PREFIX = "param_";

  private final String sql;

  private final Map<String, Object> parameters;
  /** A collection of tags to attach to the query which may latter be used for measurement. * */
  private final Map<String, String> tags;
  /** A custom timeout, if any. Use the server settings instead when this one is {@literal null}. */
  @Nullable private final Duration timeout;

  public static ExecutableQueryWithNamedParameters from(
      ISqlDialect sqlDialect,
      SqlFragment sqlFragment,
      Map<String, String> tags,
      @Nullable Duration timeout) {
    // create a static sql query and associated parameters, that can be instantiated and run by a
    // given protocol
    StringBuilder sb = new StringBuilder();

    // The counter gives each placeholder a unique name: three parameters become param_0, param_1
    // and param_2.
    int parameterSuffix = 0;
    Map<String, Object> parameters = new HashMap<>();

    for (ISqlPart sqlPart : sqlFragment.getSqlParts()) {
      // String parts are copied verbatim; every other part is treated as a parameter placeholder.
      if (sqlPart instanceof SqlPartString) {
        sb.append(((SqlPartString) sqlPart).sql());
      } else {
        String parameterName = PARAM_NAME_PREFIX + parameterSuffix;
        parameterSuffix++;
        sb.append(sqlDialect.namedParameterPrefix()).append(parameterName);

        // The part object itself is the key into the fragment's parameter map, so the value
        // follows each part rather than its position.
        Object parameterValue = sqlFragment.getParameters().get(sqlPart);
        parameters.put(parameterName, parameterValue);
      }
    }

    // Formatting runs once after assembly, so placeholders are already in the text when the
    // dialect formatter sees it.
    String sql = SqlGenerationUtil.formatQuery(sb.toString(), sqlDialect.sqlFormatter());
    return new ExecutableQueryWithNamedParameters(sql, parameters, tags, timeout);
  }
}
