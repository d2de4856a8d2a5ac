package com.ixdaro.database.commons.internal;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IDataStreamer;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.Backdoor;
import com.ixdaro.database.internal.schema.IInternalDatabase;

import java.util.Map;

/**
 * Basic implementation of the {@link IDatabase} API that forwards calls towards
 * the provided underlying database.
 *
 */
public final class DatabaseAdapter implements IDatabase {

	@Override
	public IDatabaseSchemaEntityResolver getEntityResolver() {
		return this.underlying.getEntityResolver();
	}

	@Override
	public IQueryManager getQueryManager() {
		return this.underlying.getQueryManager();
	}

	@Override
	public IDataStreamer getDataStreamer() {
		return this.underlying.getDataStreamer();
	}

	@Override
	public Map<String, IDatabaseVersion> getHeads() {
		// Copies the head snapshot into an immutable map, so callers cannot modify it; a null key
		// or value in the snapshot would throw here.
		return Map.copyOf(this.underlying.getVersionAccessor().snapshotHeads());
	}

	@Override
	public IDatabaseVersion getHead(final String branchName) {
		// Forwards the branch name unchanged; the behaviour for an unknown branch is that of the
		// version accessor.
		return this.underlying.getVersionAccessor().getHead(branchName);
	}

	/** Underlying database */
	private final IInternalDatabase underlying;

	/**
	 * @param underlying
	 *            The underlying database.
	 */
	public DatabaseAdapter(final IInternalDatabase underlying) {
		super();
		this.underlying = underlying;
	}

	/**
	 * Backdoor to the underlying database.
	 *
	 * @return The underlying database.
	 */
	@Backdoor
	IInternalDatabase getUnderlying() {
		return this.underlying;
	}

}
