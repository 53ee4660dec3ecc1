/*
 * Grid layout manager that, once attached to a RecyclerView, may raise its span count on tablets
 * so that columns come closest to a target width of screen width divided by the starting column
 * count. If the view has no width yet, the choice is put off to a one-shot global layout listener
 * that reruns computeSpanCount after layout. The view is held only weakly and dropped on detach.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Stays 0 until the first setSpanCount call fixes it; every recomputation starts from this
     * value.
     */
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns defaultSpanCount when detached, not yet laid out, or not on a tablet; otherwise it
     * tries up to nine counts upward and stops once the gap to the target grows. Example: default
     * 2, screen 1600 (target 800), view 1200: 2 columns give 600 (gap 200), 3 give 400 (gap 400),
     * so it stops and returns 2.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) return defaultSpanCount;

        if (recyclerView.getWidth() == 0) {
            // not laid out yet: recompute once the first layout pass is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return defaultSpanCount;
        } else {
            final Context context = recyclerView.getContext();
            if (ScreenUtil.isTablet(context)) {
                final int widthPixels = recyclerView.getWidth();
                final int minColumnWidth = ScreenUtil.getScreenWidth(context) / defaultSpanCount;

                int spanCount = defaultSpanCount;
                int minValue = Integer.MAX_VALUE;
                int previousDifference = Integer.MAX_VALUE;

                // pick the column count whose column width comes closest to the target width
                for (int i = 0; i < 9; i++) {
                    int newSpanCount = defaultSpanCount + i;
                    int columnWidth = widthPixels / newSpanCount;

                    int difference = Math.abs(columnWidth - minColumnWidth);

                    if (difference < minValue) {
                        minValue = difference;
                        spanCount = newSpanCount;
                    } else if (difference > previousDifference) {
                        break;
                    }
                    previousDifference = difference;
                }
                return spanCount;
            }
            recyclerView.getWidth();
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view,
                                     final RecyclerView.Recycler
                                             recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes later computeSpanCount calls, including one from a pending
        // listener, return the default count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Only the constructor's count is kept as the default, so reattaching starts from it
        // again and not from the last computed count.
        if (this.columnCount == 0) this.columnCount = spanCount;
    }

    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it runs only once; removeOnGlobalLayoutListener exists only from
         * JELLY_BEAN, so older versions use the deprecated name. It then applies the recomputed
         * count to the view's layout manager, which must be a GridLayoutManager.
         */
        @Override
        public final void onGlobalLayout() {
            // remove the listener
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener
                        (this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount
                    (computeSpanCount
                    (columnCount
                    ));
        }
    }
}
