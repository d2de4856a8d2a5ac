package com.selsaren.platform.solaris;

import com.selsaren.jna.impl.EnumTypeMapper;
import com.selsaren.jna.impl.SaferNative;
import com.selsaren.platform.IPlatform;
import com.sun.jna.Library;
import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Solaris JNA/native Implementation of the {@link IPlatform} interface.
 * 
 * 
 *
 */
public class SolarisPlatform implements IPlatform
{
    /**
     * Null whenever NUMA support could not be set up; every caller checks numaAvailable first.
     */
    protected final LgrpLibrary lgrpLib;
    /**
     * May be null even when lgrpLib loaded, if the C library failed to load; the mmap helpers
     * check for this.
     */
    protected final CLibrary stdcLib;

    protected static Logger LOGGER = Logger.getLogger(SolarisPlatform.class.getName());
    /**
     * Set once under the class lock in getInstance; stays null on platforms other than Solaris.
     */
    protected static SolarisPlatform INSTANCE;
    /**
     * Fills lgroupToNode slots for lgroups that are not leaves; setNumaNode also takes it to mean
     * "clear the affinity".
     */
    protected static final int NUMA_NODE_NONE = -1;

    /**
     * The only lgrp interface version accepted; any other reply from lgrp_version turns NUMA off.
     */
    protected static final int LGRP_VERSION = 1;

    protected final boolean numaAvailable;
    /**
     * Snapshot handle from lgrp_init, shared by every lgrp call; -1 when NUMA is unavailable. It
     * is never passed to lgrp_fini.
     */
    protected final long cookie;
    /**
     * Index is the NUMA node number, value is the leaf lgroup id; the order comes from the
     * depth-first descendant walk.
     */
    protected final int[] leaves;
    /**
     * Index is the lgroup id, value is the node index or NUMA_NODE_NONE; sized from lgrp_nlgrps,
     * so lgroup ids must fall below that count.
     */
    protected final int[] lgroupToNode;
    /**
     * Built lazily by getOrCreateNumaMatrix; not volatile, so it relies on the double-checked
     * locking there.
     */
    protected int[][] numaMatrix;

    protected final long[] pageSizes;
    /**
     * A single shared argument reused on every commit; its fields are only set in the constructor.
     */
    protected final CLibrary.memcntl_mha adviseHugePageArg;

    protected SolarisPlatform()
    {
        if (!Platform.isSolaris())
        {
            // The class should not be loaded on any other platform !
            assert (false);
            this.lgrpLib = null;
            this.stdcLib = null;
            this.cookie = -1;
            this.leaves = null;
            this.lgroupToNode = null;
            this.numaAvailable = false;
            this.pageSizes = null;
            this.adviseHugePageArg = null;
            LOGGER.warning("Tried to initialize a Solaris native library on a non-solaris system.");
            return;
        }

        // We add an encoder in the option to add Enum mapping to builtin types
        // and types (like enums) that JNA doesn't handle automatically.
        Map<String, Object> options = new HashMap<String, Object>();
        // Lets enum parameters such as lgrp_view and lgrp_affinity pass through JNA as their int
        // values; only the lgrp library gets this option.
        options.put(Library.OPTION_TYPE_MAPPER, new EnumTypeMapper());

        LgrpLibrary lgrpLib;
        try
        {
            lgrpLib = SaferNative.loadLibrary(LgrpLibrary.LIBRARY_NAME, LgrpLibrary.class, options);
            LOGGER.config("The native NUMA library was successfully loaded.");
        }
        catch (UnsatisfiedLinkError e)
        {
            lgrpLib = null;
            LOGGER.log(Level.CONFIG,
                "We were unable to load the native NUMA library. Things will behave as if NUMA was not available. Check that the numactl package is installed.",
                e);
        }

        CLibrary stdcLib;
        try
        {
            stdcLib = SaferNative.loadLibrary(CLibrary.LIBRARY_NAME, CLibrary.class);
            LOGGER.config("The C library was successfully loaded.");
        }
        catch (UnsatisfiedLinkError e)
        {
            stdcLib = null;
            LOGGER.log(Level.CONFIG, "We were unable to load the C library.", e);
        }

        // lgrp_version is called only when lgrpLib loaded; short-circuit evaluation avoids the
        // null dereference.
        if (lgrpLib == null || lgrpLib.lgrp_version(LGRP_VERSION) != LGRP_VERSION)
        {
            LOGGER.config("The current lgrp version is not supported. NUMA won't be available in your system.");
            this.lgrpLib = null;
            this.stdcLib = stdcLib;
            this.cookie = -1;
            this.leaves = null;
            this.lgroupToNode = null;
            this.numaAvailable = false;
            this.pageSizes = null;
            this.adviseHugePageArg = null;
            return;
        }

        this.lgrpLib = lgrpLib;
        this.stdcLib = stdcLib;

        // The cookie must exist before getLeaves and lgrp_nlgrps, since both read this.cookie.
        this.cookie = lgrpLib.lgrp_init(lgrp_view.OS);
        if (cookie == LgrpLibrary.LGRP_COOKIE_NONE)
        {
            // errno must be read right after the failing native call, before any other native call
            // can overwrite it.
            int errno = SaferNative.getLastError();
            switch (errno)
            {
            case 12: // ENOMEM
                throw new OutOfMemoryError(
                    "Unable to initialize the lgrp library: There was not enough memory to allocate the snapshot of the lgroup hierarchy..");
            case 22: // EINVAL
                throw new IllegalArgumentException("Unable to initialize the lgrp library: The view is not valid.");
            default:
                throw new IllegalStateException(
                    "Unable to initialize the lgrp library: An unknown error occurred " + errno);
            }
        }

        // Leaves must be computed before lgroupToNode, which is filled from them.
        this.leaves = this.getLeaves();

        int[] lgroupToNode = new int[lgrpLib.lgrp_nlgrps(this.cookie)];
        Arrays.fill(lgroupToNode, NUMA_NODE_NONE);
        for (int i = 0; i < this.leaves.length; i++)
        {
            // Example: with leaves {1, 2}, slot 1 holds 0, slot 2 holds 1, and slot 0 (the root)
            // stays -1.
            lgroupToNode[this.leaves[i]] = i;
        }

        this.lgroupToNode = lgroupToNode;
        this.numaAvailable = true;

        // Runs only on the NUMA path and dereferences stdcLib, so it fails if the C library did
        // not load.
        this.pageSizes = this.doGetSupportedPageSizes();
        this.adviseHugePageArg = new CLibrary.memcntl_mha();
        // Page size 0 lets the system pick the preferred page size for the VA range, per memcntl
        // MHA_MAPSIZE_VA.
        this.adviseHugePageArg.mha_flags = 0;
        this.adviseHugePageArg.mha_pagesize = 0;
        this.adviseHugePageArg.mha_cmd = CLibrary.MHA_MAPSIZE_VA;

        LOGGER.info("leaves: " + Arrays.toString(leaves));
        LOGGER.info("lgroupToNode: " + Arrays.toString(lgroupToNode));
    }

    /**
     * Gets or creates an {@link SolarisPlatform} instance.
     * 
     * @return A {@link SolarisPlatform} instance, or null if the current platform is not Solaris.
     */
    public static final SolarisPlatform getInstance()
    {
        // The first check avoids locking on every call; INSTANCE is not volatile.
        if (INSTANCE == null)
        {
            synchronized (SolarisPlatform.class)
            {
                // Also re-checks the platform, so the result stays null off Solaris instead of
                // building a disabled instance.
                if (INSTANCE == null && Platform.isSolaris())
                {
                    INSTANCE = new SolarisPlatform();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public int getProcessorCount()
    {
        if (!this.numaAvailable)
        {
            return Runtime.getRuntime().availableProcessors();
        }

        // Passing null only counts CPUs.
        return getLgrpCpus(getLgrpRoot(), lgrp_content.ALL, null);
    }

    @Override
    public int getCurrentProcessorId()
    {
        if (!this.numaAvailable)
        {
            return 0;
        }

        int[] cpus = new int[1];
        // Fills only the first CPU of the current node, not the CPU the thread is actually running
        // on.
        getLgrpCpus(nodeToLGroup(getCurrentNumaNode()), lgrp_content.DIRECT, cpus);
        return cpus[0];
    }

    @Override
    public long getCurrentProcessId()
    {
        return ProcessHandle.current().pid();
    }

    @Override
    public int getNumaNode(int processorId)
    {
        if (!this.numaAvailable)
        {
            return 0;
        }

        for (int lgroup : this.leaves)
        {
            // binarySearch assumes lgrp_cpus returns ids in ascending order; the array is not
            // sorted here.
            if (Arrays.binarySearch(getLgrpCpus(lgroup, lgrp_content.DIRECT), processorId) >= 0)
            {
                return getLGroupToNode(lgroup);
            }
        }
        // Reached when no leaf lists the id directly.
        throw new IllegalArgumentException(processorId + " is not a processor id.");
    }

    @Override
    public int getCurrentNumaNode()
    {
        if (!this.numaAvailable)
        {
            return 0;
        }

        // P_LWPID with P_MYID asks for the calling thread's home lgroup, not the whole process's.
        int lgrp = this.lgrpLib.lgrp_home(LgrpLibrary.P_LWPID, LgrpLibrary.P_MYID);
        if (lgrp == -1)
        {
            int errno = SaferNative.getLastError();
            switch (errno)
            {
            case 1: // EPERM
                throw new IllegalStateException(
                    " The effective user of the calling process does not have appropriate privileges, and its real or effective user ID does "
                        + "not match the real or effective user ID of one of the threads. ");
            case 3: // ESRCH
                throw new IllegalStateException("The specified process or thread was not found. (was "
                    + LgrpLibrary.P_MYID + ").");
            case 22: // EINVAL
                throw new IllegalArgumentException(
                    "The specified ID type is not valid (was " + LgrpLibrary.P_LWPID + ").");
            default:
                throw new IllegalStateException(
                    "Unable to retrieve the current lgroup: An unknown error occurred " + errno);
            }
        }

        return getLGroupToNode(lgrp);

    }

    @Override
    public void setNumaNode(int node)
    {
        if (!numaAvailable)
        {
            return;
        }

        final lgrp_affinity affinity;
        final int lgroup;

        // Drops the affinity on the current home lgroup only.
        if (node == NUMA_NODE_NONE)
        {
            affinity = lgrp_affinity.NONE;
            lgroup = this.nodeToLGroup(getCurrentNumaNode());
        }
        else
        {
            // Remove all the other affinities before setting the strong one.
            affinity = lgrp_affinity.STRONG;
            lgroup = this.nodeToLGroup(node);
            // Clears every lgroup id below lgrp_nlgrps, including non-leaf ones, so only the new
            // STRONG affinity remains.
            for (int i = 0; i < this.lgroupToNode.length; i++)
            {
                setLgrpAffinity(i, lgrp_affinity.NONE);
            }
        }

        setLgrpAffinity(lgroup, affinity);
    }

    @Override
    public int getNUMANodeCount()
    {
        if (!this.numaAvailable)
        {
            return 0;
        }
        return this.leaves.length;
    }

    @Override
    public boolean isNumaAvailable()
    {
        return this.numaAvailable;
    }

    @Override
    public int numaDistance(int node1, int node2)
    {
        if (!this.numaAvailable)
        {
            // Default ACPI value;
            return 10;
        }

        // Node indices are not range-checked; values outside [0, node count) throw
        // ArrayIndexOutOfBoundsException.
        return this.getOrCreateNumaMatrix()[node1][node2];
    }

    @Override
    public int getPointerNode(long pointer)
    {
        if (!this.numaAvailable)
        {
            return 0;
        }

        long[] outdata = { -1 };
        int[] validity = { -1 };
        // Asks for one address and one info type, so only outdata[0] and validity[0] are
        // meaningful.
        int status = this.stdcLib.meminfo(new long[] { pointer }, 1,
            new int[] { CLibrary.MEMINFO_VLGRP }, 1, outdata, validity);
        // 0x3 means bit 0 (the address is valid) and bit 1 (the first requested type is valid) are
        // both set; anything else means no lgroup is known for the page.
        if (status != 0 || validity[0] != 0x3)
        {
            LOGGER.warning("Validity flag is " + validity[0] + ", Pointer is on lgroup " + outdata[0] + ", Status is "
                + status);
            Errno.throwLastError("meminfo", Arrays.toString(new long[] { pointer }), 1,
                Arrays.toString(new int[] { CLibrary.MEMINFO_VLGRP }), 1, Arrays.toString(new long[] { -1 }),
                Arrays.toString(new int[] { -1 }));
        }

        // Narrows the 64-bit meminfo result to an int lgroup id; a non-leaf lgroup makes
        // getLGroupToNode throw.
        return this.getLGroupToNode((int) outdata[0]);
    }

    /**
     * Sets the affinity of the current thread.
     * 
     * @param lgroup
     * @param affinity
     */
    protected void setLgrpAffinity(int lgroup, lgrp_affinity affinity)
    {
        // Acts on the calling thread only, not on the whole process.
        int status = this.lgrpLib.lgrp_affinity_set(LgrpLibrary.P_LWPID, LgrpLibrary.P_MYID, lgroup, affinity);
        if (status == -1)
        {

            int errno = SaferNative.getLastError();
            switch (errno)
            {
            case 1: // EPERM
                throw new IllegalStateException(
                    " The effective user of the calling process does not have appropriate privileges, and its real or effective user ID does "
                        + "not match the real or effective user ID of one of the threads. ");
            case 3: // ESRCH
                throw new IllegalStateException("The specified process or thread was not found. (was "
                    + LgrpLibrary.P_MYID + ").");
            case 22: // EINVAL
                throw new IllegalArgumentException("The specified lgroup (was " + lgroup + "), affinity (was "
                    + affinity + ") or ID type is not valid (was " + LgrpLibrary.P_LWPID + ").");
            default:
                throw new IllegalStateException(
                    "Unable to retrieve the current lgroup: An unknown error occurred " + errno);
            }
        }
    }

    /**
     * Generates and caches the Numa matrix.
     * 
     * @return The NUMA matrix for all NUMA nodes. Each value of the matrix is the relative NUMA distance from its
     *         origin node to the other node (10=min distance)
     */
    protected int[][] getOrCreateNumaMatrix()
    {
        if (this.numaMatrix == null)
        {
            // Locks the instance, so it contends with any other lock on this object.
            synchronized (this)
            {
                if (this.numaMatrix == null)
                {
                    int nbrNodes = this.getNUMANodeCount();
                    int[][] numaMatrix = new int[nbrNodes][];
                    // Kept as a double so the scaling divides in floating point.
                    double minLatency = Double.MAX_VALUE;
                    for (int n1 = 0; n1 < nbrNodes; n1++)
                    {
                        numaMatrix[n1] = new int[nbrNodes];
                        for (int n2 = 0; n2 < nbrNodes; n2++)
                        {
                            int lg1 = nodeToLGroup(n1);
                            int lg2 = nodeToLGroup(n2);
                            int latency = lgrpLib.lgrp_latency(lg1, lg2);
                            if (latency == -1)
                            {
                                int errno = SaferNative.getLastError();
                                switch (errno)
                                {
                                case 22: // EINVAL
                                    throw new IllegalArgumentException(
                                        "One of the specified lgroup ID is not valid (were " + lg1 + " and " + lg2
                                            + ").");
                                case 3: // ESRCH
                                    throw new IllegalStateException("The specified lgroup ID was not found,"
                                        + " the from lgroup (was " + lg1
                                        + ") does not contain any CPUs, or the to lgroup does not have any memory. (was "
                                        + lg2 + ").");
                                default:
                                    throw new IllegalStateException(
                                        "Unable to retrieve the cpus: An unknown error occurred " + errno);
                                }
                            }

                            numaMatrix[n1][n2] = latency;
                            if (latency < minLatency)
                            {
                                minLatency = latency;
                            }
                        }
                    }

                    // (x+offset)/(min+offset) to avoid division by zero. It has a smoothing effect on the data.
                    int offset;
                    // Depending of the NUMA implementation, we may have zero as minimum value.
                    if (minLatency == 0)
                    {
                        offset = 1;
                    }
                    else
                    {
                        offset = 0;
                    }

                    // Scale all the node values based on the min latency.
                    // The standard says that the value 10 means that the nodes are indeed local.
                    for (int n1 = 0; n1 < nbrNodes; n1++)
                    {
                        for (int n2 = 0; n2 < nbrNodes; n2++)
                        {
                            // Example: with latencies 0 and 9, offset is 1, so 0 maps to 10 and 9
                            // maps to round(10*10/1)=100. With minimum 50 and a value 75 (offset
                            // 0), the result is 15.
                            numaMatrix[n1][n2] = (int) Math.round(10.0 * (numaMatrix[n1][n2] + offset) / (minLatency + offset));
                        }
                    }

                    // Published only after it is fully scaled, so readers never see raw latencies.
                    this.numaMatrix = numaMatrix;
                }
            }
        }
        return this.numaMatrix;
    }

    /**
     * NUMA nodes are not the same as {@code lgroup}'s.
     * 
     * These helper method provides conversion routines.
     */
    protected int nodeToLGroup(int node)
    {
        // Node indices are not checked; an out-of-range node throws
        // ArrayIndexOutOfBoundsException.
        return this.leaves[node];
    }

    protected int getLGroupToNode(int lgroup)
    {
        // An lgroup id at or above lgrp_nlgrps throws ArrayIndexOutOfBoundsException before this
        // check runs.
        if (this.lgroupToNode[lgroup] == NUMA_NODE_NONE)
        {
            throw new IllegalArgumentException("The group " + lgroup + " is not a leaf.");
        }
        return this.lgroupToNode[lgroup];
    }

    /**
     * Gets lgrp cpus ids.
     * 
     * @param lgrp
     * @param content
     * @return An array containing the id of each cpu for given {@code lgrp} and {@code content}.
     */
    protected int[] getLgrpCpus(int lgrp, lgrp_content content)
    {
        // Two calls: the first sizes the array, the second fills it. If the CPU set changes
        // between them, the copy can be cut short.
        int nbrCpus = this.getLgrpCpus(lgrp, content, null);
        int[] cpus = new int[nbrCpus];
        this.getLgrpCpus(lgrp, content, cpus);
        return cpus;
    }

    /**
     * Gets lgrp cpus ids.
     * 
     * @param lgrp
     * @param content
     * @param cpus The array to fill with the cpu ids, or null to only count them.
     * @return The number of cpus for given {@code lgrp} and {@code content}.
     */
    protected int getLgrpCpus(int lgrp, lgrp_content content, int[] cpus)
    {
        // A null array passes count 0, so lgrp_cpus only reports how many CPUs there are.
        int lgth = cpus != null ? cpus.length : 0;

        // From documentation:
        // If both lgrp_cpus and cpuids are the same (-1) upon return of this function,
        // the cpuids in the list were not initialized with (-1) before this function was called.
        // To get around this,all cpuids in this list should be initialized with (-1) before
        // calling this function
        for (int i = 0; i < lgth; i++)
        {
            cpus[i] = -1;
        }

        int nbrCpus = lgrpLib.lgrp_cpus(this.cookie, lgrp, cpus, lgth, content);
        if (nbrCpus == -1)
        {
            int errno = SaferNative.getLastError();
            switch (errno)
            {
            case 22: // EINVAL
                throw new IllegalArgumentException(
                    "The specified lgroup ID is not valid (was " + lgrp + ") or the cookie is NULL (was " + this.cookie
                        + "), or one of the flag is not valid (was " + content + ").");
            case 3: // ESRCH
                throw new IllegalStateException("The specified lgroup ID was not found (was " + lgrp + ").");
            default:
                throw new IllegalStateException("Unable to retrieve the cpus: An unknown error occurred " + errno);
            }
        }

        return nbrCpus;
    }

    /**
     * 
     * @return The root lgroup id.
     */
    protected int getLgrpRoot()
    {
        // Any failure is reported as a bad cookie, and errno is not consulted.
        int res = lgrpLib.lgrp_root(cookie);
        if (res == -1)
        {
            throw new IllegalArgumentException("The cookie is NULL (was " + cookie + ")");
        }
        return res;
    }

    /**
     * Gets all lgrp children ids, recursively.
     * 
     * @param lgrp
     * @param max the max number of descendant expected.
     * @return An array containing a id to each children lgroup in the hierarchy for given {@code lgrp}. Note that even
     *         intermediate lgrops are returned. For example, if lgrp = 0 is the root, and lgrp = 1 and lgrp = 2 are the
     *         leaves, the function will return [1, 2].
     */
    protected int[] getAllLgrpDescendants(int lgrp, int max)
    {
        // The same max is reused at every level, so each lgroup is assumed to have at most max
        // children.
        int[] directChildren = this.getLgrpChildren(lgrp, max);
        List<int[]> descendants = new ArrayList<>();
        descendants.add(directChildren);
        int nbrDescendants = directChildren.length;
        for (int child : directChildren)
        {
            if (!this.isLeaf(child))
            {
                // Recursion depth follows the height of the lgroup hierarchy; each non-leaf child
                // costs one extra isLeaf native call.
                int[] c = this.getAllLgrpDescendants(child, max);
                nbrDescendants += c.length;

                descendants.add(c);
            }
        }

        int[] allChildren = new int[nbrDescendants];
        int i = 0;
        for (int[] d : descendants)
        {
            // The result lists the direct children first, then each intermediate subtree in order.
            // Intermediate lgroups stay in the result, and their children follow later.
            System.arraycopy(d, 0, allChildren, i, d.length);
            i += d.length;
        }

        return allChildren;
    }

    /**
     * 
     * @param lgrp
     * @return An array containing the id of each child lgroup for given {@code lgrp}
     */
    protected int[] getLgrpChildren(int lgrp, int max)
    {
        // Slots are preset to -1 so entries the call leaves untouched can be told apart from real
        // ids.
        int[] groups = new int[max];
        for (int i = 0; i < max; i++)
        {
            groups[i] = -1;
        }

        // The return value is only checked for -1. When it is larger than max, the extra children
        // are silently dropped.
        int status = this.lgrpLib.lgrp_children(cookie, lgrp, groups, max);
        if (status == -1)
        {
            int errno = SaferNative.getLastError();
            switch (errno)
            {
            case 22: // EINVAL
                throw new IllegalArgumentException("The specified lgroup ID is not valid (was " + lgrp
                    + ") or the cookie is NULL (was " + this.cookie + ")");
            case 3: // ESRCH
                throw new IllegalStateException("The specified lgroup ID was not found (was " + lgrp + ").");
            default:
                throw new IllegalStateException("Unable to retrieve the children: An unknown error occurred " + errno);
            }
        }
        else
        {
            int nbrChildren = 0;
            for (int l : groups)
            {
                if (l != -1)
                {
                    nbrChildren++;
                }
            }

            // Sadly, we have no choice but to duplicate the array to get
            // rid of the bogus values.
            int[] actualLgrps = new int[nbrChildren];
            // Only the first nbrChildren slots are scanned, so this relies on lgrp_children
            // filling slots from the front with no gaps.
            for (int i = 0, j = 0; i < nbrChildren; i++)
            {
                if (groups[i] != -1)
                {
                    actualLgrps[j] = groups[i];
                    j++;
                }
            }

            return actualLgrps;
        }

    }

    /**
     * Get all the leaves for the current machine. Multiple cores/threads can be associated to a single numa-node
     * (c.f. {@code lgrp} documentation)
     * 
     * @return An array of leaf lgroup ids .
     */
    protected int[] getLeaves()
    {
        // Excludes the root, so it bounds the number of descendants. Example: 3 lgroups give 2,
        // which is enough for root→{1,2}.
        int nbr = this.lgrpLib.lgrp_nlgrps(cookie) - 1;
        int rootGroup = this.getLgrpRoot();
        // Handle the corner case when there is a single lgroup available. (i.e. the root).
        if (this.isLeaf(rootGroup))
        {
            // A single-node machine: node 0 maps to the root lgroup.
            return new int[] { rootGroup };
        }

        // If we have multiple groups, get all the children recursively and filter-out the ones that
        // are not leaves. The other element(s) that will remain in the array are the intermediate lgroups.
        // Filter these out to only keep the leaves.
        int[] allGroups = this.getAllLgrpDescendants(rootGroup, nbr);
        int leavesCnt = 0;
        // Assumes getAllLgrpDescendants returned exactly nbr entries. A shorter array throws
        // ArrayIndexOutOfBoundsException, and extra entries are ignored.
        for (int i = 0; i < nbr; i++)
        {
            if (allGroups[i] == -1)
            {
                continue;
            }
            if (!this.isLeaf(allGroups[i]))
            {
                // Marking with -1 reuses the array, so the second pass can skip non-leaves without
                // another native call.
                allGroups[i] = -1;
            }
            else
            {
                leavesCnt++;
            }
        }

        // Fill a smaller array that only contains the leaves.
        int[] leaves = new int[leavesCnt];
        for (int i = 0, l = 0; i < nbr; i++)
        {
            if (allGroups[i] == -1)
            {
                continue;
            }
            leaves[l++] = allGroups[i];
        }

        return leaves;
    }

    /**
     * 
     * @param lgroup
     * @return True if the given lgroup id doesn't have any children. False otherwise.
     */
    protected boolean isLeaf(int lgroup)
    {
        // A buffer of 1 is enough, since any child makes the array non-empty.
        return this.getLgrpChildren(lgroup, 1).length == 0;
    }

    @Override
    public long mmapAnon(long size)
    {
        return this.doMmap(0, size);
    }

    protected long doMmap(long addr, long size, int... additionalFlags)
    {
        if (this.stdcLib == null)
        {
            throw new RuntimeException("C Library could not be loaded on your system. Calls to mmap are not available.");
        }

        // Always private anonymous memory with no file (fd -1, offset 0); callers can only add
        // flags, not remove these.
        int flags = CLibrary.MAP_ANON | CLibrary.MAP_PRIVATE;
        if (additionalFlags != null)
        {
            for (int i = 0; i < additionalFlags.length; i++)
            {
                flags |= additionalFlags[i];
            }
        }

        // The mapping is always read and write; execute is never requested.
        long ptr = this.stdcLib.mmap(addr, size, CLibrary.PROT_READ | CLibrary.PROT_WRITE, flags, -1, 0L);
        // MAP_FAILED is -1; a long compared with that int constant still matches the all-ones
        // pointer.
        if (ptr == CLibrary.MAP_FAILED)
        {
            int errno = SaferNative.getLastError();
            switch (errno)
            {
            case 12: // ENOMEM
                throw new OutOfMemoryError(
                    "No memory is available, or the process's RLIMIT_VMEM was exceeded. (" + size + ")");
            default:
                Errno.throwLastError("mmap", addr, size, CLibrary.PROT_READ | CLibrary.PROT_WRITE, flags, -1, 0);
                break;
            }

        }
        // When Errno.throwLastError returns without throwing, MAP_FAILED is returned to the
        // caller.
        return ptr;
    }

    @Override
    public void munmap(long ptr, long size)
    {
        if (this.stdcLib == null)
        {
            throw new RuntimeException(
                "C Library could not be loaded on your system. Calls to munmap are not available.");
        }

        int result = this.stdcLib.munmap(ptr, size);
        if (result != 0)
        {
            Errno.throwLastError("munmap", ptr, size);
        }
    }

    @Override
    public long virtualAlloc(long size, boolean useHugePage)
    {
        // Only reserves address space; useHugePage is ignored here and matters only in commit.
        return doMmap(0, size, CLibrary.MAP_NORESERVE | CLibrary.MAP_ALIGN);
    }

    @Override
    public void commit(long ptr, long size, boolean useHugePage)
    {
        if (useHugePage)
        {
            // MAP_FIXED replaces the reserved range in place at ptr, so ptr must come from
            // virtualAlloc. Without huge pages nothing is remapped, and the first touch backs the
            // pages.
            doMmap(ptr, size, CLibrary.MAP_FIXED);
            // Uses the shared argument with page size 0, so the system chooses the page size for
            // this range.
            if (this.stdcLib.memcntl(ptr, size, CLibrary.MC_HAT_ADVISE, this.adviseHugePageArg, 0, 0) == -1)
            {
                Errno.throwLastError("memcntl");
            }
        }
    }

    @Override
    public void decommit(long ptr, long size)
    {
        // The return value is ignored, so a failure goes unreported.
        this.stdcLib.madvise(ptr, size, CLibrary.MADV_FREE);
    }

    @Override
    public long getAvailableVirtualMemory()
    {
        // A fixed 128 TiB (2^47 bytes); no query is made to the system.
        return 1L << 47;
    }

    @Override
    public long[] getSupportedPageSizes()
    {
        return this.pageSizes;
    }

    protected long[] doGetSupportedPageSizes()
    {
        // A null buffer with n=0 returns how many page sizes are supported; a -1 result here would
        // make the array allocation fail.
        int nelem = this.stdcLib.getpagesizes(null, 0);
        long[] pageSizes = new long[nelem];
        if (this.stdcLib.getpagesizes(pageSizes, nelem) == -1)
        {
            Errno.throwLastError("getSupportedPageSizes");
        }
        // Sorted ascending so callers can take the first entry as the base page and the last as
        // the largest.
        Arrays.sort(pageSizes);

        return pageSizes;
    }

}
