/*
 * Adapts a GetByKeyQuery so it can be run once a key is supplied, either as raw values or as int
 * dictionary codes. withKey hands the query and the key to the runner factory given at
 * construction. withDictionarizedKey first uses the data version's entity resolver to find the
 * base table's key field names and their optional dictionaries. It then decodes the codes into
 * values with the inherited undictionarizedKeys and calls withKey. The dictionaries are looked up
 * again on every dictionarized call.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.selsaren.dic.IWritableDictionary;
import com.syvirel.fwk.impl.Pair;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

class SqlNeedValueGetByKeyQueryRunner extends ASqlNeedValueGetByKeyQueryRunner {
    private final GetByKeyQuery query;
    private final ASqlDataVersion version;

    public SqlNeedValueGetByKeyQueryRunner(
            GetByKeyQuery query,
            final ASqlDataVersion version,
            BiFunction<GetByKeyQuery, List<Object>, IGetByKeyQueryBuilder.IGetByKeyQueryRunner> runnerFactory) {
        super(runnerFactory);
        this.query = query;
        this.version = version;
    }

    @Override
    public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(List<Object> key) {
        return this.runnerFactory.apply(this.query, key);
    }

    @Override
    public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(int[] key) {
        SqlDatabaseEntityResolver resolver = this.version.getEntityResolver();
        // Key field names come from the base table's description, and each is paired with its
        // dictionary, if any, through the version's resolveDictionary.
        List<String> keyFieldNames = resolver.getTable(this.query.getBaseTable()).getKeyFieldNames();
        final List<Pair<String, Optional<IWritableDictionary<Object>>>> keyFieldDictionaries = GetByKeyQueryUtil.retrieveKeyFieldDictionaries(
                keyFieldNames,
                this.query.getBaseTable(),
                resolver,
                this.version::resolveDictionary
        );
        final List<Object> undictionarizedKey = undictionarizedKeys(key, keyFieldDictionaries);
        return this.withKey(undictionarizedKey);
    }
}
