package com.ixdaro.database.sql.internal.refresh.incremental.plan;

/**
 * Incremental refresh operation.
 */
public interface IIncrementalRefreshOperation {}
