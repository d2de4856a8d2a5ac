/*
 * Common view of a runnable query: its SQL text and optional timeout.
 */
package com.ixdaro.database.sql.internal.query;

import jakarta.annotation.Nullable;

import java.time.Duration;

public interface IExecutableQuery {
  String getSql();

  @Nullable
  Duration getTimeout();
}
