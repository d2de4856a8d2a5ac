package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.commons.internal.DatabaseUtils;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ASqlDatabase;
import com.ixdaro.database.sql.internal.ASqlVersionAccessorFactory;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.multiversion.IEpoch;

import jakarta.annotation.Nullable;

/**
 * Implementation of {@link ISqlDatabase} using JDBC drivers.
 */
public class JdbcDatabase extends ASqlDatabase<IJdbcConfiguration, JdbcDataVersion> {

	/**
	 * Builds a database with time travel disabled. The cast picks the factory overload instead of
	 * the accessor-factory one, since a bare null would match both.
	 */
	public JdbcDatabase(
			final IJdbcConfiguration configuration,
			final SqlDataSchema dataSchema,
			final CreationContext creationContext) {
		this(
				configuration,
				dataSchema,
				creationContext,
				(ISqlTimeTravelServiceFactory<? extends ITimeTravelService>) null);
	}

	/**
	 * Constructor.
	 *
	 * @param configuration The configuration.
	 * @param dataSchema The data schema.
	 * @param creationContext Context in which the database will be created.
	 * @param timeTravelServiceFactory Optional factory to get a time travel service along data
	 *     versions. If {@code null}, time travel is disabled.
	 */
	public JdbcDatabase(
			final IJdbcConfiguration configuration,
			final SqlDataSchema dataSchema,
			final CreationContext creationContext,
			@Nullable final ISqlTimeTravelServiceFactory<? extends ITimeTravelService> timeTravelServiceFactory) {
		// The configuration and time travel factory go into every data version created by the
		// accessor.
		this(
				configuration,
				dataSchema,
				creationContext,
				new DefaultVersionAccessorFactory(
						creationContext,
						new DefaultVersionFactory(configuration, timeTravelServiceFactory)));
	}

	/**
	 * Constructor.
	 *
	 * @param configuration The configuration.
	 * @param dataSchema The data schema.
	 * @param creationContext Context in which the database will be created.
	 * @param versionAccessorFactory The version accessor factory.
	 */
	public JdbcDatabase(
			final IJdbcConfiguration configuration,
			final SqlDataSchema dataSchema,
			final CreationContext creationContext,
			final ASqlVersionAccessorFactory<JdbcDataVersion> versionAccessorFactory) {
		// The license check runs after the parent constructor, because a call to super must come
		// first.
		super(configuration, dataSchema, creationContext, versionAccessorFactory);

		// Check if the license is allowed
		DatabaseUtils.checkDirectQueryLicense();
	}

	@Override
	public IAggregateTableSqlGenerator getAggregateTableSqlQueryGenerator() {
		// Generates SQL against the master head version at the time of the call.
		return new JdbcAggregateTableSqlGenerator(
				this.getVersionAccessor().getMasterHead(),
				this.getConfiguration().getSqlFlavor());
	}

	/**
	 * Default implementation of {@link ASqlVersionAccessorFactory} for {@link JdbcDatabase}.
	 */
	public static class DefaultVersionAccessorFactory
			extends ASqlVersionAccessorFactory<JdbcDataVersion> {

		/**
		 * Constructor.
		 *
		 * @param creationContext Context in which the database will be created.
		 * @param versionFactory The version factory.
		 */
		public DefaultVersionAccessorFactory(
				final CreationContext creationContext, final DefaultVersionFactory versionFactory) {
			// The creation context and version factory are kept by the parent and used later in
			// build.
			super(creationContext, versionFactory);
		}

		@Override
		protected ISqlVersionAccessor<JdbcDataVersion> build(
				final SqlDataSchema dataSchema, final IDomainDictionaryProvider dictionaryProvider) {
			// Each accessor gets the shared version factory, so every version uses the same
			// configuration and time travel settings.
			return new JdbcVersionAccessor(
					dataSchema, this.creationContext, dictionaryProvider, this.versionFactory);
		}
	}

	/**
	 * Default implementation of {@link ISqlDataVersionFactory} for {@link JdbcDatabase}.
	 */
	public static class DefaultVersionFactory implements ISqlDataVersionFactory<JdbcDataVersion> {

		/** The configuration. */
		private final IJdbcConfiguration configuration;
		/** The time travel service factory if time travel is enabled, {@code null} otherwise. */
		@Nullable
		private final ISqlTimeTravelServiceFactory<? extends ITimeTravelService> timeTravelServiceFactory;

		/**
		 * Called once per epoch; each version builds its own time travel service from the schema.
		 */
		@Override
		public JdbcDataVersion build(
				final IEpoch epoch,
				final SqlDataSchema dataSchema,
				final IDomainDictionaryProvider domainDictionaryProvider) {
			return new JdbcDataVersion(
					this.configuration,
					dataSchema,
					epoch,
					domainDictionaryProvider,
					this.timeTravelServiceFactory);
		}

		/**
		 * Constructor.
		 *
		 * @param configuration The configuration.
		 * @param timeTravelServiceFactory The time travel service factory.
		 */
		public DefaultVersionFactory(
				final IJdbcConfiguration configuration,
				@Nullable final ISqlTimeTravelServiceFactory<? extends ITimeTravelService> timeTravelServiceFactory) {
			// Both fields are final and only set here; the time travel factory may be null.
			super();
			this.configuration = configuration;
			this.timeTravelServiceFactory = timeTravelServiceFactory;
		}
	}
}
