package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionNode;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * <p>
 * A node in the version history, packaged as a weak reference to the committed version, and a reference
 * to the previous node. One node is kept per version.
 * </p>
 * <p>
 * When its version is garbage-collected, the node is enqueued in the given reference queue.
 * </p>
 * <p>
 * Note that a version is not necessarily alive when its node is kept in the history: the node also holds
 * a strong reference to the version, which is dropped when the version is released.
 * </p>
 * 
 * @see IEpoch
 */
public class VersionNode<V extends IVersion> extends WeakReference<V> implements IVersionNode<V, VersionNode<V>> {

	/**
	 * Not final because a force-discard relinks a survivor past removed nodes.
	 */
	protected volatile VersionNode<V> previous; // Cannot be final
	/**
	 * A strong reference that keeps the version alive until it is released. After that only the
	 * weak reference remains.
	 */
	protected volatile V version;
	protected HistoryNode historyNode;
	
	
	public VersionNode(VersionNode<V> previous, V version, String parentBranch, ReferenceQueue<IVersion> queue) {
		super(version, queue);
		this.previous = previous;
		this.version = version;
		this.historyNode = new HistoryNode(version, parentBranch);
	}
	
	@Override
	public V get() {
		return super.get();
	}
	
	
	@Override
	public V getVersion() {
		return this.version;
	}
	
	
	@Override
	public VersionNode<V> getPrevious() {
		return this.previous;
	}
	
	
	public void setPrevious(VersionNode<V> previous) {
		this.previous = previous;
	}
	

	/**
	 * Drops the strong reference and stamps the release time. The node stays in the chain and may
	 * still be reachable weakly.
	 */
	public void releaseVersion() {
		this.version = null;
		this.historyNode.release();
	}
	
	
	@Override
	public void clear() {
		this.releaseVersion();
		super.clear();
	}
	
	@Override
	public IHistoryNode getHistoryNode() {
		return this.historyNode;
	}
	
	
	@Override
	public String toString() {
		// The flag is true while the version is still held, which prints " -> ". It prints " -x "
		// once the version is released.
		boolean released = version != null;
		String link = released ? " -> " : " -x ";
		return "Version at epoch " + this.historyNode.getEpoch() + link + this.get();
	}
	

	protected static class HistoryNode implements IHistoryNode
	{ 
		protected final IEpoch epoch;
		protected final String parentBranch;
		/**
		 * A value of -1 means the node has not been released yet.
		 */
		protected long releaseTimestamp = -1;
		
		
		public HistoryNode(IVersion version, String parentBranch) {
			this.epoch = version.getEpoch();
			this.parentBranch = parentBranch;
		}
		
		
		@Override
		public String getBranch() {
			return this.getEpoch().getBranch();
		}
		
		
		@Override
		public String getParentBranch() {
			return this.parentBranch;
		}
		
		
		@Override
		public boolean isReleased() {
			return this.releaseTimestamp != -1;
		}
		
		
		@Override
		public long getReleaseTimestamp() {
			return this.releaseTimestamp;
		}
		
		
		@Override
		public IEpoch getEpoch() {
			return this.epoch;
		}
		
		
		/**
		 * The first release time is kept, so repeated releases do not move the timestamp.
		 */
		protected void release() {
			if(!this.isReleased())
				this.releaseTimestamp = System.currentTimeMillis();
		}
		
	}

}
