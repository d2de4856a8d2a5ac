/*
 * Reuses the Solaris Errno definitions for Linux without adding members.
 */
package com.selsaren.platform.linux;

public class Errno extends com.selsaren.platform.solaris.Errno {

}
