package com.ixdaro.database.sql.internal.query.model;

/**
 * Represents a part of the {@link SqlFragment} holding plain SQL text.
 *
 * @param sql the SQL text of the part
 */
public record SqlPartString(String sql) implements ISqlPart {}
