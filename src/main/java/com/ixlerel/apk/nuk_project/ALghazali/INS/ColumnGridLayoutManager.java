/*
 * Lays out a RecyclerView grid whose column count adapts on tablets, keeping columns close to the
 * width the default count gives across the full screen. Attaching the view triggers the
 * computation. If the view has no width yet, a one-shot layout listener reruns it after the first
 * layout. The spanCount field keeps the first count ever set as the default, so each recomputation
 * starts from the same base. Detaching drops the view reference.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Number of span counts tried, starting at the default span count.
     */
    private static final int MAX_STEPS = 9;

    /**
     * A weak reference, so the manager does not keep a detached view alive. Without a view the
     * default count is returned.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int defaultSpanCount) {
        super(context, defaultSpanCount);
    }

    /**
     * Picks the span count whose column width is closest to the column width the default span count gives on the
     * full screen width.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // Width is 0 before the first layout, so the default is used for now and a listener
        // recomputes later.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            int viewWidth = recyclerView.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            final int defaultColumnWidth = screenWidth / defaultSpanCount;

            int finalSpanCount = defaultSpanCount;
            int finalWidthDiff = Integer.MAX_VALUE;
            int previousWidthDiff = Integer.MAX_VALUE;
            // Example: default 2 on a 1200-wide screen gives a target of 600. A 1800-wide view
            // tries 2 columns (900, diff 300), then 3 (600, diff 0), then 4 (450, diff 150). The
            // diff has grown, so the loop stops and returns 3.
            for (int i = 0; i < MAX_STEPS; ++i) {
                final int spanCount = defaultSpanCount + i;
                final int perColumnWidth = viewWidth / spanCount;
                final int widthDiff = Math.abs(perColumnWidth - defaultColumnWidth);
                if (widthDiff < finalWidthDiff) {
                    finalWidthDiff = widthDiff;
                    finalSpanCount = spanCount;
                } else if (widthDiff > previousWidthDiff) {
                    break;
                }
                previousWidthDiff = widthDiff;
            }
            return finalSpanCount;
        } else {
            // Phones always keep the default count.
            recyclerView.getWidth();
            return defaultSpanCount;
        }
    }

    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The stored default, not the current count, is passed in, so repeated attaches do not
        // compound.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the count set by the constructor is kept: it is the default that every computation
        // starts from, so a computed count must not replace it.
        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }

    /**
     * Declared without an initializer, so Java leaves whatever value setSpanCount stored during
     * construction in place.
     */
    protected int spanCount;

    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Removes itself on the first layout, so the recomputation runs only once per registration.
     * Jelly Bean and later use removeOnGlobalLayoutListener, and older versions use the deprecated
     * name.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager recyclerLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Recomputes from the outer class's stored default and applies it to the view's
            // current layout manager, which is cast to GridLayoutManager.
            recyclerLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
