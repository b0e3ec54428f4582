package com.ixlerel.dev470543.app725817;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that picks the number of columns from the RecyclerView's measured width
 * whenever adaptive columns are enabled in the theme.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	/**
	 * This mirrors the last count passed to setSpanCount. The constructor's super call goes
	 * through the override too, so the field holds the count from the start.
	 */
	protected int spanCount;
	/**
	 * The count given at construction. The column search always starts from it, so a count picked
	 * earlier does not drive the next pick.
	 */
	private final int baseSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		baseSpanCount = spanCount;
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener only exists from API 16. Older versions use the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			// The listener removes itself first, so this recomputation runs once per registration.
			layoutManager.setSpanCount(computeColumnCount(baseSpanCount));
		}

	}

	protected final int computeColumnCount(int spanCount) {
		int newSpanCount = spanCount;
		RecyclerView recycler = recyclerRef.get();
		if (recycler == null) {
			return newSpanCount;
		}
		// the RecyclerView has not been laid out yet => wait for the first layout pass
		if (recycler.getWidth() == 0) {
			recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recycler));
			return newSpanCount;
		}
		final Context context = recycler.getContext();
		if (ThemeAttrs.useAdaptiveColumns(context)) {
			int availableScreenWidth = recycler.getWidth();
			int layoutWidth = ThemeAttrs.getLayoutWidth(context);
			// This is the target column width, the theme layout width divided by the span count
			// passed in. For example, a width of 900 with 3 spans gives a target of 300.
			int idealColumnWidth = layoutWidth / spanCount;
			int span = spanCount;
			int min = Integer.MAX_VALUE;
			int step = 9;
			int absDelta = Integer.MAX_VALUE;
			//suppose maximum span count = given span count + step
			for (int i = 0; i < step; i++) {
				int newSpan = span + i;
				// Example: a target of 300 and a width of 1000 gives 333 with 3 spans and 250 with
				// 4, so 3 is kept. A span count of 0 here would divide by zero.
				int newColumnWidth = availableScreenWidth / newSpan;
				int newAbsDelta = Math.abs(newColumnWidth - idealColumnWidth);
				if (newAbsDelta < min) {
					newSpanCount = newSpan;
					min = newAbsDelta;
				} else if (newAbsDelta > absDelta) {
					//once the delta grows again the minimum has been found, so the remaining spans need not be checked
					return newSpanCount;
				}
				absDelta = newAbsDelta;
			}
		}
		return newSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		// Width is usually 0 at attach time, so this defers to the layout listener and keeps the
		// given count for now.
		setSpanCount(computeColumnCount(baseSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

}
