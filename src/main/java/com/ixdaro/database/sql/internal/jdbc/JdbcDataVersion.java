package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.commons.api.settings.IDirectQueryTimeTravelSettings;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryRunner;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.multiversion.IEpoch;

import jakarta.annotation.Nullable;

/**
 * {@link IDataVersion} that generate queries using the SQL dialect exposed by an {@link
 * IJdbcConfiguration}. Ensure also that specific additionnal informations rely on the right {@link
 * IEpoch} through {@link ITimeTravelService}.
 */
public class JdbcDataVersion extends ASqlDataVersion {

  /**
   * Shared by every version built from the same database.
   */
  private final IJdbcConfiguration configuration;
  @Nullable private final ITimeTravelService timeTravelService;

  /**
   * Constructor.
   *
   * @param configuration The jdbc configuration.
   * @param schema The data schema.
   * @param epoch The epoch associated to the data version.
   * @param domainDictionaryProvider provider which contains domain variant dictionaries.
   */
  public JdbcDataVersion(
      final IJdbcConfiguration configuration,
      final SqlDataSchema schema,
      final IEpoch epoch,
      final IDomainDictionaryProvider domainDictionaryProvider) {
    this(configuration, schema, epoch, domainDictionaryProvider, null);
  }

  /**
   * Constructor.
   *
   * @param configuration The jdbc configuration.
   * @param schema The data schema.
   * @param epoch The epoch associated to the data version.
   * @param timeTravelServiceFactory The time travel service factory to use nullable in order to
   *     enable time travel features, if {@code null} Time travel is disabled.
   */
  public JdbcDataVersion(
      final IJdbcConfiguration configuration,
      final SqlDataSchema schema,
      final IEpoch epoch,
      final IDomainDictionaryProvider domainDictionaryProvider,
      final ISqlTimeTravelServiceFactory<? extends ITimeTravelService> timeTravelServiceFactory) {
    super(schema, epoch, domainDictionaryProvider);
    this.configuration = configuration;
    // A null factory leaves the service null, which turns time travel off for this version.
    this.timeTravelService =
        timeTravelServiceFactory == null ? null : timeTravelServiceFactory.build(schema);
  }

  @Override
  public JdbcQueryRunner getQueryRunner() {
    return new JdbcQueryRunner(this);
  }

  @Override
  @Nullable
  public ITimeTravelInformation getTimeTravelInformation() {
    // Takes a fresh snapshot on every call; returns null when time travel is off.
    return useTimeTravel() ? timeTravelService.takeTimeTravelInformationSnapshot() : null;
  }

  /**
   * @return <code>True</code> if needs to return <code>epoch</code> information for time travel
   *     purposes.
   */
  private boolean useTimeTravel() {
    // Time travel needs both a service and settings that expose the time travel flag; either one
    // missing disables it.
    if (timeTravelService == null
        || !(getConfiguration().getSettings() instanceof IDirectQueryTimeTravelSettings)) {
      return false;
    }
    final boolean timeTravelEnabled =
        ((IDirectQueryTimeTravelSettings) getConfiguration().getSettings()).useTimeTravel();
    return timeTravelEnabled;
  }

  @Override
  public IJdbcConfiguration getConfiguration() {
    return configuration;
  }
}
