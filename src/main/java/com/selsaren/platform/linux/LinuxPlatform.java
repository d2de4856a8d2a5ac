package com.selsaren.platform.linux;

import com.selsaren.jna.impl.SaferNative;
import com.selsaren.platform.IPlatform;
import com.selsaren.util.impl.UnsafeUtil;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Linux JNA/native implementation of the {@link IPlatform} interface.
 * <p>
 * NUMA support comes from libnuma, and the huge page sizes from libhugetlbfs. Without libnuma, the
 * platform behaves as a single NUMA node; without libhugetlbfs, only the base page size is
 * supported.
 */
public class LinuxPlatform implements IPlatform {

	protected static final Logger LOGGER = Logger.getLogger(LinuxPlatform.class.getName());

	/** The kernel parameter deciding how mappings may overcommit the memory. */
	protected static final Path OVERCOMMIT_MEMORY_PARAMETER = Paths.get("/proc/sys/vm/overcommit_memory");

	/** The value of {@code vm.overcommit_memory} that refuses every overcommit, even of {@code MAP_NORESERVE} mappings. */
	protected static final String OVERCOMMIT_NEVER = "2";

	/** The name of libhugetlbfs. */
	protected static final String HUGETLBFS_LIBRARY_NAME = "hugetlbfs";

	/** Set once under the class lock in getInstance; stays null on platforms other than Linux. */
	protected static LinuxPlatform INSTANCE;

	/** The C library. */
	protected final CLibrary stdcLib;

	/** libnuma, null when NUMA support could not be set up. */
	protected final NumaLibrary numaLib;

	protected final boolean numaAvailable;

	/** The number of NUMA nodes, 1 when NUMA is not available. */
	protected final int nodeCount;

	/** The supported page sizes, in ascending order. */
	protected final long[] pageSizes;

	protected LinuxPlatform() {
		// Unlike libnuma and libhugetlbfs, a failure to load the C library is not caught and
		// aborts construction.
		this.stdcLib = SaferNative.loadLibrary(CLibrary.LIBRARY_NAME, CLibrary.class);
		LOGGER.config("The C library was successfully loaded.");

		NumaLibrary numaLib;
		try {
			numaLib = SaferNative.loadLibrary(NumaLibrary.LIBRARY_NAME, NumaLibrary.class);
			// numa_available must be called before any other libnuma function.
			if (numaLib.numa_available() < 0) {
				LOGGER.config("The system does not support NUMA. Things will behave as if NUMA was not available.");
				numaLib = null;
			} else {
				LOGGER.config("The native NUMA library was successfully loaded.");
			}
		} catch (UnsatisfiedLinkError e) {
			numaLib = null;
			LOGGER.log(Level.CONFIG,
					"We were unable to load the native NUMA library. Things will behave as if NUMA was not available. Check that the numactl package is installed.",
					e);
		}
		this.numaLib = numaLib;
		this.numaAvailable = numaLib != null;
		// Node ids go from 0 to numa_max_node, so that every node id is below the node count.
		this.nodeCount = this.numaAvailable ? numaLib.numa_max_node() + 1 : 1;
		this.pageSizes = doGetSupportedPageSizes();

		LOGGER.info("NUMA nodes: " + this.nodeCount + ", page sizes: " + Arrays.toString(this.pageSizes));
	}

	/**
	 * Gets or creates a {@link LinuxPlatform} instance.
	 *
	 * @return A {@link LinuxPlatform} instance, or null if the current platform is not Linux.
	 */
	public static final LinuxPlatform getInstance() {
		// On other platforms INSTANCE stays null, so each call takes the lock again and returns
		// null.
		if (INSTANCE == null) {
			synchronized (LinuxPlatform.class) {
				if (INSTANCE == null && Platform.isLinux()) {
					INSTANCE = new LinuxPlatform();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Checks that the kernel lets {@link #virtualAlloc(long, boolean)} reserve address space
	 * beyond the physical memory.
	 *
	 * @throws IOException if the kernel parameter cannot be read
	 * @throws IllegalStateException if {@code vm.overcommit_memory} refuses every overcommit
	 */
	public void ensureOverCommitMemoryParameter() throws IOException {
		// The file holds one digit and a newline, hence the trim. Only "2" is refused.
		final String value = new String(Files.readAllBytes(OVERCOMMIT_MEMORY_PARAMETER), StandardCharsets.US_ASCII).trim();
		if (OVERCOMMIT_NEVER.equals(value)) {
			throw new IllegalStateException("vm.overcommit_memory is " + value
					+ ": the kernel refuses to reserve virtual memory beyond the physical memory. Set it to 0 or 1.");
		}
	}

	@Override
	public int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public int getCurrentProcessorId() {
		return this.stdcLib.sched_getcpu();
	}

	@Override
	public long getCurrentProcessId() {
		return ProcessHandle.current().pid();
	}

	@Override
	public int getNumaNode(final int processorId) {
		if (!this.numaAvailable) {
			return 0;
		}
		final int node = this.numaLib.numa_node_of_cpu(processorId);
		// libnuma returns a negative node for a processor id it does not know.
		if (node < 0) {
			throw new IllegalArgumentException(processorId + " is not a processor id.");
		}
		return node;
	}

	@Override
	public int getCurrentNumaNode() {
		if (!this.numaAvailable) {
			return 0;
		}
		final int cpu = getCurrentProcessorId();
		// sched_getcpu returns -1 on failure, with errno set.
		if (cpu < 0) {
			Errno.throwLastError("sched_getcpu");
		}
		return getNumaNode(cpu);
	}

	@Override
	public void setNumaNode(final int node) {
		if (!this.numaAvailable) {
			return;
		}
		// libnuma also takes -1 as "all the nodes".
		if (this.numaLib.numa_run_on_node(node) != 0) {
			Errno.throwLastError("numa_run_on_node", node);
		}
	}

	@Override
	public int getNUMANodeCount() {
		return this.nodeCount;
	}

	@Override
	public boolean isNumaAvailable() {
		return this.numaAvailable;
	}

	@Override
	public int numaDistance(final int node1, final int node2) {
		if (!this.numaAvailable) {
			// Default ACPI value;
			return 10;
		}
		return this.numaLib.numa_distance(node1, node2);
	}

	@Override
	public int getPointerNode(final long pointer) {
		if (!this.numaAvailable) {
			return 0;
		}
		// This rounds down to the start of the smallest page. With 4096-byte pages, 0x12345
		// becomes 0x12000. The array is sorted, so index 0 is the smallest size.
		final long[] pages = { pointer & -this.pageSizes[0] };
		final int[] status = { -1 };
		// Without target nodes, numa_move_pages moves nothing and reports the node of each page.
		if (this.numaLib.numa_move_pages(0, 1, pages, null, status, 0) != 0) {
			Errno.throwLastError("numa_move_pages", 0, 1, Arrays.toString(pages), null, Arrays.toString(status), 0);
		}
		// A negative status is an error of the page, such as a page not allocated yet.
		return Math.max(status[0], 0);
	}

	@Override
	public long mmapAnon(final long size) {
		return doMmap(0, size);
	}

	protected long doMmap(final long addr, final long size, final int... additionalFlags) {
		// Always private anonymous memory with no file (fd -1, offset 0).
		int flags = CLibrary.MAP_ANONYMOUS | CLibrary.MAP_PRIVATE;
		for (final int flag : additionalFlags) {
			flags |= flag;
		}
		final long ptr = this.stdcLib.mmap(addr, size, CLibrary.PROT_READ | CLibrary.PROT_WRITE, flags, -1, 0L);
		if (ptr == CLibrary.MAP_FAILED) {
			final int errno = SaferNative.getLastError();
			// ENOMEM becomes an OutOfMemoryError. Any other errno is reported through Errno.
			if (errno == 12) { // ENOMEM
				throw new OutOfMemoryError("No memory is available to map " + size + " bytes.");
			}
			Errno.throwLastError("mmap", addr, size, CLibrary.PROT_READ | CLibrary.PROT_WRITE, flags, -1, 0);
		}
		return ptr;
	}

	@Override
	public void munmap(final long ptr, final long size) {
		if (this.stdcLib.munmap(ptr, size) != 0) {
			Errno.throwLastError("munmap", ptr, size);
		}
	}

	@Override
	public long virtualAlloc(final long size, final boolean useHugePage) {
		// Only reserves address space: the pages are backed when first touched, on the NUMA node
		// of the touching thread. useHugePage matters only in commit.
		return doMmap(0, size, CLibrary.MAP_NORESERVE);
	}

	@Override
	public void commit(final long ptr, final long size, final boolean useHugePage) {
		// Without huge pages there is nothing to do, since pages are backed when first touched.
		if (useHugePage && this.stdcLib.madvise(ptr, size, CLibrary.MADV_HUGEPAGE) != 0) {
			Errno.throwLastError("madvise", ptr, size, CLibrary.MADV_HUGEPAGE);
		}
	}

	@Override
	public void decommit(final long ptr, final long size) {
		// The range may go beyond the mapping, which madvise reports while still freeing the
		// mapped pages: the result is ignored.
		this.stdcLib.madvise(ptr, size, CLibrary.MADV_DONTNEED);
	}

	@Override
	public long getAvailableVirtualMemory() {
		// 128 TiB (2^47 bytes), the user address space of 4-level page tables.
		return 1L << 47;
	}

	@Override
	public long[] getSupportedPageSizes() {
		return this.pageSizes;
	}

	protected long[] doGetSupportedPageSizes() {
		try {
			final HugetlbfsLib hugetlbfs = SaferNative.loadLibrary(HUGETLBFS_LIBRARY_NAME, HugetlbfsLib.class);
			// A null buffer with a length of 0 returns how many page sizes are supported.
			final int nelem = hugetlbfs.getpagesizes(null, 0);
			// Math.max keeps a negative count from failing as a NegativeArraySizeException before
			// the error check below.
			final long[] pageSizes = new long[Math.max(nelem, 0)];
			if (nelem < 0 || hugetlbfs.getpagesizes(pageSizes, nelem) < 0) {
				Errno.throwLastError("getpagesizes");
			}
			// Sorted ascending, because getPointerNode takes index 0 as the smallest page size.
			Arrays.sort(pageSizes);
			return pageSizes;
		} catch (UnsatisfiedLinkError e) {
			LOGGER.log(Level.CONFIG, "We were unable to load libhugetlbfs. Only the base page size is supported.", e);
			// Without the library, the base page size is the only entry.
			return new long[] { UnsafeUtil.pageSize() };
		}
	}

	@Override
	public String toString() {
		return "LinuxPlatform[numaAvailable=" + this.numaAvailable + ", nodeCount=" + this.nodeCount + "]";
	}
}
