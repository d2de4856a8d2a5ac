/*
 * Checks the per-NUMA-node thread pools. There is one pool pair per node, and query and
 * transaction workers report their node and follow a naming pattern. Each worker holds a single
 * local fence at a time, and the scheduler thread is a daemon. An executor spreads tasks per node
 * over a capped number of workers and still completes when a task throws.
 */
package com.selsaren.pool.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.selsaren.platform.IPlatform;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.ThreadPoolSelectors;

/** NUMA-aware thread pools. */
public class QFSPoolsTest {

	@AfterAll
	public static void stopPools() {
		// Resets the static pools once every test in this class has run.
		QFSPools.reset();
	}

	@Test
	public void poolsRunTheirTasksOnThreadsOfTheirNode() throws Exception {
		assertEquals(IPlatform.CURRENT_PLATFORM.getNUMANodeCount(), QFSPools.getPoolCount(), "one pool pair per node");
		final IMixedWorkloadPool pool = QFSPools.getMixedWorkloadPool(0);
		assertEquals(0, pool.getNumaNode());

		// The task returns its own thread, so the cast checks that query workers are QFSThread
		// instances bound to node 0.
		final QFSThread worker = pool.getQueryPool().submit(() -> (QFSThread) Thread.currentThread()).get(10, TimeUnit.SECONDS);
		assertEquals(0, worker.getNodeId());
		assertTrue(worker.getName().matches("ixdaro-pool-\\d+-query-worker-\\d+"), worker.getName());

		// A worker keeps one fence at a time.
		pool.getTransactionPool().submit(() -> {
			final NamedThread thread = (NamedThread) Thread.currentThread();
			// setLocalFence refuses a second fence while one is set; clearing it with null in
			// finally frees the pooled thread for later tasks.
			thread.setLocalFence(new Object());
			try {
				assertThrows(IllegalStateException.class, () -> thread.setLocalFence(new Object()));
			} finally {
				thread.setLocalFence(null);
			}
		}).get(10, TimeUnit.SECONDS);

		final Thread scheduler = QFSPools.getSchedulerService().submit(Thread::currentThread).get(10, TimeUnit.SECONDS);
		assertEquals("ixdaro-scheduler-0", scheduler.getName());
		assertTrue(scheduler.isDaemon());
	}

	@Test
	public void tasksPerNumaNodeRunOnTheirNodesEvenWhenSomeFail() throws InterruptedException {
		final Set<String> threads = ConcurrentHashMap.newKeySet();
		final AtomicInteger ran = new AtomicInteger();
		final TasksPerNumaNode tasks = TasksPerNumaNode.empty();
		for (int i = 0; i < 10; i++) {
			tasks.add(0, () -> {
				threads.add(Thread.currentThread().getName());
				ran.incrementAndGet();
			});
		}
		// One failing task shows that the executor still runs the others and still calls the
		// completion callback.
		tasks.add(0, () -> {
			throw new IllegalStateException("failing task");
		});
		// The merged set adds one task with no node given; together with the ten node-0 tasks, it
		// makes the 11 counted runs.
		tasks.merge(TasksPerNumaNode.empty().add(ran::incrementAndGet));

		final CountDownLatch done = new CountDownLatch(1);
		// Caps each pool at 2 threads and routes tasks to the transaction pools; completion counts
		// the latch down.
		new TasksPerNumaNodeExecutor(null, tasks)
				.setMaxThreadsPerPool(2)
				.setThreadPoolSelector(ThreadPoolSelectors.TRANSACTION_POOL)
				.setOnCompletion(done::countDown)
				.compute();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(11, ran.get());
		assertTrue(threads.stream().allMatch(name -> name.contains("-transaction-worker-")), threads.toString());
		assertTrue(threads.size() <= 2, "at most 2 threads of the pool: " + threads);
	}
}
