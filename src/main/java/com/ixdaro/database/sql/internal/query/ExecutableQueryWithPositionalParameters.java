package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * An SQL queries associated with parameters that can be instantiated and run by a given protocol.
 *
 */
@Data
public class ExecutableQueryWithPositionalParameters implements IExecutableQuery {

  private final String sql;

  private final List<Object> parameters;
  /** A collection of tags to attach to the query which may latter be used for measurement. * */
  private final Map<String, String> tags;
  /** A custom timeout, if any. Use the server settings instead when this one is {@literal null}. */
  @Nullable private final Duration timeout;

  public static ExecutableQueryWithPositionalParameters from(
      ISqlDialect sqlDialect,
      SqlFragment sqlFragment,
      Map<String, String> tags,
      @Nullable Duration timeout) {
    // Named dialects must use ExecutableQueryWithNamedParameters; this check fails fast even when
    // the fragment has no parameters.
    if (sqlDialect.literalParameterType().equals(ISqlDialect.LiteralParameterType.NAMED)) {
      throw new IllegalStateException(
          "This should not be called with a dialect handling named parameters");
    }
    // create a static sql query and associated parameters, that can be instantiated and run by a
    // given protocol
    StringBuilder sb = new StringBuilder();

    // List order must match placeholder order in the SQL, since positional binding relies on
    // position alone.
    List<Object> parameters = new ArrayList<>();

    for (ISqlPart sqlPart : sqlFragment.getSqlParts()) {
      if (sqlPart instanceof SqlPartString sqlPartString) {
        sb.append(sqlPartString.sql());
      } else {
        switch (sqlDialect.literalParameterType()) {
          case POSITIONAL -> {
            sb.append(sqlDialect.positionalParameterName());
            parameters.add(sqlFragment.getParameters().get(sqlPart));
          }
          // The dialect cannot bind literals, so the value is serialized straight into the SQL
          // text and no parameter is added.
          case NOT_SUPPORTED -> {
            sb.append(sqlDialect.serializeLiteral(sqlFragment.getParameters().get(sqlPart)));
          }
          case NAMED -> {
            throw new IllegalStateException(
                "This should not be called with a dialect handling named parameters");
          }
          default -> throw new IllegalStateException(
              "This should not be called with a dialect handling named parameters");
        }
      }
    }

    String sql = SqlGenerationUtil.formatQuery(sb.toString(), sqlDialect.sqlFormatter());
    return new ExecutableQueryWithPositionalParameters(sql, parameters, tags, timeout);
  }
}
