/*
 * Builds the work for moving a database from one version to the next, using the registrations of a
 * single SqlDataStreamer set in the constructor. The incremental path takes two calls in order:
 * computeIncrementalRefreshPlan turns a change description into a plan, then
 * computeIncrementalRefreshTask wraps that plan in a parent task bound to both versions' epochs.
 * The snapshot path needs no plan and builds its parent task straight from the streamer's
 * registrations and the unpublished new version.
 */
package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.refresh.ChangeDescriptionInternal;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.refresh.SnapshotRefreshCompleterFactory;
import com.ixdaro.database.sql.internal.refresh.SnapshotRefreshParentTask;
import com.ixdaro.database.sql.internal.refresh.incremental.IncrementalRefreshParentTask;
import com.ixdaro.database.sql.internal.refresh.incremental.IncrementalRefreshTaskFactory;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshPlan;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshPlanner;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;

/**
 * Helps to get new database versions from previous ones.
 */
public class DatabaseVersionPuller {
	
	/**
	 * Streamer used to pull new version
	 */
	private final SqlDataStreamer streamer;
	
	/**
	 * Creates an {@link IncrementalRefreshPlan}
	 */
	public IncrementalRefreshPlan computeIncrementalRefreshPlan(
		IDatabaseSchemaEntityResolver entityResolver,
		ChangeDescriptionInternal changeDescription
	) {
		// A new planner is built on each call and used once through create(), so no plan is cached
		// between calls.
		return new IncrementalRefreshPlanner(
			this.streamer.getRegistrations(),
			changeDescription,
			entityResolver
		).create();
	}
	
	/**
	 * Generates an {@link IncrementalRefreshParentTask}
	 */
	public IncrementalRefreshParentTask computeIncrementalRefreshTask(
		CountedCompleter<?> parent,
		IInternalDatabaseVersion currentVersion,
		IInternalDatabaseVersion newVersion,
		IncrementalRefreshPlan refreshPlan
	) {
		// The task is given only the epochs of the two versions; the factory gets the plan
		// together with the new version.
		return new IncrementalRefreshParentTask(
			parent,
			currentVersion.getEpoch(),
			newVersion.getEpoch(),
			new IncrementalRefreshTaskFactory(refreshPlan, newVersion)
		);
	}
	
	/**
	 * 	Generates {@link SnapshotRefreshParentTask}
	 * 
	 * @return
	 * 		a new {@link CancellableCountedCompleter} for doing a snapshot refreshing
	 */
	public CancellableCountedCompleter<Void> computeSnapshotRefreshWithResetTask(
		CountedCompleter<?> parent,
		IInternalDatabaseVersion oldVersion,
		UnpublishedVersion<? extends IInternalDatabaseVersion> newVersion
	) {
		// Unlike the incremental path, the old version is passed whole, and the factory reads the
		// streamer's registrations directly instead of a plan.
		return new SnapshotRefreshParentTask(
			parent,
			oldVersion,
			newVersion,
			new SnapshotRefreshCompleterFactory(this.streamer.getRegistrations(), newVersion)
		);
	}
	
	/**
	 * The streamer is stored without a check, so a null one fails only when the plan or snapshot
	 * method reads its registrations.
	 */
	public DatabaseVersionPuller(SqlDataStreamer streamer) {
		this.streamer = streamer;
	}
	
}
