/*
 * A paging list that keeps up to three bound pages around the current position, keyed by adapter
 * position, and leaves the choice of current page and offset to the layout manager. onLayout, drag
 * moves and settle frames all call layoutPages. It recycles holders outside the window, binds
 * missing ones from a small pool or the adapter, and positions each page one page size apart.
 * Adapters reach the list only through notify calls, which rebind bound pages, update the stored
 * count and let the manager clamp its position. Touch and scroll queries go to the manager, so
 * without one the list neither pages nor reports scrollability.
 */
package com.dorrobex.module.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that shows one full-size page per adapter position. Only the current page and its two
 * neighbours are bound; paging, touch and reports are done by the ViewPagerLayoutManager.
 */
public class RecyclerView extends ViewGroup {
    private Adapter mAdapter;
    private ViewPagerLayoutManager mLayoutManager;
    /**
     * Holders currently shown, keyed by adapter position; layoutPages keeps only positions within
     * one of the current page.
     */
    private final SparseArray<ViewHolder> mBound = new SparseArray<>();
    /**
     * Detached holders kept for reuse, at most three; reuse takes from the end.
     */
    private final List<ViewHolder> mPool = new ArrayList<>();
    // The item count as of the last setAdapter or notify call, as the list learns of changes only then.
    private int mItemCount;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(ViewPagerLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        // The manager calls back into this list for layoutPages, the item count, the size and the
        // parent.
        layoutManager.attach(this);
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            // Unlinks the previous adapter so its notify calls no longer reach this list.
            mAdapter.mRecyclerView = null;
        }
        // Walks from the end because recycle removes the visited entry; the old holders go through
        // the old adapter's onViewDetachedFromWindow, since mAdapter is not yet replaced.
        for (int i = mBound.size() - 1; i >= 0; i--) {
            recycle(mBound.keyAt(i));
        }
        // Emptied so holders made by the old adapter are never bound by the new one.
        mPool.clear();
        mAdapter = adapter;
        adapter.mRecyclerView = this;
        // Counted now; later adapter changes are seen only through notify calls.
        mItemCount = adapter.getItemCount();
        requestLayout();
    }

    public void scrollToPosition(int position) {
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPosition(position);
        }
    }

    int getItemCount() {
        return mItemCount;
    }

    /**
     * Binds the pages around current, drops the others and places them along the axis, each
     * shifted back by offset pixels (the drag or settle distance).
     */
    @SuppressWarnings("unchecked")
    void layoutPages(int current, int offset, boolean vertical) {
        int count = getItemCount();
        for (int i = mBound.size() - 1; i >= 0; i--) {
            int position = mBound.keyAt(i);
            // Drops holders more than one page from current or past the item count, such as after
            // the list shrank.
            if (position < current - 1 || position > current + 1 || position >= count) {
                recycle(position);
            }
        }
        int w = getWidth();
        int h = getHeight();
        // The window is current - 1 to current + 1, clipped to [0, count): current 0 of 5 binds
        // positions 0 and 1.
        for (int position = Math.max(0, current - 1); position <= current + 1 && position < count; position++) {
            ViewHolder holder = mBound.get(position);
            if (holder == null) {
                // The view type is always 0, so any pooled holder is reused for any position.
                holder = mPool.isEmpty() ? mAdapter.onCreateViewHolder(this, 0) : mPool.remove(mPool.size() - 1);
                mAdapter.onBindViewHolder(holder, position);
                mBound.put(position, holder);
                LayoutParams params = holder.itemView.getLayoutParams();
                // Adds the page without requesting another layout during this pass.
                addViewInLayout(holder.itemView, -1, params != null ? params : generateDefaultLayoutParams(), true);
            }
            View child = holder.itemView;
            // Measures only when the size changed or the page asked for layout, so drag frames do
            // not remeasure every page.
            if (child.getMeasuredWidth() != w || child.getMeasuredHeight() != h || child.isLayoutRequested()) {
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            // Vertical, height 1000, current 3, offset 250: page 3 is placed at -250, page 4 at
            // 750 and page 2 at -1250.
            int shift = (position - current) * (vertical ? h : w) - offset;
            if (vertical) {
                child.layout(0, shift, w, shift + h);
            } else {
                child.layout(shift, 0, shift + w, h);
            }
        }
        // Requests a redraw for the moved pages.
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private void recycle(int position) {
        ViewHolder holder = mBound.get(position);
        // The entry goes before the view is detached, so a caller walking the map backwards by
        // index stays on valid entries.
        mBound.remove(position);
        removeViewInLayout(holder.itemView);
        mAdapter.onViewDetachedFromWindow(holder);
        // Holders beyond three are not kept.
        if (mPool.size() < 3) {
            mPool.add(holder);
        }
    }

    /** Rebinds the bound pages in [start, start + count) and lays the list out again. */
    @SuppressWarnings("unchecked")
    private void onItemsChanged(int start, int count) {
        int items = mAdapter.getItemCount();
        // The adapter's new count, which getItemCount and the manager use from now on.
        mItemCount = items;
        for (int i = 0; i < mBound.size(); i++) {
            int position = mBound.keyAt(i);
            // Comparing position - start with count avoids computing start + count, which would
            // overflow for the Integer.MAX_VALUE that notifyDataSetChanged passes; positions past
            // the new count are left for layoutPages to recycle.
            if (position >= start && position - start < count && position < items) {
                mAdapter.onBindViewHolder(mBound.valueAt(i), position);
            }
        }
        if (mLayoutManager != null) {
            // Runs before requestLayout, so the manager clamps its current page before the next
            // layout.
            mLayoutManager.onItemsChanged();
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayoutManager != null && mAdapter != null) {
            // Nothing is laid out until both are set; setLayoutManager and setAdapter each request
            // layout, so either order works.
            mLayoutManager.onLayout();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The true flag tells the manager this is the intercept path, where a down is not claimed.
        return mLayoutManager != null && mLayoutManager.onTouch(ev, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mLayoutManager != null && mLayoutManager.onTouch(ev, false);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // True only along the manager's axis, and only when a page exists in that direction from
        // the current one.
        return mLayoutManager != null && mLayoutManager.canScroll(true, direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return mLayoutManager != null && mLayoutManager.canScroll(false, direction);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        /**
         * Set by setAdapter and cleared when another adapter replaces this one; while null, notify
         * calls do nothing.
         */
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Called when the holder's page leaves the bound window. */
        public void onViewDetachedFromWindow(VH holder) {
        }

        /**
         * Marks every position changed, with an unbounded range end.
         */
        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.onItemsChanged(0, Integer.MAX_VALUE);
            }
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (mRecyclerView != null) {
                mRecyclerView.onItemsChanged(positionStart, itemCount);
            }
        }
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
