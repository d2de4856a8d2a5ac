/*
 * Gives version access to a JDBC-backed SQL schema by reusing the generic SQL version accessor,
 * with versions built by the given factory.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;

/**
 * Version accessor towards a JDBC data source.
 *
 */
public class JdbcVersionAccessor extends ASqlVersionAccessor<JdbcDataVersion> {

	/**
	 * Constructor.
	 *
	 * @param dataSchema
	 */
	public JdbcVersionAccessor(final SqlDataSchema dataSchema, final CreationContext creationContext, final IDomainDictionaryProvider dictionaryProvider, final ISqlDataVersionFactory<JdbcDataVersion> versionFactory) {
		super(creationContext, dictionaryProvider, versionFactory);

		// Runs after the base constructor has set up its state, so the accessor already has a
		// master branch for the schema when construction returns.
		this.createMasterBranch(dataSchema);
	}

}
