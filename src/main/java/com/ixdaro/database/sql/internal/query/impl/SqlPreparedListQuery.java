/*
 * Pairs an already-built list query with the result format computed for it. Partitioning and NUMA
 * node selection are read from the wrapped query on each call rather than stored here. Lombok
 * generates equality, hash code and string form from both fields.
 */
package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.query.ListQuery;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Implementation of a query prepared for list query
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class SqlPreparedListQuery implements IPreparedListQuery {

  @Getter private final ListQuery query;
  @Getter private final IQueryResultFormat queryResultFormat;

  @Override
  public List<String> getParameterNames() {
    throw new UnsupportedOperationException("TODO");
  }

  @Override
  public IPartitioning getPartitioning() {
    // Nothing is cached, so the result always follows whatever the wrapped query currently
    // reports.
    return query.getPartitioning();
  }

  @Override
  public INumaNodeSelector getNumaNodeSelector() {
    return query.getNumaNodeSelector();
  }

}
