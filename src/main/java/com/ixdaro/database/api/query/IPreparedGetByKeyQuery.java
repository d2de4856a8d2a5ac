package com.ixdaro.database.api.query;

/**
 * Prepared get key query object.
 */
public interface IPreparedGetByKeyQuery extends IPreparedQuery {
}
