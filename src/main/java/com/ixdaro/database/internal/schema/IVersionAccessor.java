package com.ixdaro.database.internal.schema;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.security.IBranchPermissionsManager;

import java.util.Map;
import java.util.Set;

/**
 * Read access to the versions of the database, by branch or by id. Every result is a snapshot and
 * may be outdated once returned.
 */
public interface IVersionAccessor {

  /**
   * Gets the defined branches in the main history (that is, the branches that were explicitly
   * created, and the main branch), according to the branches alive at the time this method is
   * called.
   *
   * @return the branches defined in this history at the time this method is called, that is,
   *     branches formally created and alive. There are at least the {@link IEpoch#MASTER_BRANCH_NAME
   *     master} branch. The returning list is unmodifiable.
   */
  Set<String> getBranches();

  /**
   * Gets the head of the main branch history.
   *
   * @return the head; never {@code null}.
   * @throws NoSuchElementException if this objects does not have a version for the main branch.
   */
  default IInternalDatabaseVersion getMasterHead() {
    // This relies on getHead. If the master branch has no version, the NoSuchElementException from
    // getHead is passed on.
    return getHead(IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * Gets the head of the given branch history.
   *
   * @param branch the branch to look for the head version of.
   * @return the head; never {@code null}.
   * @throws UnknownBranchException if the wanted branch is not one that this object knows.
   * @throws NoSuchElementException if this objects does not have a version for the given branch.
   */
  IInternalDatabaseVersion getHead(String branch) throws UnknownBranchException;

  /**
   * Non-atomically collects all the heads of active branches.
   *
   * @return an unmodifiable map with for each branch the corresponding head version at the time of
   *     the call to this method. This head is not guaranteed to be head anymore after this call
   *     because the epoch manager may have committed a new version at any time during this call.
   */
  Map<String, IInternalDatabaseVersion> snapshotHeads();

  /**
   * Gets the version with the given id if it is still known.
   *
   * @param id the version ID.
   * @return the version, if it is still referenced and exists. {@code null} otherwise.
   */
  IInternalDatabaseVersion getVersion(long id);

  /**
   * Runs the provided procedure on the alive versions of the database.
   *
   * <p>This method will iterate over all the alive versions of the database and passes them as
   * an argument to the provided procedure. Note that the database is not in a steady state during
   * this process, which means the versions can be mutated (for instance during a transaction
   * committing process) while this has not terminated. The whole process is hence not atomic.
   *
   * @param procedure a procedure acting on a given version of the database.
   */
  void forEachVersion(IVersionProcedure<IInternalDatabaseVersion> procedure);

  /** Returns the branch permission manager associated to this database version. */
  IBranchPermissionsManager getBranchPermissionsManager();

}
