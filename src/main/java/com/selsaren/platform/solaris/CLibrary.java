package com.selsaren.platform.solaris;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * JNA wrapper that accesses the Solaris C library.
 *
 */
interface CLibrary extends Library
{

    /**
     * @see {@code usr/include/sys/meminfo.h}
     */
    static final int MEMINFO_VPHYSICAL = 65536;

    /**
     * @see {@code usr/include/sys/meminfo.h}
     */
    static final int MEMINFO_VLGRP = 131072;

    /**
     * @see {@code usr/include/sys/meminfo.h}
     */
    static final int MEMINFO_VPAGESIZE = 196608;

    /**
     * @see {@code usr/include/sys/meminfo.h}
     */
    static final int MEMINFO_VREPLCNT = 262144;

    /**
     * @see {@code usr/include/sys/meminfo.h}
     */
    static final int MEMINFO_VREPL = 327680;

    /**
     * @see {@code usr/include/sys/meminfo.h}
     */
    static final int MEMINFO_VREPL_LGRP = 393216;

    /**
     * @see {@code usr/include/sys/meminfo.h}
     */
    static final int MEMINFO_PLGRP = 458752;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int PROT_READ = 0x1;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int PROT_WRITE = 0x2;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int PROT_EXEC = 0x4;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int PROT_USER = 0x8;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int PROT_ZFOD = PROT_READ | PROT_WRITE | PROT_EXEC | PROT_USER;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int PROT_ALL = PROT_READ | PROT_WRITE | PROT_EXEC | PROT_USER;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int PROT_NONE = 0x0;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_SHARED = 1;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_PRIVATE = 2;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_TYPE = 0xf;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_FIXED = 0x10;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_NORESERVE = 0x40;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_ANON = 0x100;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_ANONYMOUS = MAP_ANON;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_ALIGN = 0x200;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_TEXT = 0x400;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_INITDATA = 0x800;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MAP_FAILED = -1;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MADV_NORMAL = 0;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MADV_RANDOM = 1;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MADV_SEQUENTIAL = 2;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MADV_WILLNEED = 3;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MADV_DONTNEED = 4;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MADV_FREE = 5;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MADV_ACCESS_DEFAULT = 6;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MADV_ACCESS_LWP = 7;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MADV_ACCESS_MANY = 8;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MC_SYNC = 1;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MC_LOCK = 2;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MC_UNLOCK = 3;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MC_ADVISE = 4;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MC_LOCKAS = 5;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MC_UNLOCKAS = 6;

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MC_HAT_ADVISE = 7; // advise hat map size

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MC_LOCK_GRANULE = 8; /* hat large page locked range */

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MC_UNLOCK_GRANULE = 9; /* hat large page locked range */

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MHA_MAPSIZE_VA = 0x1; // set preferred page sizes for va range

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MHA_MAPSIZE_BSSBRK = 0x2; // preferred page sizes for bss and brk

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    static final int MHA_MAPSIZE_STACK = 0x4; // preferred page sizes for stack

    /**
     * The name of the library: {@value}
     */
    String LIBRARY_NAME = "c";

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIMIT_CPU = 0;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIMIT_FSIZE = 1;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIMIT_DATA = 2;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIMIT_STACK = 3;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIMIT_CORE = 4;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIMIT_NOFILE = 5;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIMIT_VMEM = 6;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIMIT_AS = RLIMIT_VMEM;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIM_NLIMITS = 7;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIM_INFINITY = -3;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIM_SAVED_MAX = -2;

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    static final int RLIM_SAVED_CUR = -1;

    /**
     * Mirrors the C struct rlimit filled by getrlimit; both fields are Java longs, so the native
     * layout holds two 64-bit values in this order.
     */
    public static class rlimit extends Structure
    {

        /**
         * Current limit
         */
        public long rlim_cur;

        /**
         * Maximum limit
         */
        public long rlim_max;

        /**
         * JNA lays out native memory in the order listed here, so the names must match the field
         * names exactly and follow the C declaration order.
         */
        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList(new String[] { "rlim_cur", "rlim_max" });
        }

    }

    /**
     * @see {@code usr/include/sys/mman.h}
     */
    public static class memcntl_mha extends Structure
    {

        /**
         * Written into the struct by the caller before memcntl reads it; SolarisPlatform sets it
         * to MHA_MAPSIZE_VA.
         */
        public int mha_cmd; // one of the MHA_MAPSIZE_* values

        public int mha_flags; // reserved; must be zero

        /**
         * Zero is what SolarisPlatform passes; any other value names a specific page size from
         * getpagesizes.
         */
        public long mha_pagesize;

        @Override
        protected List<String> getFieldOrder()
        {
            // The order must stay mha_cmd, mha_flags, mha_pagesize; JNA places the two ints first,
            // then aligns the long after them.
            return Arrays.asList(new String[] { "mha_cmd", "mha_flags", "mha_pagesize" });
        }

    }

    /**
     * The caller supplies addrcnt addresses and ntypes request types; outdata receives
     * addrcnt*ntypes values and validity receives one bit mask per address, so all arrays must be
     * sized accordingly.
     */
    int meminfo(long[] addr, int addrcnt, int[] types, int ntypes, long[] outdata, int[] validity);

    /**
     * @see {@code /usr/include/sys/mman.h}
     */
    long mmap(long addr, long length, int prot, int flags, int fd, long offset);

    /**
     * @see {@code /usr/include/sys/mman.h}
     */
    int munmap(long addr, long length);

    /**
     * @see {@code /usr/include/sys/mman.h}
     */
    int madvise(long addr, long len, int advice);

    /**
     * @see {@code /usr/include/sys/mman.h}
     */
    public int getpagesizes(long[] pagesize, int n);

    /**
     * @see {@code /usr/include/sys/mman.h}
     */
    int memcntl(long addr, long len, int cmd, memcntl_mha arg, int attr, int mask);

    /**
     * @see {@code /usr/include/sys/resource.h}
     */
    int getrlimit(int resource, rlimit rlim);

    /**
     * @see {@code /usr/include/sys/unistd.h}
     */
    int getpid();
}
