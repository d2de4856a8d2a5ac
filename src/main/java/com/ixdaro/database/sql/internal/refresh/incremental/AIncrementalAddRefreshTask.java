/*
 * Base for refresh tasks that add data by running a query. It keeps the query runner, which the
 * factories take from the target database version, next to the view info held by the parent class.
 */
package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;

public abstract class AIncrementalAddRefreshTask<V extends IQueryBasedStreamedView> extends AIncrementalRefreshTask<V> {
    protected final IInternalQueryRunner queryRunner;

    protected AIncrementalAddRefreshTask(IInternalQueryRunner queryRunner, final StreamedViewInfo<V> viewToUpdate) {
        super(viewToUpdate);
        this.queryRunner = queryRunner;
    }
}
