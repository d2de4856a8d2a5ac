/*
 * Handles keys like the non-prepared runner, but for a SqlPreparedGetByKeyQuery. withKey runs the
 * wrapped GetByKeyQuery through the runner factory. withDictionarizedKey decodes the int codes
 * with the key field dictionaries stored on the prepared query, then delegates to withKey.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedGetByKeyQuery;
import com.selsaren.dic.IWritableDictionary;
import com.syvirel.fwk.impl.Pair;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

class SqlNeedValuePreparedGetByKeyQueryRunner extends ASqlNeedValueGetByKeyQueryRunner {
    private final SqlPreparedGetByKeyQuery query;

    protected SqlNeedValuePreparedGetByKeyQueryRunner(
            final SqlPreparedGetByKeyQuery query,
            BiFunction<GetByKeyQuery, List<Object>, IGetByKeyQueryBuilder.IGetByKeyQueryRunner> runnerFactory) {
        super(runnerFactory);
        this.query = query;
    }

    @Override
    public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(List<Object> key) {
        return this.runnerFactory.apply(this.query.getQuery(), key);
    }

    @Override
    public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(int[] key) {
        // The dictionaries come precomputed from the prepared query, so no entity resolver or data
        // version is consulted on this path.
        final List<Pair<String, Optional<IWritableDictionary<Object>>>> keyFieldDics = this.query.getKeyFieldDictionaries();
        final List<Object> undictionarizedKey = undictionarizedKeys(key, keyFieldDics);
        return this.withKey(undictionarizedKey);
    }
}
