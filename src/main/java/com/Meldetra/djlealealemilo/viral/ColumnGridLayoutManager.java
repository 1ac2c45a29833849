/*
 * Chooses a GridLayoutManager span count so that columns come close to a target width. The
 * RecyclerView is held weakly from attach to detach. When it has no width yet, a one-shot layout
 * listener repeats the calculation after layout. The overridden setSpanCount keeps the field in
 * step with the span count the superclass uses.
 */
package com.Meldetra.djlealealemilo.viral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView LayoutManager to keep RecyclerView item columns close to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    /**
     * Holds null while detached, and calculateSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);


    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // Removes itself first so the recalculation runs only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager lm = (GridLayoutManager)recyclerView.getLayoutManager();
            // Uses the field as it stands at layout time, not the value when the listener was
            // added.
            lm.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries counts from spanCount up to spanCount + 8 and keeps the one whose column width is
     * closest to the reference width divided by spanCount. Example: width 1080, reference 720,
     * spanCount 2 gives a target of 360. Two columns give 540 (diff 180), three give 360 (diff 0),
     * and four give 270 (diff 90). That is worse, so the search stops and returns 3. A tie keeps
     * the smaller count and goes on searching.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) return spanCount;

        if (recycler.getWidth() == 0) {
            // recyclerView may have 0 width before its size is computed
            ViewTreeObserver observer = recycler.getViewTreeObserver();
            observer.addOnGlobalLayoutListener( new SpanCountUpdater( recycler ) );
            return spanCount;
        }

        final Context context = recycler.getContext();
        if (DisplayUtils.isAdaptiveColumns(context)) {
            int w = recycler.getWidth();
            int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;

            // Decide best span count that is close to the target column width
            final int maxTries = 9;
            int tries = 0;
            int lastDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            while (tries < maxTries) {
                int newSpanCount = spanCount + tries;
                int newColumnWidth = w / newSpanCount;
                int newDiff = Math.abs( newColumnWidth - targetColumnWidth );
                if (newDiff < lastDiff) {
                    lastDiff = newDiff;
                    bestSpanCount = newSpanCount;
                } else {
                    if (lastDiff < newDiff) {
                        break; // gets worse, no point to check more
                    }
                }
                tries++;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        recyclerRef = new WeakReference<RecyclerView>(recycler);
        // Recomputed on attach because the target depends on the RecyclerView's width.
        setSpanCount( calculateSpanCount(spanCount) );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
