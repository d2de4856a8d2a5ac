package com.ixdaro.database.api.query;

/**
 * Prepared distinct query object.
 */
public interface IPreparedDistinctQuery extends IPreparedQuery {
}
