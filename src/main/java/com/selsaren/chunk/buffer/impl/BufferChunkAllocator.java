package com.selsaren.chunk.buffer.impl;

import java.nio.Buffer;

/**
 * Support of the chunks whose values are held in {@link Buffer buffers}.
 */
public class BufferChunkAllocator {

	/**
	 * Releases the buffer of a destroyed chunk: once run, it no longer holds the buffer, whose
	 * memory the garbage collector then frees, on the heap or off it.
	 */
	public static class BufferDeallocator implements Runnable {

		/** The buffer to release, null once released. */
		protected volatile Buffer buffer;

		/**
		 * Constructor.
		 *
		 * @param buffer the buffer to release
		 */
		public BufferDeallocator(final Buffer buffer) {
			this.buffer = buffer;
		}

		@Override
		public void run() {
			// Dropping the only reference held here lets the buffer be collected; running it again
			// changes nothing.
			this.buffer = null;
		}

	}

}
