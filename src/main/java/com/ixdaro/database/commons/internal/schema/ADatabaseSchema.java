/*
 * Abstract base for database schemas that builds a name-keyed map of the tables once, in the
 * constructor, and stores the join collection and database id as given. The getters return these
 * same references. Lombok derives equality and hash code from the three fields.
 */
package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import lombok.EqualsAndHashCode;

/**
 * Base {@link IDatabaseSchema} implementation which indexes its tables by name.
 */
@EqualsAndHashCode
public abstract class ADatabaseSchema<TableT extends IDataTable> implements IDatabaseSchema {

  /** The database tables, indexed by table name */
  private final Map<String, ? extends TableT> tables;
  /** Explicitly configured joins between the tables*/
  private final Collection<? extends ITableJoin> joins;
  /** Id of the database */
  private final DatabaseId databaseId;

  protected ADatabaseSchema(
      Collection<? extends TableT> tables,
      Collection<? extends ITableJoin> joins,
      DatabaseId databaseId) {
    this.tables = indexTablesByName(tables);
    this.joins = joins;
    this.databaseId = databaseId;
  }

  private Map<String, ? extends TableT> indexTablesByName(Collection<? extends TableT> tables) {
    // Collectors.toMap with no merge function throws IllegalStateException when two tables share a
    // name. Construction therefore fails on duplicate names: two tables both named "trades" reject
    // the whole schema.
    return tables.stream().collect(Collectors.toMap(IDataTable::getName, Function.identity()));
  }

  @Override
  public String toString() {
    return SchemaHelper.toString(this);
  }

  @Override
  public Map<String, ? extends TableT> getTables() {
    return tables;
  }

  @Override
  public Collection<? extends ITableJoin> getJoins() {
    return joins;
  }

  @Override
  public DatabaseId getDatabaseId() {
    return databaseId;
  }
}
