/*
 * Stand-in for the host analytics server's per-session data manager, to which the database APIs of the plug-ins are
 * associated. The plug-in only hands it on, so it is a plain type here.
 */
package io.vallarel;

/**
 * The data manager of the host server (stand-in).
 */
public class DataManager {
}
