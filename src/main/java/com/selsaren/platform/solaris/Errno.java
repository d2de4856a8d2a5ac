package com.selsaren.platform.solaris;

import com.selsaren.jna.impl.SaferNative;

import java.util.StringJoiner;

/**
 * Reports the errno left by a failed native call. Values 1 to 34 mean the same on Solaris and
 * Linux; other values are reported by number.
 */
public class Errno
{
    /**
     * Name and description of each errno value, from 1.
     */
    protected static final String[][] ERRORS = {
        { "EPERM", "Operation not permitted" },
        { "ENOENT", "No such file or directory" },
        { "ESRCH", "No such process" },
        { "EINTR", "Interrupted system call" },
        { "EIO", "I/O error" },
        { "ENXIO", "No such device or address" },
        { "E2BIG", "Argument list too long" },
        { "ENOEXEC", "Exec format error" },
        { "EBADF", "Bad file number" },
        { "ECHILD", "No child processes" },
        { "EAGAIN", "Resource temporarily unavailable" },
        { "ENOMEM", "Not enough space" },
        { "EACCES", "Permission denied" },
        { "EFAULT", "Bad address" },
        { "ENOTBLK", "Block device required" },
        { "EBUSY", "Device or resource busy" },
        { "EEXIST", "File exists" },
        { "EXDEV", "Cross-device link" },
        { "ENODEV", "No such device" },
        { "ENOTDIR", "Not a directory" },
        { "EISDIR", "Is a directory" },
        { "EINVAL", "Invalid argument" },
        { "ENFILE", "File table overflow" },
        { "EMFILE", "Too many open files" },
        { "ENOTTY", "Inappropriate ioctl for device" },
        { "ETXTBSY", "Text file busy" },
        { "EFBIG", "File too large" },
        { "ENOSPC", "No space left on device" },
        { "ESPIPE", "Illegal seek" },
        { "EROFS", "Read-only file system" },
        { "EMLINK", "Too many links" },
        { "EPIPE", "Broken pipe" },
        { "EDOM", "Argument out of domain" },
        { "ERANGE", "Result too large" } };

    /**
     * Protected, as this class only has static methods.
     */
    protected Errno()
    {
    }

    /**
     * Throws an exception describing the errno left by the last native call of this thread. Must be
     * called right after the failed call; returns without throwing if errno is 0.
     *
     * @param function the name of the failed function
     * @param args the arguments it was called with
     */
    public static void throwLastError(String function, Object... args)
    {
        // errno is read before anything else runs, since later native calls on this thread may
        // overwrite it.
        final int errno = SaferNative.getLastError();
        if (errno == 0)
        {
            return;
        }
        // With errno 2, throwLastError("open", "/x", 2) throws "open(/x, 2) failed: ENOENT (2): No
        // such file or directory"; null arguments print as "null".
        final StringJoiner call = new StringJoiner(", ", function + "(", ")");
        for (Object arg : args)
        {
            call.add(String.valueOf(arg));
        }
        throw new IllegalStateException(call + " failed: " + describe(errno));
    }

    /**
     * @param errno an errno value
     * @return its name, number and description
     */
    protected static String describe(int errno)
    {
        // ERRORS is indexed from errno 1, so 34 reads ERRORS[33] (ERANGE); 0, negative values and
        // values above 34 fall back to "errno N".
        if (errno >= 1 && errno <= ERRORS.length)
        {
            return ERRORS[errno - 1][0] + " (" + errno + "): " + ERRORS[errno - 1][1];
        }
        return "errno " + errno;
    }
}
