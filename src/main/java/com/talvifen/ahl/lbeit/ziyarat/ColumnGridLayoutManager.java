package com.talvifen.ahl.lbeit.ziyarat;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of its RecyclerView, starting from a minimum span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * A weak reference keeps the manager from holding the view alive. It is cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	/**
	 * Mirrors the last value passed to setSpanCount and serves as the minimum when recomputing.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);

		this.recyclerViewRef = new WeakReference<>(view);
		// The current count is the minimum, so the result is never lower than before.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	/**
	 * minimumSpanCount must be positive because it is used as a divisor. Without a view the
	 * minimum is returned unchanged.
	 */
	protected final int computeSpanCount(int minimumSpanCount) {

		RecyclerView usedRecyclerView = recyclerViewRef.get();
		if (usedRecyclerView == null) {
			return minimumSpanCount;
		}

		int newSpanCount;

		if (usedRecyclerView.getWidth() != 0) {

			Context context = usedRecyclerView.getContext();

			if(ScreenUtils.isLargeScreen(context)) {
				// Compare column widths against a target width to find the best fitting spanCount.
				int leastDifference = Integer.MAX_VALUE;
				int bestFitSpanCount = minimumSpanCount;
				int newDifference;
				int previousDifference = Integer.MAX_VALUE;

				// With screen width 1200 and a minimum of 2 the target is 600. A 1800-wide view
				// gives diffs 300, 0, 150 for counts 2, 3, 4, so 3 is chosen.
				int targetColumnWidth = ScreenUtils.getScreenWidth(context) / minimumSpanCount;
				int currentColumnWidth;
				// At most nine candidates are tried, from the minimum to minimum + 8.
				for (int i = 0; i < 9; i++) {
					newSpanCount = minimumSpanCount + i;
					currentColumnWidth = usedRecyclerView.getWidth() / newSpanCount;
					newDifference = Math.abs(currentColumnWidth - targetColumnWidth);

					/* Select the spanCount whose column width is closest to the target width;
					 * stop as soon as the difference grows again.
					 */

					if (newDifference < leastDifference) {
						leastDifference = newDifference;
						bestFitSpanCount = newSpanCount;
					} else if(newDifference > previousDifference) {
						break;
					}
					previousDifference = newDifference;
				}

				newSpanCount = bestFitSpanCount;
			}else {
				// Keep the minimal column count.
				newSpanCount = minimumSpanCount;

			}

			return newSpanCount;
		}

		/* The RecyclerView has no width yet; compute the span count again after its next layout. */
		SpanLayoutListener measureListener = new SpanLayoutListener(usedRecyclerView);
		// Until the listener fires, the minimum is in effect.
		usedRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(measureListener);

		return minimumSpanCount;
	}

	protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {

			// removeOnGlobalLayoutListener exists only from API 16; older versions use the
			// deprecated name.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
			// Removed before recomputing, so each listener recomputes at most once.
			manager.setSpanCount(computeSpanCount(spanCount));

		}
	}
}
