package com.selsaren.concurrent.impl;

import java.util.concurrent.ForkJoinTask;

/**
 * Computes a result over the int range [0, size) in chunks of at most threshold, the results of the chunks
 * being merged two by two. Both fields stay -1 unless set by the constructor or the getters are overridden.
 *
 * @param <T> The type of the result, that should be mergeable.
 */
public abstract class BoundedTask<T> {

	protected int size = -1;
	protected int threshold = -1;

	protected BoundedTask() {

	}

	protected BoundedTask(int size, int threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	/**
	 * Computes the result of a chunk.
	 */
	protected abstract T execute(int from, int to) throws Exception;

	/**
	 * Merges the results of two chunks.
	 */
	protected abstract T merge(T result1, T result2);

	public int getSize() {
		return size;
	}

	public int getThreshold() {
		return threshold;
	}

	/**
	 * Splits the range in two halves until it is below the threshold: the upper half is forked while the lower
	 * half runs on this thread, then both results are merged.
	 */
	public final T computeRange(IBoundedTaskExecutor<T> exec, int from, int to) throws Exception {
		int thr = getThreshold();
		// Ranges of at most threshold elements are computed directly, without forking.
		if(to-from > thr) {
			// The unsigned shift keeps the midpoint right when from + to overflows an int.
			int mid = (from + to) >>> 1;

			ForkJoinTask<T> forked = exec.createTask(this, mid, to);
			forked.fork();
			final T result;
			try {
				result = computeRange(exec, from, mid);
			} catch(Exception e) {
				// Wait for the other half before failing
				forked.quietlyJoin();
				throw e;
			}
			// The lower half is given to merge first, so results are merged in range order. join()
			// rethrows a failure of the forked half.
			return merge(result, forked.join());
		} else {
			return execute(from, to);
		}
	}

	/**
	 * Creates the tasks computing the parts of a {@link BoundedTask}.
	 *
	 * @param <T> The type of the result
	 */
	public interface IBoundedTaskExecutor<T> {

		ForkJoinTask<T> createTask(BoundedTask<T> task, int from, int to);
	}

}
