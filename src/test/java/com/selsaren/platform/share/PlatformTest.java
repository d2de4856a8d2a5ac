/*
 * Exercises the platform layer. It checks that the current platform is Linux, reports the JVM's
 * processor count and places the current processor on a valid NUMA node. It then reserves,
 * commits, writes, decommits and unmaps memory. It also checks that a Solaris platform still
 * counts processors when its lgroup library is absent, and that a virtual platform exposes only
 * the nodes and processor count it was given.
 */
package com.selsaren.platform.share;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.selsaren.platform.IPlatform;
import com.selsaren.platform.linux.LinuxPlatform;
import com.selsaren.platform.solaris.SolarisPlatform;
import com.selsaren.util.impl.UnsafeUtil;

/** Platform and NUMA topology. */
public class PlatformTest {

	@Test
	public void currentPlatformDescribesAndMapsMemory() throws Exception {
		final IPlatform platform = IPlatform.CURRENT_PLATFORM;
		assertTrue(platform instanceof LinuxPlatform, String.valueOf(platform));
		((LinuxPlatform) platform).ensureOverCommitMemoryParameter();
		assertEquals(Runtime.getRuntime().availableProcessors(), platform.getProcessorCount());
		final int nodes = platform.getNUMANodeCount();
		assertTrue(nodes >= 1);
		final int node = platform.getNumaNode(platform.getCurrentProcessorId());
		assertTrue(node >= 0 && node < nodes);
		// A node's distance to itself is expected to be 10, the local distance used in NUMA
		// distance tables.
		assertEquals(10, platform.numaDistance(node, node));
		// The first supported page size must be the base page size.
		assertEquals(UnsafeUtil.pageSize(), platform.getSupportedPageSizes()[0]);

		// Reserve 1 GiB of address space, touch one page, then give the page back.
		final long size = 1L << 30;
		final long ptr = platform.virtualAlloc(size, false);
		try {
			// Only the first 1 MiB is committed, so offset 4096 lies inside the committed range.
			platform.commit(ptr, 1 << 20, false);
			UnsafeUtil.getUnsafe().putLong(ptr + 4096, 42L);
			assertEquals(42L, UnsafeUtil.getUnsafe().getLong(ptr + 4096));
			assertTrue(platform.getPointerNode(ptr + 4096) < nodes);
			platform.decommit(ptr, 1 << 20);
			assertEquals(0L, UnsafeUtil.getUnsafe().getLong(ptr + 4096), "decommitted pages read as zero again");
		} finally {
			// Releases the whole reservation even when an assertion above fails.
			platform.munmap(ptr, size);
		}
		// Address 3 is not page aligned, so the unmap fails and the platform reports it as an
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> platform.munmap(3, 4096), "the errno of a failed call is reported");
	}

	@Test
	public void solarisPlatformWithoutLgroupsCountsTheProcessors() {
		// Off Solaris the constructor asserts, then leaves the lgroup library null as when it fails to load.
		PlatformTest.class.getClassLoader().setClassAssertionStatus("com.selsaren.platform.solaris.SolarisPlatform", false);
		final SolarisPlatform platform = new SolarisPlatform() {};
		assertEquals(Runtime.getRuntime().availableProcessors(), platform.getProcessorCount());
	}

	@Test
	public void virtualPlatformExposesTheAllowedNodesOnly() {
		// The reversed range 3-2 still expands to 2 and 3, so "0,3-2,5" gives 0, 2, 3, 5 in
		// ascending order.
		assertArrayEquals(new int[] { 0, 2, 3, 5 }, PlatformHelper.expandRange(PlatformHelper.parseRangeDefinition("0,3-2,5", ",", "-")));
		// A range with two separators is rejected.
		assertThrows(IllegalArgumentException.class, () -> PlatformHelper.parseRangeDefinition("1-2-3", ",", "-"));

		final IPlatform real = IPlatform.CURRENT_PLATFORM;
		// Wraps the real platform, exposing only node 0 and two processors.
		final VirtualPlatform virtual = new VirtualPlatform(real, new int[] { 0 }, 2);
		assertEquals(2, virtual.getProcessorCount());
		assertEquals(1, virtual.getNUMANodeCount());
		// With one node exposed, the current node is always reported as 0.
		assertEquals(0, virtual.getCurrentNumaNode());
		// The node id equal to the real node count is one past the last valid node.
		assertThrows(IllegalArgumentException.class, () -> new VirtualPlatform(real, new int[] { real.getNUMANodeCount() }, -1));
	}
}
