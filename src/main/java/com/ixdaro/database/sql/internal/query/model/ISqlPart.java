package com.ixdaro.database.sql.internal.query.model;

/**
 * An SQL query part
 */
public interface ISqlPart {}
