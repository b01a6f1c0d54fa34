package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Layout manager that adapts the number of columns so that each column comes close to a
 * preferred width.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {


    /**
     * A weak reference, so a detached RecyclerView is not kept alive. It is replaced with an empty
     * reference on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    /**
     * The span count given to the constructor: every recompute starts from it, so the count can
     * shrink again.
     */
    protected final int minSpanCount;


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        minSpanCount = spanCount;
    }

    /**
     * Adjust the number of spans depending on the number required to produce a grid whose columns
     * best match the ideal width of card elements.
     */
    protected final int computeSpanCount(int min) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return min;
        }
        // Size of recycler view has not yet been calculated, so we should wait until it has
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // The listener removes itself after the first layout and then recomputes with a real
            // width.
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return min;
        }
        Context context = recyclerView.getContext();
        // Dynamic column sizing only when enabled, otherwise we keep spans constant
        if (DisplayUtils.useAdaptiveColumns(context)) {
            // Determine the number of columns that best fit with the preferred column width
            int width = recyclerView.getWidth();
            // For example, with a preferred width of 1200 and min 2, ideal is 600. At a width of
            // 1080, span 2 gives 540 (diff 60) and span 3 gives 360 (diff 240, larger than 60), so
            // the loop stops with 2.
            int ideal = DisplayUtils.getPreferredGridWidth(context) / min;
            int minDiff = Integer.MAX_VALUE;
            int optimal = min;
            int diffLast = Integer.MAX_VALUE;
            // At most nine span counts are tried, starting at min. The result is never below min.
            for (int span = min, n = min+9; span < n; span++) {
                int nextWidth = width / span;
                int diffThis = Math.abs(nextWidth - ideal);
                if (diffThis < minDiff) {
                    optimal = span;
                    minDiff = diffThis;
                } else if (diffThis > diffLast) {
                    // Diffs are now getting bigger, meaning that we are now further away from
                    // the ideal column width than we previously were. Exit now to avoid
                    // continuing the comparison.
                    break;
                }
                diffLast = diffThis;
            }
            return optimal;
        } else {
            return min;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The constructor's span count is the minimum, whatever an earlier recompute gave.
        setSpanCount(computeSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removing the listener first means the span count is recomputed only once per
            // registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(minSpanCount));
        }
    }
}
