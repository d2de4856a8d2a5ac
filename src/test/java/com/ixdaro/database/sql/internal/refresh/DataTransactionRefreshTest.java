/*
 * Wires one "sales" table into a JDBC version accessor, a streamer and a data transaction manager,
 * then runs transactions that describe removed rows and checks what a listener on a streamed view
 * receives and whether the master head moves. The manager pulls versions through a
 * DatabaseVersionPuller built on the same streamer the views are created on, which is why a view
 * registered there hears of each transaction. setUp runs before every test, so each starts from a
 * fresh accessor whose master head has not yet been replaced. The tests cover a committed removal,
 * a rollback after a refused second pull, and a removal refused before any listener is told.
 */
package com.ixdaro.database.sql.internal.refresh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.concurrent.locks.impl.NonReentrantLock;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.refresh.ChangeDescriptionInternal;
import com.ixdaro.database.internal.refresh.ChangeTypeInternal;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.refresh.condition.EqualColumnConditionInternal;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcExternalColumn;
import com.ixdaro.database.sql.internal.jdbc.JdbcVersionAccessor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.impl.DatabaseVersionPuller;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.type.StandardTypes;
import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.security.impl.BranchPermissionsManager;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Data transactions on a database with a streamed view, refreshed incrementally from the description of
 * the changes of its tables. The database itself refuses to start without a licence, so its parts are built as
 * the database builds them.
 */
class DataTransactionRefreshTest {

	/**
	 * Read before and after each transaction to compare the master head's epoch id.
	 */
	private JdbcVersionAccessor versionAccessor;
	/**
	 * The same instance creates the views and feeds the puller, so listeners registered on it see
	 * the refresh of each pulled version.
	 */
	private SqlDataStreamer streamer;
	/**
	 * Hands out one transaction at a time on a branch; the rollback test shows a new one can start
	 * once the previous one has rolled back.
	 */
	private SqlDataTransactionManager<JdbcDataVersion> transactionManager;

	@BeforeEach
	void setUp() {
		// Branch permissions are built without restrictions, so starting on the master branch is
		// never refused on those grounds.
		final CreationContext context = CreationContext.builder()
				.branchPermissionsManager(BranchPermissionsManager.withoutRestrictions())
				.build();
		// A single table keyed on "id"; "city_id" is the field that removedRows filters on and
		// salesByCity groups by, so both must exist here.
		final SqlDataSchema schema = SqlDataSchema.builder()
				.tables(SqlDataTable.builder()
						.name("sales")
						.fields(List.of(field("id"), field("city_id"), field("amount")))
						.keyFieldNames(List.of("id"))
						.externalTable(() -> "\"db\".\"dbo\".\"sales\"")
						.build())
				.build();
		// The dictionary domain is named from "DATABASE" and this schema's database id, and the
		// accessor receives it below.
		final IDomainDictionaryProvider dictionaries = context.getDictionaryProvider()
				.getOrCreateDictionaryDomain(IApplicationDictionaryProvider.createSpecificDomainName(
						"DATABASE", schema.getDatabaseId().getId()));
		// The accessor starts from this schema, so its master head's query manager can compile
		// queries on "sales".
		this.versionAccessor = new JdbcVersionAccessor(
				schema, context, dictionaries, new JdbcDatabase.DefaultVersionFactory(null, null));
		// Views are only registered and refreshed here: the streamer never reaches its database.
		this.streamer = new SqlDataStreamer(null);
		// The puller wraps the streamer so that a pulled version refreshes the registered views;
		// the lock goes to the manager along with them.
		this.transactionManager = new SqlDataTransactionManager<>(
				this.versionAccessor, new DatabaseVersionPuller(this.streamer), new NonReentrantLock());
	}

	/**
	 * Removing the rows of city 5 and committing must give the listener exactly started,
	 * removeWhere and committed, in that order. It must also make the transaction's new version
	 * the master head, with a larger epoch id than before.
	 */
	@Test
	void removedRowsAreRemovedFromTheViewWhenTheTransactionCommits() {
		final RecordingListener listener = new RecordingListener();
		final IStreamedView view = this.streamer.createStreamedView(salesByCity());
		this.streamer.registerListener(view, listener, false, null);
		// Taken before the transaction, so the last assertion can show that the commit moved the
		// head forward.
		final long initialEpoch = this.versionAccessor.getMasterHead().getEpochId();

		final SqlOpenedTransaction<JdbcDataVersion> transaction =
				this.transactionManager.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME);
		// Only the change description drives the refresh: the listener gets a removeWhere call and
		// no aggregatesAdded call.
		transaction.pullNewVersion(removedRows(5L), false);
		transaction.commit();

		// The list holds no aggregatesAdded and no rolledBack event, so the removal alone updated
		// the view.
		assertEquals(List.of("started", "removeWhere", "committed"), listener.events);
		// The condition passed to removeWhere carries the column named in the change description.
		assertTrue(listener.removeConditions.get(0).toString().contains("city_id"));
		assertEquals(transaction.getNewVersion().getEpochId(), this.versionAccessor.getMasterHead().getEpochId());
		assertTrue(this.versionAccessor.getMasterHead().getEpochId() > initialEpoch);
	}

	/**
	 * A transaction allows one pull; the second, snapshot-refresh pull throws. A rollback then
	 * leaves the master epoch as it was, a later commit throws, and the manager accepts a new
	 * transaction.
	 */
	@Test
	void aTransactionPullsOnceAndRollsBackWithoutPublishing() {
		final long initialEpoch = this.versionAccessor.getMasterHead().getEpochId();
		final SqlOpenedTransaction<JdbcDataVersion> transaction =
				this.transactionManager.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME);
		transaction.pullNewVersion(removedRows(1L), true);

		// Refused because this transaction has already pulled a version.
		assertThrows(IxdaRoRuntimeException.class, transaction::pullNewVersionWithSnapshotRefresh);
		transaction.rollback();

		// Nothing was published, since the pulled version was never committed.
		assertEquals(initialEpoch, this.versionAccessor.getMasterHead().getEpochId());
		// Committing a rolled-back transaction is refused.
		assertThrows(IxdaRoRuntimeException.class, transaction::commit);
		// The manager is free again.
		this.transactionManager.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME).rollback();
	}

	/**
	 * A listener that cannot take a conditional removeWhere makes the pull throw, because the
	 * removal would need a full refresh. The listener then receives nothing.
	 */
	@Test
	void aFullRefreshIsRefusedWhenNotAllowed() {
		final RecordingListener listener = new RecordingListener();
		// With this false, supportConditionalRemoveWhere answers false, so the removal cannot
		// reach this listener as a condition.
		listener.conditionalRemoveWhere = false;
		this.streamer.registerListener(this.streamer.createStreamedView(salesByCity()), listener, false, null);

		final SqlOpenedTransaction<JdbcDataVersion> transaction =
				this.transactionManager.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME);
		assertThrows(IxdaRoRuntimeException.class, () -> transaction.pullNewVersion(removedRows(5L), false));
		transaction.rollback();
		// Not even "started" or "rolledBack" was recorded, so the refusal happened before the
		// listener heard of the transaction.
		assertTrue(listener.events.isEmpty());
	}

	/**
	 * Counts all sales rows grouped by "city_id" under the alias "city". It compiles against the
	 * current master head, so it needs the accessor built in setUp.
	 */
	private IPreparedAggregateQuery salesByCity() {
		return this.versionAccessor.getMasterHead().getQueryManager()
				.aggregateQuery()
				.forTable("sales")
				.withoutCondition()
				.aggregate(AggregationUtil.count())
				.groupBy(AliasedField.create("city", FieldPath.of("city_id")))
				.compile();
	}

	/**
	 * One change on "sales": remove the rows whose city_id equals cityId, so the view can drop
	 * those groups by condition.
	 */
	private static ChangeDescriptionInternal removedRows(final long cityId) {
		return new ChangeDescriptionInternal(List.of(new TableUpdateDetailInternal(
				"sales", ChangeTypeInternal.REMOVE_ROWS, new EqualColumnConditionInternal("city_id", cityId))));
	}

	/**
	 * Each field of "sales" maps to a BIGINT external column with the same name and is read as
	 * LONG.
	 */
	private static ISqlFieldDescription field(final String name) {
		return SingleColumnFieldDescription.builder()
				.tableName("sales")
				.name(name)
				.externalColumn(new JdbcExternalColumn(
						name, new ExternalFieldDescriptor(JDBCType.BIGINT, "bigint", 19, 0, false)))
				.type(StandardTypes.LONG)
				.build();
	}

	/** Records what an aggregate view listener of the host receives. */
	private static final class RecordingListener implements IAggregateViewListener {

		/**
		 * Event names in the order of the calls, compared as a whole list by the tests.
		 */
		private final List<String> events = new ArrayList<>();
		/**
		 * The condition of each removeWhere call, in call order.
		 */
		private final List<ICondition> removeConditions = new ArrayList<>();
		/**
		 * True unless a test sets it; the refusal test turns it off.
		 */
		private boolean conditionalRemoveWhere = true;

		@Override
		public void transactionStarted(final IEpoch epoch, final ITransactionInformation information) {
			this.events.add("started");
		}

		@Override
		public void transactionCommitted(final IEpoch epoch) {
			this.events.add("committed");
		}

		@Override
		public void transactionRolledBack() {
			this.events.add("rolledBack");
		}

		@Override
		public Exception onSelfFailure(final Throwable error) {
			// An Exception is returned unchanged; any other Throwable, such as an Error, comes
			// back wrapped in a RuntimeException.
			return error instanceof Exception ? (Exception) error : new RuntimeException(error);
		}

		@Override
		public void aggregatesAdded(final StreamingViewId streamId, final int partitionId, final IAggregateQueryResult result) {
			this.events.add("aggregatesAdded");
		}

		@Override
		public void removeWhere(final StreamingViewId streamId, final int partitionId, final ICondition condition) {
			this.events.add("removeWhere");
			this.removeConditions.add(condition);
		}

		@Override
		public boolean supportConditionalRemoveWhere() {
			return this.conditionalRemoveWhere;
		}
	}
}
