package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlView;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;

/**
 * Generate SQL requests from {@link SqlQuery}.
 */
public interface ISqlSelectGenerator<E extends IExecutableQuery> {
    /**
     * Generate a SQL query string and a list of parameters from a {@link SqlQuery}.
     *
     * @param sqlQuery The query to generate.
     * @param tableParameters The table parameters to generate
     * @param timeout The query timeout, if defined
     * @return The generated query.
     */
    E generate(SqlQuery sqlQuery, Map<String, String> tableParameters, @Nullable Duration timeout);

    /**
     * Appends a view to the SQL request through the given string builder.
     *
     * @param builder The builder that builds the SQL request string.
     * @param view The table used for the SQL request.
     */
    void appendTable(SqlFragment builder, ISqlView view);

    /**
     * Generate the SQL representation of the given field.
     *
     * @param field Field to transform to SQL.
     * @return SQL string of the representation.
     */
    String toSql(ISqlField field);
}
