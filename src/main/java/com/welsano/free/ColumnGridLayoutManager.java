package com.welsano.free;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView LayoutManager that dynamically calculates the number of columns in the grid so
 * that the column width stays close to a reference width.
 */
public
class ColumnGridLayoutManager extends GridLayoutManager {

	protected int mSpanCount;

	protected WeakReference<RecyclerView> mRecyclerRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final
	int compute(int startingCount) {
		RecyclerView recyclerView = mRecyclerRef.get();
		// With no attached RecyclerView the requested count is kept unchanged.
		if ( recyclerView == null ) { return startingCount; }

		// Width is 0 before the first layout, so the count is recomputed from a layout listener
		// once real dimensions exist.
		if ( recyclerView.getWidth() == 0 ) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return startingCount;
		}

		final Context context = recyclerView.getContext();
		if ( ScreenUtils.isLargeScreen(context) ) {
			final int width = recyclerView.getWidth();
			// The target column width is the reference width divided by the requested count; for
			// example, 1200 / 3 gives 400.
			final int columnWidth = ScreenUtils.getReferenceWidth(context) / startingCount;
			int column = startingCount;
			int bestError = Integer.MAX_VALUE;
			int lastError = Integer.MAX_VALUE;
			final int DELTA_SPAN = 9; // number of span counts tried, starting at the requested one
			// Counts from startingCount to startingCount+8 are tried. The search stops as soon as
			// the error rises, on the assumption that it falls to one minimum and then climbs. For
			// a width of 1800 and a target of 400, 3 columns give an error of 200, 4 give 50, and
			// 5 give 40. With 6 columns the error is 100, which is worse than 5, so 5 is kept.
			for ( int i = 0; i < DELTA_SPAN; i++ ) {
				int columnOption = startingCount + i;
				int cellIdealWidth = width / columnOption;
				int cellError = Math.abs(cellIdealWidth - columnWidth);
				if ( cellError < bestError ) {
					column = columnOption;
					bestError = cellError;
				}
				else if ( cellError > lastError ) {
					// assume local minimum
					return column;
				}
				lastError = cellError;
			}

			startingCount = column;
		}
		return startingCount;
	}

	@Override
	public
	void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		mRecyclerRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(compute(mSpanCount));
	}

	@Override
	public
	void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		mRecyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public
	void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The requested count is kept so that later recomputes start from it; a recompute applies
		// its count with super.setSpanCount, which leaves the requested one unchanged.
		mSpanCount = spanCount;
	}

	// Recomputes the span count once the RecyclerView has been laid out
	protected final
	class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

		@Override
		public final
		void onGlobalLayout() {

			// removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases need the
			// deprecated name.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
				@SuppressWarnings("deprecation")
				final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
				// The listener removes itself so the recompute happens only once per registration.
				vto.removeGlobalOnLayoutListener(this);
			}
			else {
				final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
				vto.removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(compute(mSpanCount));
		}
	}
}
