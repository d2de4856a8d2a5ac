package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.sql.internal.query.model.SqlQuery;

import lombok.Value;

/**
 * A SQL query together with the model telling how to read its result.
 */
@Value
public class ResolvedQuery {

  /** Model of the result. */
  SqlResultModel resultModel;

  /** The query to run. */
  SqlQuery query;
}
