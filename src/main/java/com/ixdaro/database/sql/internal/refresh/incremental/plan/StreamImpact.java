package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.internal.refresh.ChangeTypeInternal;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.refresh.condition.IColumnConditionInternal;

import java.util.Set;

import lombok.Value;
import lombok.experimental.Accessors;
import lombok.experimental.NonFinal;

/**
 * The impact of a table update on a stream.
 */
@Value
@NonFinal
@Accessors(fluent = true)
class StreamImpact {

  /**
   * The join paths by which the updated table reaches the stream's base table.
   */
  Set<JoinPath> joinPaths;
  TableUpdateDetailInternal tableUpdate;

  /**
   * @return table name
   * @see TableUpdateDetailInternal#getTableName()
   */
  public String getTableName() {
    return this.tableUpdate.getTableName();
  }

  /**
   * @return change type
   * @see TableUpdateDetailInternal#getChangeType()
   */
  public ChangeTypeInternal getChangeType() {
    return this.tableUpdate.getChangeType();
  }

  /**
   * @return column condition
   * @see TableUpdateDetailInternal#getColumnCondition()
   */
  public IColumnConditionInternal getColumnCondition() {
    return this.tableUpdate.getColumnCondition();
  }
}
