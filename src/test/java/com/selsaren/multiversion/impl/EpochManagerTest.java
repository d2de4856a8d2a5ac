/*
 * Checks how an epoch manager builds version histories and releases their epochs. Recorded
 * versions become branch heads, a branch sees its parent branch's versions, a marked epoch
 * survives a release, and discarding squashes released versions into the oldest one kept. A second
 * case drives commits through the keep-last policy and waits until the oldest epoch is abandoned.
 * TestVersion holds only an epoch and logs each squash made into it.
 */
package com.selsaren.multiversion.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.ixdaro.mvcc.internal.structure.IVersionTreeRewriting;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.squash.ISquashableVersion;

/** Epochs and version histories, as an epoch manager creates and releases them. */
public class EpochManagerTest {

	/** A version holding only its epoch, recording what is squashed into it. */
	static class TestVersion implements ISquashableVersion<TestVersion> {
		final IEpoch epoch;
		/**
		 * Epoch ids of the versions squashed into this one, in call order; -1 marks a squash with
		 * no earlier bound.
		 */
		final List<Long> squashedFrom = new ArrayList<>();

		TestVersion(final long id, final String branch) {
			// The second Epoch argument is id × 100, which getVersionByTime reads: 250 lies
			// between 200 and 300, so it picks epoch 2.
			this.epoch = new Epoch(id, id * 100, branch, false);
		}

		@Override
		public IEpoch getEpoch() {
			return this.epoch;
		}

		@Override
		public void squash(final TestVersion before, final Set<TestVersion> discarded) {
			// Records the earlier bound, or -1 when the squash starts from the oldest history.
			this.squashedFrom.add(before == null ? -1L : before.getEpochId());
		}

		@Override
		public TestVersion rewrite(final IEpoch toStructure, final IVersionTreeRewriting.IVersionRewriteContext context) {
			// Rewriting gives a fresh version on the target epoch's id and branch, with its time
			// derived from the id again.
			return new TestVersion(toStructure.getId(), toStructure.getBranch());
		}
	}

	@Test
	public void testHistoryReleaseAndDiscard() {
		final EpochManager manager = new EpochManager(new KeepAllEpochPolicy());
		// The history registers in the manager under the name the supplier gives, here "store".
		final IVersionHistory<TestVersion> history = manager.createVersionHistory(false, () -> "store", null);
		final String master = IEpoch.MASTER_BRANCH_NAME;
		final TestVersion v1 = new TestVersion(1, master);
		final TestVersion v2 = new TestVersion(2, master);
		final TestVersion v3 = new TestVersion(3, master);
		final TestVersion b4 = new TestVersion(4, "branch");
		history.record(v1);
		history.record(v2);
		history.record(v3);
		// Recording b4 on a new branch creates that branch with master as its parent, as the
		// assertions below show.
		history.record(b4);

		assertSame(history, manager.getHistories().get("store"));
		assertSame(v3, history.getHead(master));
		assertSame(b4, history.getHead("branch"));
		assertEquals(master, history.getParentBranch("branch"));
		// A branch sees the versions of the branch it was created from
		assertSame(v3, history.getVersion("branch", 3));
		assertSame(v2, history.getVersionByTime(master, 250));
		assertThrows(UnknownBranchException.class, () -> history.getHead("unknown"));

		// A marked epoch is kept until it is unmarked
		history.markEpoch(1);
		// Releasing master epochs between 0 and 10 keeps the head v3 and the marked v1, but
		// abandons v2.
		manager.releaseEpochs(master, 0, 10);
		assertSame(v1, history.getExactVersion(1));
		assertThrows(AbandonedEpochException.class, () -> history.getVersion(master, 2));
		assertSame(v3, history.getHead(master));
		history.unmarkEpoch(1);
		// Once unmarked, epoch 1 is abandoned too, with no further release call.
		assertThrows(AbandonedEpochException.class, () -> history.getVersion(master, 1));

		// Discarding the released versions squashes them into the oldest one kept
		manager.forceDiscardEpochs(node -> true);
		// The squash into v3 has no earlier bound, recorded as -1, because every older version was
		// released.
		assertTrue(v3.squashedFrom.contains(-1L), v3.squashedFrom.toString());

		// Releasing the branch forgets it
		manager.releaseBranch("branch");
		// Only master remains among the branch names.
		assertEquals(Set.of(master), history.getBranchNames());
	}

	@Test
	public void testCommitReleasesInHistories() throws InterruptedException {
		// The keep-last policy, as the database creation context builds the manager
		final KeepLastEpochPolicy policy = new KeepLastEpochPolicy();
		final EpochManager manager = new EpochManager(policy);
		final IVersionHistory<TestVersion> history = manager.createVersionHistory(false, () -> "store", null);
		final String master = IEpoch.MASTER_BRANCH_NAME;
		for (long epoch = 1; epoch <= 4; epoch++) {
			final TestVersion version = new TestVersion(epoch, master);
			history.record(version);
			// onCommit hands each new epoch to the policy, which may release older epochs later;
			// that is why the test waits below.
			manager.onCommit(version.getEpoch());
		}
		// Waits up to 10 seconds for the policy's release to reach this history before checking
		// it.
		policy.awaitRelease(master, history, 10, TimeUnit.SECONDS);

		// After four commits, epoch 1 is not the last one, so reading it fails.
		assertThrows(AbandonedEpochException.class, () -> history.getVersion(master, 1));
	}

}
