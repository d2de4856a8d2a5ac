package com.selsaren.pool.impl;

import com.selsaren.platform.IPlatform;
import com.selsaren.platform.IThreadOnNumaNode;

import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a thread that should be queued on a certain NUMA node so that memory allocation and physical location
 * of the pages are compliant
 *
 */
public class QFSThread extends NamedThread implements IThreadOnNumaNode {

	//region Fields
	/** Static logger */
	private static final Logger LOGGER = Logger.getLogger(QFSThread.class.getName());

	/** Node id */
	protected int nodeId;

	/** Pool id */
	final int poolId;

	//endregion

	/**
	 * Constructs a thread with a pool and a name.
	 *
	 * @param pool Pool.
	 * @param poolId Pool Id
	 * @param name Name.
	 * @param nodeId the NUMA node to bind the thread on, or a negative value to leave it free
	 */
	public QFSThread(final ForkJoinPool pool, final int poolId, final String name, final int nodeId) {
		super(pool, name);
		this.poolId = poolId;
		this.nodeId = nodeId;
	}

	/** @return The pool id */
	public int getPoolId() {
		return this.poolId;
	}

	/** @return The node id */
	@Override
	public int getNodeId() {
		return this.nodeId;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A negative node id leaves the thread free, and a binding failure is only logged, so the
		// thread still starts unplaced.
		if (nodeId >= 0) {
			try {
				// Binding happens in onStart, on the worker thread itself, because the platform
				// call applies to the calling thread.
				IPlatform.CURRENT_PLATFORM.setNumaNode(nodeId);
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.fine("Setting numa node " + nodeId + " for thread " + this.getId());
				}
				try {
					// A short sleep gives the scheduler a chance to move the thread to its node
					// before it runs tasks. The interrupt is logged and not restored.
					Thread.sleep(1L); // effectuate the thread placement
				} catch (final InterruptedException e) {
					LOGGER.info("Unable to wait for thread to be placed properly.");
				}
			} catch (final Exception e) {
				LOGGER.log(Level.WARNING, "Unable to bind this thread on node " + nodeId, e);
			}
		}
	}

}
