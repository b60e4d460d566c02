/*
 * Decides which page a RecyclerView shows and how far it is moved, and drives the list's
 * layoutPages with that state. A drag changes mOffset directly, within one page either way. On
 * release, settle animates mOffset to 0 or to a full page, and only then moves mCurrent and tells
 * the listener. While a settle runs every touch is swallowed, and scrollToPosition cancels it.
 * mInitPending makes the first layout with items, and the first after each scrollToPosition, post
 * onInitComplete.
 */
package com.dorrobex.module.support.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.dorrobex.module.tiny.listener.OnViewPagerListener;

/**
 * Pages a RecyclerView one full page at a time along its orientation (1 vertical, 0 horizontal).
 * A drag past a third of the page or a fling faster than FLING_DP dp/s moves one page; anything
 * less snaps back.
 */
public class ViewPagerLayoutManager {
    /**
     * Turned into pixels per second with the density: 1600 px/s at density 2.
     */
    private static final int FLING_DP = 800;
    /**
     * Settle length in milliseconds.
     */
    private static final int SETTLE_MS = 200;

    private final boolean mVertical;
    private final int mTouchSlop;
    private final float mFlingVelocity;
    private RecyclerView mRecyclerView;
    private OnViewPagerListener mListener;
    private int mCurrent;
    // Distance in pixels the pages are moved toward the next one (negative: toward the previous).
    private int mOffset;
    /**
     * Starts true so the first layout with items reports onInitComplete.
     */
    private boolean mInitPending = true;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    /**
     * Last position along the axis, so each move adds only the distance since the previous event.
     */
    private float mLast;
    private VelocityTracker mTracker;
    /**
     * The running settle, null when idle; its listeners compare against it to ignore a cancelled
     * animation.
     */
    private ValueAnimator mSettle;

    public ViewPagerLayoutManager(Context context, int orientation) {
        // Any value other than 1 gives horizontal paging.
        mVertical = orientation == 1;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFlingVelocity = FLING_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setOnViewPagerListener(OnViewPagerListener listener) {
        mListener = listener;
    }

    void attach(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /** Jumps to position without a settle and reports onInitComplete after the next layout. */
    void scrollToPosition(int position) {
        // Cleared before cancel so the cancelled animation's end listener finds it is no longer
        // mSettle and leaves the page alone.
        ValueAnimator settle = mSettle;
        mSettle = null;
        if (settle != null) {
            settle.cancel();
        }
        mDragging = false;
        // Negative positions become 0; positions past the end are clamped at the next layout.
        mCurrent = Math.max(0, position);
        mOffset = 0;
        mInitPending = true;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
    }

    void onItemsChanged() {
        int count = mRecyclerView.getItemCount();
        // If the list shrank past the current page, moves to the last page and drops any drag
        // offset.
        if (count > 0 && mCurrent >= count) {
            mCurrent = count - 1;
            mOffset = 0;
        }
    }

    void onLayout() {
        int count = mRecyclerView.getItemCount();
        if (count > 0 && mCurrent >= count) {
            mCurrent = count - 1;
        }
        mRecyclerView.layoutPages(mCurrent, mOffset, mVertical);
        // Waits for a layout with at least one item, so an empty list keeps the report pending.
        if (mInitPending && count > 0) {
            mInitPending = false;
            // Posted so that the listener may add views to the page outside this layout pass.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onInitComplete();
                    }
                }
            });
        }
    }

    boolean canScroll(boolean vertical, int direction) {
        if (vertical != mVertical) {
            return false;
        }
        // With 5 items and current 4, a backward scroll is possible and a forward one is not.
        return direction < 0 ? mCurrent > 0 : mCurrent < mRecyclerView.getItemCount() - 1;
    }

    private int pageSize() {
        return mVertical ? mRecyclerView.getHeight() : mRecyclerView.getWidth();
    }

    boolean onTouch(MotionEvent ev, boolean intercept) {
        if (mSettle != null) {
            // A page is settling: the gesture is taken from the pages and ignored.
            return true;
        }
        float pos = mVertical ? ev.getY() : ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLast = pos;
                mDragging = false;
                if (mTracker == null) {
                    mTracker = VelocityTracker.obtain();
                }
                mTracker.clear();
                mTracker.addMovement(ev);
                // Claims the down only on the touch path; claiming it while intercepting would
                // take every tap from the pages.
                return !intercept;
            case MotionEvent.ACTION_MOVE:
                if (mTracker != null) {
                    mTracker.addMovement(ev);
                }
                if (!mDragging) {
                    float along = Math.abs(mVertical ? ev.getY() - mDownY : ev.getX() - mDownX);
                    float across = Math.abs(mVertical ? ev.getX() - mDownX : ev.getY() - mDownY);
                    // A drag starts only past the slop and mostly along the axis; a mostly
                    // cross-axis move leaves the gesture to others.
                    if (along > mTouchSlop && along > across) {
                        mDragging = true;
                        // Starting from here keeps the slop distance out of the offset.
                        mLast = pos;
                        ViewParent parent = mRecyclerView.getParent();
                        if (parent != null) {
                            // Keeps ancestors from intercepting once paging has started.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                if (mDragging) {
                    int size = pageSize();
                    // With no previous page the offset cannot go negative; with no next page it
                    // cannot go positive.
                    int min = mCurrent > 0 ? -size : 0;
                    int max = mCurrent < mRecyclerView.getItemCount() - 1 ? size : 0;
                    // A finger moving up or left lowers pos and raises the offset toward the next
                    // page: page 1000, offset 900 and a 200 px move give 1100, capped at 1000.
                    mOffset = Math.max(min, Math.min(max, mOffset + (int) (mLast - pos)));
                    mLast = pos;
                    mRecyclerView.layoutPages(mCurrent, mOffset, mVertical);
                }
                // Until a drag starts this returns false, so the child keeps the moves.
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    // A tap with no drag is left to the child.
                    return false;
                }
                mDragging = false;
                int target = mCurrent;
                // A cancel skips the distance and velocity checks, so the target stays current and
                // the page snaps back.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && mTracker != null) {
                    mTracker.addMovement(ev);
                    mTracker.computeCurrentVelocity(1000);
                    // Positive velocity moves the finger down or right, toward the previous page.
                    float v = mVertical ? mTracker.getYVelocity() : mTracker.getXVelocity();
                    int third = pageSize() / 3;
                    // With a 900 px page the third is 300: offset 400 goes to the next page, and
                    // offset 100 does too if the finger moved up faster than the fling speed;
                    // otherwise it snaps back.
                    if (mOffset > 0 && (mOffset > third || -v > mFlingVelocity)) {
                        target = mCurrent + 1;
                    } else if (mOffset < 0 && (-mOffset > third || v > mFlingVelocity)) {
                        target = mCurrent - 1;
                    }
                }
                settle(target);
                return true;
        }
        return false;
    }

    private void settle(final int target) {
        // Animates to 0 to snap back, or to one page size either way to finish the move; mCurrent
        // stays put until the end.
        final ValueAnimator settle = ValueAnimator.ofInt(mOffset, (target - mCurrent) * pageSize());
        settle.setDuration(SETTLE_MS);
        settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames from an animation that is no longer mSettle are ignored.
                if (animation == mSettle) {
                    mOffset = (Integer) animation.getAnimatedValue();
                    mRecyclerView.layoutPages(mCurrent, mOffset, mVertical);
                }
            }
        });
        settle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != mSettle) {
                    return;
                }
                mSettle = null;
                int old = mCurrent;
                // The offset drops to 0 as current moves by one, so nothing jumps: the next page
                // seen at offset +size becomes the current page at offset 0.
                mCurrent = target;
                mOffset = 0;
                mRecyclerView.layoutPages(mCurrent, 0, mVertical);
                if (target != old && mListener != null) {
                    // Reports the release first, with true for forward and the old position, then
                    // the new page with a flag for being the last.
                    mListener.onPageRelease(target > old, old);
                    mListener.onPageSelected(target, target == mRecyclerView.getItemCount() - 1);
                }
            }
        });
        mSettle = settle;
        settle.start();
    }
}
