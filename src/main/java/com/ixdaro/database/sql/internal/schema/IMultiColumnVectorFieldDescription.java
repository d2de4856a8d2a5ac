package com.ixdaro.database.sql.internal.schema;

/**
 * Interface describing a vector field composed of multiple columns in the underlying database.
 *
 */
public interface IMultiColumnVectorFieldDescription extends ISqlFieldDescription {

}
