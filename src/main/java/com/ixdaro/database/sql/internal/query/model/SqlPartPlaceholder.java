package com.ixdaro.database.sql.internal.query.model;

/**
 * Represents a part of the {@link SqlFragment} that must be filled with specific query values, like
 * {@link String}s and/or Lists.
 */
public final class SqlPartPlaceholder implements ISqlPart {}
