/*
 * Declares a JNA binding to the C library ("c") for mapping, unmapping and advising on memory,
 * querying page sizes and reading the current CPU. The integer constants are the protection,
 * mapping and advice flags passed as the protection, flags and advice arguments of mmap and
 * madvise.
 */
package com.selsaren.platform.linux;

import com.sun.jna.Library;

interface CLibrary extends Library {

	String LIBRARY_NAME = "c";

	/**
	 * The value mmap returns on failure, so a caller checks the returned address against it.
	 */
	int MAP_FAILED = -1;

	int MAP_GROWSDOWN = 0x00100;
	int MAP_DENYWRITE = 0x00800;
	int MAP_EXECUTABLE = 0x01000;
	int MAP_LOCKED = 0x02000;
	int MAP_NORESERVE = 0x04000;
	int MAP_POPULATE = 0x08000;
	int MAP_NONBLOCK = 0x10000;
	int MAP_STACK = 0x20000;
	int MAP_HUGETLB = 0x40000;

	int PROT_READ = 0x1;
	int PROT_WRITE = 0x2;
	int PROT_EXEC = 0x4;
	int PROT_SEM = 0x8;
	int PROT_NONE = 0x0;
	int PROT_GROWSDOWN = 0x01000000;
	int PROT_GROWSUP = 0x02000000;

	int MAP_SHARED = 0x01;
	int MAP_PRIVATE = 0x02;
	int MAP_TYPE = 0x0F;
	int MAP_FIXED = 0x10;
	int MAP_ANONYMOUS = 0x20;
	int MAP_UNINITIALIZED = 0x4000000;
	int MAP_FILE = 0;

	/**
	 * A huge page size is encoded as its base-2 logarithm shifted left by this amount into the
	 * mmap flags.
	 */
	int MAP_HUGE_SHIFT = 26;
	int MAP_HUGE_MASK = 0x3F;
	int MAP_32BIT = 0x40;

	/**
	 * 21 is log2 of 2 MiB (2^21 = 2097152) and 30 is log2 of 1 GiB; either is combined with
	 * MAP_HUGETLB to request that page size.
	 */
	int MAP_HUGE_2MB = (21 << MAP_HUGE_SHIFT);
	int MAP_HUGE_1GB = (30 << MAP_HUGE_SHIFT);

	int MADV_NORMAL = 0;
	int MADV_RANDOM = 1;
	int MADV_SEQUENTIAL = 2;
	int MADV_WILLNEED = 3;
	int MADV_DONTNEED = 4;
	int MADV_REMOVE = 9;
	int MADV_DONTFORK = 10;
	int MADV_DOFORK = 11;
	int MADV_HWPOISON = 100;
	int MADV_SOFT_OFFLINE = 101;
	int MADV_MERGEABLE = 12;
	int MADV_UNMERGEABLE = 13;
	int MADV_HUGEPAGE = 14;
	int MADV_NOHUGEPAGE = 15;
	int MADV_DONTDUMP = 16;
	int MADV_DODUMP = 17;

	long mmap(long address, long length, int protection, int flags, int fd, long offset);
	int munmap(long address, long length);
	int madvise(long address, long length, int advice);
	int getpagesizes(long[] pageSizes, int numberOfPageSizes);

	/**
	 * Returns the processor the calling thread runs on, or -1 on failure.
	 */
	int sched_getcpu();
}
