package com.selsaren.platform.solaris;

import com.sun.jna.Library;

/**
 * 
 * JNA wrapper that accesses the Solaris Lgrp library, adding support for all the numa related calls on Solaris.
 * 
 * 
 *
 */
interface LgrpLibrary extends Library
{

    /**
     * lgrp_init returns this value on failure, so any cookie compared against it must be the raw
     * value from lgrp_init.
     */
    static final int LGRP_COOKIE_NONE = 0;

    /* numa policy identities */
    static final int MADV_ACCESS_DEFAULT = 6;

    /**
     * Same values as the CLibrary constants of the same names; the two must stay equal.
     */
    static final int MADV_ACCESS_LWP = 7;

    /**
     * Same as CLibrary.MADV_ACCESS_MANY; keep both in step.
     */
    static final int MADV_ACCESS_MANY = 8;

    /**
     * @see {@code /usr/include/sys/procset.h}
     */
    static final int P_PID = 0; // process id

    /**
     * The process or lwp's lwpid is used by the kernel in the manipulation of file and record locks and in LWP or process
     * control.
     * 
     * @see {@code /usr/include/sys/procset.h}
     */
    static final int P_LWPID = 8; // light weight process (kthread) id

    /**
     * @see {@code /usr/include/sys/procset.h}
     */
    static final int P_MYID = -1; // ID of "myself" (for use in joins, etc.)

    /**
     * The name of the library: {@value}
     */
    String LIBRARY_NAME = "lgrp";

    /**
     * Allocate an lgrp cookie to be used to work with this set of lgroups. The scope of the argument {@code lgrp_view_t} is
     * relevant only to this call.
     * 
     * This function allocates an lgrp cookie to be used to work with this set of lgroups. In order to be consistent, each
     * routine that works with lgroups takes an lgrp cookie to specify the context in which the action will occur.
     * Furthermore, an lgrp cookie represents a snapshot of the lgroup hierarchy when the lgrp cookie is created. Thus, it
     * is possible to work with an older set of lgroups, even if the set changes. (This function can fail.)
     * 
     * @return On success, the call returns the snapshot ID, which can then be used in subsequent lgroup polls. On failure,
     *         {@link #LGRP_COOKIE_NONE} is returned and errno(3C) is set to indicate the error. The possible error returns
     *         are listed below:
     * 
     * {@code EINVAL} — The view is not valid.
     * 
     * {@code ENOMEM} — There was not enough memory to allocate the snapshot of the lgroup hierarchy.
     */
    long lgrp_init(lgrp_view view);

    /**
     * Get the lgroup affinity of a thread or process for the given lgroup.
     * 
     * @return The affinity, one of the following values:
     * 
     *         NONE: no affinity is set.
     * 
     *         WEAK: corresponds to {@link lgrp_affinity#WEAK}
     * 
     *         STRONG: corresponds to {@link lgrp_affinity#STRONG}
     * 
     * @param idtype P_LWPID or P_PID
     * @param id The thread or process ID
     * @param lgrp The lgroup ID
     * 
     * {@code EPERM} — The effective user of the calling process does not have appropriate privileges, and its real or
     * effective user ID does not match the real or effective user ID of one of the threads
     * 
     * {@code ESRCH} — The specified process or thread was not found.
     * 
     * {@code EINVAL} — The specified ID type is not valid or the specified lgroup or affinity or ID type is not valid.
     */
    lgrp_affinity lgrp_affinity_get(int idtype, int id, int lgrp);

    /**
     * Gets whether or not children processes that are created inherit the process's lgroup affinity.
     * 
     * @return Children will inherit parents' lgroup affinity (if not zero). Children will not inherit parents' lgroup
     *         affinity (if zero) or (-1) indicating failure with errno set to indicate the error.
     * 
     * @param idtype
     * @param id
     */
    int lgrp_affinity_inherit_get(int idtype, int id);

    /**
     * Sets a process or thread to have an affinity (weak or strong) to one or more lgroups.
     * 
     * @param idtype
     * @param id
     * @param lgrp the lgroup ID
     * @param affinity the lgroup affinity value
     * 
     * @return 0 on success.
     * 
     *         On failure, (-1) is returned and errno is set to indicate the error.
     * 
     *         {@code EPERM} — The effective user of the calling process does not have appropriate privileges, and its real or effective user ID does not match the real or effective user ID of one of the threads.
     * 
     *         {@code ESRCH} — The specified process or thread was not found.
     * 
     *         {@code EINVAL} — The specified lgroup, affinity, or ID type is not valid.
     */
    int lgrp_affinity_set(int idtype, int id, int lgrp, lgrp_affinity affinity);

    /**
     * Sets whether or not children processes that are created inherit the process' lgroup affinity.
     * 
     * @param idtype
     * @param id
     * @param inherit Zero to not inherit parent's affinity and any value to inherit
     * 
     * @return: 0 on success.
     * 
     * {@code EINVAL} — The ID type is not valid.
     */
    int lgrp_affinity_inherit_set(int idtype, int id, int inherit);

    /**
     * Gets children lgroups for a lgroup.
     * 
     * @params cookie See the lgroup cookie section below.
     * @param parent The lgroup ID.
     * @param children A pointer to the list of children lgroups
     * @param count Specifies the current size of the list.
     * @return The number of children lgroups lgroup that is returned by default is the current number of children. If the
     *         list is not large enough, the call will return the needed number of entries.
     * 
     *         On failure, (-1) is returned and errno is set to indicate the error.
     * 
     *         {@code ESRCH} — The specified lgroup ID was not found.
     * 
     *         {@code EINVAL} — The specified lgroup ID is not valid or the cookie is NULL, or one of the flags is not valid.
     */
    int lgrp_children(long cookie, int parent, int[] children, int count);

    /**
     * Calculate a cookie validity.
     * 
     * @return Zero if the cookie is still valid, or one if the cookie is not valid.
     * 
     * @param cookie An lgroup cookie.
     */
    int lgrp_cookie_stale(long cookie);

    /**
     * Get list of CPUs with direct or indirect affinity to a destination lgroup
     * 
     * @param cookie See the lgroup cookie section below.
     * @param lgrp The lgroup ID.
     * @param cpuids A pointer to the list of CPUs in the lgroup.
     * @param count Specifies the current size of the list.
     * @param content Flag to specify whether to include all CPUs within this lgroup, CPUs in this lgroup and down the
     *            hierarchy, or only these CPUs that have direct affinity to this lgroup.
     * @return The number of processors returned
     * 
     *         On failure, (-1) is returned and errno is set to indicate the error.
     * 
     *         {@code ESRCH} — The specified lgroup ID was not found.
     * 
     *         {@code EINVAL} — The specified lgroup ID is not valid or the cookie is NULL, or one of the flags is not valid.
     */
    int lgrp_cpus(long cookie, int lgrp, int[] cpuids, int count, lgrp_content content);

    /**
     * Get access latency
     * 
     * @return On success, the call returns the latency. Otherwise, it returns (-1) and errno is set to indicate the error.
     * 
     * @param cookie See the lgroup cookie section below.
     * @param lgrpA The from lgroup ID.
     * @param lgrpB The to lgroup ID.
     * @param between intermediate levels to cross to get to lgrpB
     */
    int lgrp_latency_cookie(long cookie, int lgrpA, int lgrpB, lgrp_lat_between between);

    /**
     * Gets lgroups containing resources closest to a device ( {@code i/o}).
     * 
     * @param pathname pathname of a device file
     * @param lgrps A pointer to the list of lgroups
     * @param max_count Specifies the current size of the list
     * @return The number of lgroups that is returned by default is the current number of these lgroups. If the list is not
     *         large enough, the call will return the needed number of entries.
     * 
     *         On failure, (-1) is returned and errno is set to indicate the error.
     */
    int lgrp_device_lgrps(String pathname, int[] lgrps, int max_count);

    /**
     * Frees an lgrp cookie acquired from {@link #lgrp_init}
     * 
     * {@code EINVAL} — The cookie is not valid
     * 
     * @param cookie An lgrp cookie
     * @return On success, 0 is returned. On failure, (-1) is returned and errno is set to indicate the error.
     */
    int lgrp_fini(long cookie);

    /**
     * Get the home lgroup of a process or thread. The lgroup home is where a thread or process
     * allocates its memory from by default.
     * 
     * @return On success, the call returns the lgroup ID. On failure, (-1) is returned and errno is set to indicate the
     *         error.
     * 
     * @param idtype
     * @param id
     * 
     *            {@code EPERM} — The effective user of the calling process does not have appropriate privileges, and its
     *            real or effective user ID does not match the real or effective user ID of one of the threads
     * 
     *            {@code ESRCH} — The specified process or thread was not found.
     * 
     *            {@code EINVAL} — The specified ID type is not valid.
     */
    int lgrp_home(int idtype, int id);

    /**
     * Returns memory access time from one lgroup to another.
     * 
     * @param from A lgroup from which access time is measured
     * @param to A lgroup to which access time is measured
     * @return The latency on success. On failure, (-1) is returned and errno is set to indicate the error:
     *             <ul>
     *             <li>the specified lgroup ID was not found, the from lgroup does not contain any CPUs or the to lgroup
     *             does not have any memory (3: {@code ESRCH})</li>
     *             <li>One of the specified lgroup ID is not valid (22: {@code EINVAL})</li>
     *             </ul>
     */
    int lgrp_latency(int from, int to);

    /**
     * Gets memory size of the lgroup available for an application.
     * 
     * @param cookie
     * @param lgrp The lgroup ID.
     * @param type Flag whether the size of installed memory, size of memory available to an application, memory free size
     *            including caches or size of free memory is queried.
     * @param tunable Flag ignored.
     * 
     * @return The memory size of the lgroup. If an lgroup has no memory, (0) is returned. On failure,
     *         (-1) is returned and errno is set to indicate the error.
     */
    long lgrp_mem_size(long cookie, int lgrp, int type, int tunable);

    /**
     * Gets number of lgroups in a snapshot.
     * 
     * @return The number of lgroups in the snapshot corresponding to the cookie.
     * 
     * @param cookie
     */
    int lgrp_nlgrps(long cookie);

    /**
     * Gets parent lgroups for a lgroup
     * 
     * @param cookie See the lgroup cookie section below.
     * @param lgrp The lgroup ID.
     * @param parents A pointer to the list of parent lgroups
     * @param count Specifies the current size of the list
     * 
     * @return The number of parents for the given lgroup is returned and the parent lgroup for the specified lgroup ID is
     *         stored in a buffer specified by the caller. If the list is not large enough, the call will return the needed
     *         number of entries. If an lgroup has no parent, (0) is returned.
     * 
     *         On failure, (-1) is returned and errno is set to indicate the error.
     */
    int lgrp_parents(long cookie, int lgrp, int[] parents, int count);

    /**
     * Gets list of lgroups which contain the given resources of an lgroup.
     * 
     * @param cookie See the lgroup cookie section below.
     * @param lgrp The lgroup ID.
     * @param lgrps A pointer to the list of lgroups
     * @param count Specifies the current size of the list
     * @param type The type of resource to which the request pertains
     * 
     * @return The number of lgroups. If the list is not large enough, the call will return the needed
     *         number of entries.
     * 
     *         On failure, (-1) is returned and errno is set to indicate the error.
     */
    int lgrp_resources(long cookie, int lgrp, int[] lgrps, int count, int type);

    /**
     * Gets the top of lgroup hierarchy.
     * 
     * @param cookie See the lgroup cookie section below
     * @return The root lgroup is returned on success. On failure, (-1) is returned and errno is set.
     */
    int lgrp_root(long cookie);

    /**
     * Gets lgroup interface version and set new interface version if version is valid.
     * 
     * @returns The interface version number.
     * 
     * @param version
     */
    int lgrp_version(int version);

    /**
     * Gets the view of the snapshot.
     * 
     * @param cookie See the lgroup cookie section below.
     */
    lgrp_view lgrp_view(long cookie);

}
