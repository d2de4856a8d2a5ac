package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownEpochException;
import com.selsaren.security.IBranchPermissionsManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Implementation of {@link ISqlVersionAccessor} handling the creation of the epochs and versions.
 *
 * @param <V> The version type
 */
public abstract class ASqlVersionAccessor<V extends ASqlDataVersion>
    implements ISqlVersionAccessor<V> {

  /** Epoch Creation Helper. */
  protected final IEpochCreator epochCreator;

  /** Branch Permission Helper. */
  protected final IBranchPermissionsManager branchPermissionsManager;

  /** Domain Dictionary Provider Helper. */
  protected final IDomainDictionaryProvider dictionaryProvider;

  /** The version factory used to create new versions. */
  private final ISqlDataVersionFactory<V> versionFactory;

  /** Version Holder, updated when a new version is published and replaced on schema update. */
  private volatile VersionHolder<V> versionHolder;

  /**
   * @param creationContext The creation context containing all contextual element.
   * @param dictionaryProvider provider of dictionaries.
   * @param versionFactory Factory handling the creation of the new version.
   */
  protected ASqlVersionAccessor(
      CreationContext creationContext,
      IDomainDictionaryProvider dictionaryProvider,
      ISqlDataVersionFactory<V> versionFactory) {
    // Starts with empty maps and no branches; createMasterBranch must run before any getHead call
    // succeeds.
    this.versionHolder = new VersionHolder<>(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    this.epochCreator = creationContext.getEpochCreator();
    this.branchPermissionsManager = creationContext.getBranchPermissionsManager();
    this.dictionaryProvider = dictionaryProvider;
    this.versionFactory = versionFactory;
  }

  @Override
  public Set<String> getBranches() {
    return this.versionHolder.getBranches();
  }

  @Override
  public V getHead(String branch) {
    return this.versionHolder.getHead(branch);
  }

  @Override
  public V getVersion(long epoch) {
    return this.versionHolder.getVersion(epoch);
  }

  @Override
  public void forEachVersion(IVersionProcedure<IInternalDatabaseVersion> procedure) {
    versionHolder.forEachVersion(procedure);
  }

  @Override
  public Map<String, IInternalDatabaseVersion> snapshotHeads() {
    // Collectors.toMap fails if a branch's head cannot be found, so this can throw when a branch
    // is listed but has no version.
    return this.getBranches().stream().collect(Collectors.toMap(Function.identity(), this::getHead));
  }

  @Override
  public IBranchPermissionsManager getBranchPermissionsManager() {
    return this.branchPermissionsManager;
  }

  @Override
  public IEpoch createNewEpoch(String branchName) {
    return this.epochCreator.createNewEpoch(branchName, false);
  }

  /**
   * Creates the master branch and publishes the corresponding version.
   *
   * @param dataSchema The schema of the master branch
   */
  protected void createMasterBranch(SqlDataSchema dataSchema) {
    final UnpublishedVersion<V> version =
        createUnpublishedVersion(createNewEpoch(IEpoch.MASTER_BRANCH_NAME), dataSchema);
    this.publishNewVersion(version);
  }

  @Override
  public void updateSchema(SqlDataSchema newSchema, IEpochMapper epochMapper) {
    // The new maps are built fully before a single volatile write swaps them in, so readers see
    // either the whole old state or the whole new one. All versions from older epochs are dropped
    // and only one head per branch is kept.
    final ConcurrentHashMap<Long, V> newVersionByEpoch = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, Long> newLastEpochByBranch = new ConcurrentHashMap<>();

    // Reads the branch set from the old holder. Versions published while this method runs go into
    // that holder and are lost when it is replaced.
    for (String branch : this.versionHolder.getBranches()) {
      final UnpublishedVersion<V> version =
          this.createUnpublishedVersion(epochMapper.getRewrittenEpoch(branch), newSchema);
      newVersionByEpoch.put(version.getEpoch().getId(), version.getUnderlying());
      newLastEpochByBranch.put(branch, version.getEpoch().getId());
    }

    this.versionHolder = new VersionHolder<>(newVersionByEpoch, newLastEpochByBranch);
  }

  private UnpublishedVersion<V> createUnpublishedVersion(IEpoch epoch, SqlDataSchema schema) {
    return new UnpublishedVersion<>(versionFactory.build(epoch, schema, this.dictionaryProvider));
  }

  @Override
  public UnpublishedVersion<V> createNewUnpublishedVersion(String branch) {
    // The new version reuses the schema of the branch's current head. It throws
    // UnknownEpochException if the branch has no head.
    final SqlDataSchema schema = this.getHead(branch).getEntityResolver().getSchema();
    return this.createUnpublishedVersion(this.createNewEpoch(branch), schema);
  }

  @Override
  public void publishNewVersion(UnpublishedVersion<V> version) {
    this.versionHolder.publishNewVersion(version);
  }

  private static class VersionHolder<V extends ASqlDataVersion> {

    /** Access the database version with its epoch. */
    private final ConcurrentHashMap<Long, V> versionByEpoch;

    /** Access the current head epoch of a branch given its name. */
    private final ConcurrentHashMap<String, Long> lastEpochByBranch;

    public Set<String> getBranches() {
      // Returns a copy, so callers can iterate safely while branches are being added.
      return Set.copyOf(this.lastEpochByBranch.keySet());
    }

    public V getHead(String branch) {
      // A null branch returns the version with the greatest epoch across all branches.
      // Collections.max throws NoSuchElementException when no version exists.
      if (null == branch) {
        return Collections.max(
            this.versionByEpoch.values(), Comparator.comparing(ASqlDataVersion::getEpoch));
      }
      final Long epoch = this.lastEpochByBranch.get(branch);
      // For an unknown branch, epoch is null and unboxing it for getVersion throws a
      // NullPointerException rather than UnknownEpochException.
      return this.getVersion(epoch);
    }

    public V getVersion(long epoch) {
      final V version = this.versionByEpoch.get(epoch);
      if (version == null) {
        throw new UnknownEpochException("Could not find version matching epoch " + epoch);
      }
      return version;
    }

    public void forEachVersion(IVersionProcedure<IInternalDatabaseVersion> procedure) {
      // Visits versions from the newest epoch id to the oldest.
      this.versionByEpoch.entrySet().stream()
          .sorted(Collections.reverseOrder(Map.Entry.comparingByKey()))
          .map(Map.Entry::getValue)
          .forEach(procedure::execute);
    }

    /**
     * Publish a new version to this {@link VersionHolder}. A simple validation is done ensuring
     * that the version has not already been published. Afterwards, {@link #versionByEpoch} and
     * {@link #lastEpochByBranch} are updated with the provided new version.
     *
     * @param version The new version to publish.
     */
    public void publishNewVersion(UnpublishedVersion<V> version) {
      // The check and the two puts are not atomic, so two concurrent publishes of the same epoch
      // can both pass this check.
      if (null != this.versionByEpoch.get(version.getEpochId())) {
        throw new IxdaRoRuntimeException("Version has already been published");
      }
      final String branch = version.getEpoch().getBranch();
      this.versionByEpoch.put(version.getEpochId(), version.getUnderlying());
      // The branch head is set to this epoch even if it is lower than the current head.
      this.lastEpochByBranch.put(branch, version.getEpochId());
    }

    public VersionHolder(
        ConcurrentHashMap<Long, V> versionByEpoch,
        ConcurrentHashMap<String, Long> lastEpochByBranch) {
      this.versionByEpoch = versionByEpoch;
      this.lastEpochByBranch = lastEpochByBranch;
    }
  }
}
