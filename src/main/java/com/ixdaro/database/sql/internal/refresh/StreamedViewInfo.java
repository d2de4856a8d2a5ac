package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import lombok.Data;
import lombok.Getter;

import java.util.List;

/**
 * Utility class that holds information about a streamed view.
 * <p>
 * Equality and hash code are based on all the fields.
 *
 * @param <V> View type
 */
@Data
public class StreamedViewInfo<V extends IQueryBasedStreamedView> {

	/**
	 * Underlying view to use.
	 */
	@Getter
	private final V streamedView;

	/**
	 * List of concrete view IDs associated with the streamed view.
	 */
	@Getter
	private final List<StreamingViewId> viewIds;

	/**
	 * Listener that this data will be broadcast to.
	 */
	@Getter
	private final IAsyncCompositeViewListener listener;

	/**
	 * Initializes a new {@link StreamedViewInfo}.
	 *
	 * @param viewIds Concrete view IDs associated with the streamed view.
	 * @param listener Listener to send data to.
	 * @param streamedView View to use.
	 */
	public StreamedViewInfo(
			V streamedView,
			List<StreamingViewId> viewIds,
			IAsyncCompositeViewListener listener) {
		// Fields are stored as given, so mutating the passed list changes this object's equality
		// and hash code.
		this.streamedView = streamedView;
		this.viewIds = viewIds;
		this.listener = listener;
	}

}
