/*
 * Lays out one content child at full size with a round ProgressBar spinner over it. It turns
 * vertical drags at an edge the child cannot scroll past into a pull-to-refresh gesture.
 * onInterceptTouchEvent and onTouchEvent share the down position and startPull, so a pull can
 * begin whether the child or the layout is handling the touch. During a pull, moveSpinner caps the
 * distance at the trigger and places the spinner from the pulled edge. On release, reaching the
 * trigger switches to refreshing and calls the listener, and anything less hides the spinner;
 * while refreshing, touch handling is off until setRefreshing(false).
 */
package com.dorrobex.module.support.fresh.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Holds one scrolling child. A pull down while the child cannot scroll up (TOP), or a pull up
 * while it cannot scroll down (BOTTOM), brings a spinner in from that edge; letting go after
 * TRIGGER_DP of pull starts refreshing and reports the edge.
 */
public class SwipyRefreshLayout extends ViewGroup {
    /**
     * Converted to pixels with the screen density in the constructor: at density 2 the spinner is
     * 80 px.
     */
    private static final int SPINNER_DP = 40;
    /**
     * At density 2 the trigger is 128 px, which is also the furthest the spinner comes in.
     */
    private static final int TRIGGER_DP = 64;
    // The spinner follows the finger at half its distance.
    private static final float DRAG_RATE = 0.5f;

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    /**
     * When true, moveSpinner scales the spinner by distance over trigger during a pull; while
     * refreshing it is always full size.
     */
    protected boolean mScale;
    private final ProgressBar mSpinner;
    private final int mSpinnerSize;
    private final int mTrigger;
    private final int mTouchSlop;
    /**
     * Which edges accept a pull; BOTH allows either.
     */
    private SwipyRefreshLayoutDirection mDirection = SwipyRefreshLayoutDirection.TOP;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    // The edge being pulled from (TOP or BOTTOM), null when no pull is under way.
    private SwipyRefreshLayoutDirection mPull;
    /**
     * Edge the spinner is drawn from; unlike mPull it stays set after the gesture, so layout keeps
     * the spinner at that edge while refreshing.
     */
    private SwipyRefreshLayoutDirection mEdge = SwipyRefreshLayoutDirection.TOP;
    // How far the spinner has come in from its edge.
    private int mDistance;
    /**
     * Down point of the gesture; startPull moves mDownY to the point where a pull starts.
     */
    private float mDownX;
    private float mDownY;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mSpinnerSize = (int) (SPINNER_DP * density);
        mTrigger = (int) (TRIGGER_DP * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mSpinner = new ProgressBar(context);
        GradientDrawable back = new GradientDrawable();
        back.setShape(GradientDrawable.OVAL);
        back.setColor(Color.WHITE);
        mSpinner.setBackground(back);
        // Drawn above the child, which comes later in child order.
        mSpinner.setElevation(4 * density);
        mSpinner.setVisibility(GONE);
        // Added first, so getTarget skips it and returns the first other child as the content.
        addView(mSpinner);
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        mDirection = direction;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Shows or hides the spinner; a call from code does not report onRefresh. */
    public void setRefreshing(boolean refreshing) {
        // Set before moveSpinner so its scale check already sees the refreshing state and draws
        // full size.
        mRefreshing = refreshing;
        if (refreshing) {
            // With no pull under way, as in a call from code, the edge comes from the direction:
            // BOTTOM uses the bottom, TOP and BOTH use the top.
            if (mPull == null) {
                mEdge = mDirection == SwipyRefreshLayoutDirection.BOTTOM
                        ? SwipyRefreshLayoutDirection.BOTTOM : SwipyRefreshLayoutDirection.TOP;
            }
            // Refreshing holds the spinner at the trigger distance, fully in.
            moveSpinner(mTrigger);
        } else {
            moveSpinner(0);
        }
        // Ends any pull in both branches, so the next gesture must start its own.
        mPull = null;
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mSpinner) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private boolean allows(SwipyRefreshLayoutDirection edge) {
        return mDirection == edge || mDirection == SwipyRefreshLayoutDirection.BOTH;
    }

    /** Starts a pull once the finger has moved past the slop toward an allowed, unscrollable edge. */
    private void startPull(MotionEvent ev) {
        View target = getTarget();
        float dy = ev.getY() - mDownY;
        // No pull within the slop or for a move more horizontal than vertical; a later move in the
        // same gesture can still start one.
        if (target == null || Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(ev.getX() - mDownX)) {
            return;
        }
        // Positive dy is downward; canScrollVertically(-1) false means the child is at its top.
        if (dy > 0 && allows(SwipyRefreshLayoutDirection.TOP) && !target.canScrollVertically(-1)) {
            mPull = SwipyRefreshLayoutDirection.TOP;
        } else if (dy < 0 && allows(SwipyRefreshLayoutDirection.BOTTOM) && !target.canScrollVertically(1)) {
            mPull = SwipyRefreshLayoutDirection.BOTTOM;
        }
        if (mPull != null) {
            mEdge = mPull;
            // Restarting the origin here keeps the slop already travelled from jumping the
            // spinner: with a 16 px slop, a pull starting 20 px below the down point begins at
            // distance 0.
            mDownY = ev.getY();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing nothing is intercepted, so the child gets every touch.
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPull = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPull == null) {
                    startPull(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPull = null;
                break;
        }
        // Once a pull has begun the gesture is taken from the child; later events come to
        // onTouchEvent.
        return mPull != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPull = null;
                // Claims the down so the layout keeps receiving the gesture when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPull == null) {
                    startPull(ev);
                }
                if (mPull != null) {
                    // Distance from the pull origin toward the inside: downward for TOP, upward
                    // for BOTTOM; moving back past the origin gives 0 through the max below.
                    float dy = mPull == SwipyRefreshLayoutDirection.TOP ? ev.getY() - mDownY : mDownY - ev.getY();
                    // At half rate a 200 px drag gives 100 px, which moveSpinner then caps at the
                    // trigger.
                    moveSpinner((int) Math.max(0, dy * DRAG_RATE));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // mDistance never exceeds mTrigger, so this holds only when the spinner reached
                // the cap.
                if (mPull != null && mDistance >= mTrigger) {
                    // Saved first because setRefreshing clears mPull.
                    SwipyRefreshLayoutDirection pulled = mPull;
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh(pulled);
                    }
                    return true;
                }
                // A short pull, or an up with no pull at all, hides the spinner.
                setRefreshing(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                setRefreshing(false);
                return true;
        }
        return false;
    }

    private void moveSpinner(int distance) {
        // Caps at the trigger; callers pass values of 0 or more.
        mDistance = Math.min(distance, mTrigger);
        mSpinner.setVisibility(mDistance > 0 ? VISIBLE : GONE);
        // With a 128 px trigger and 64 px distance, the spinner is drawn at half size while
        // pulling with mScale on.
        float scale = mScale && !mRefreshing ? (float) mDistance / mTrigger : 1f;
        mSpinner.setScaleX(scale);
        mSpinner.setScaleY(scale);
        layoutSpinner();
    }

    private void layoutSpinner() {
        int left = (getWidth() - mSpinnerSize) / 2;
        // For TOP the spinner's bottom sits mDistance below the top, so at 0 it is just above the
        // view; for BOTTOM its top sits mDistance above the bottom.
        int top = mEdge == SwipyRefreshLayoutDirection.TOP ? mDistance - mSpinnerSize : getHeight() - mDistance;
        mSpinner.layout(left, top, left + mSpinnerSize, top + mSpinnerSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = getTarget();
        if (target != null) {
            // The content child gets exactly the layout's size.
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        int spinner = MeasureSpec.makeMeasureSpec(mSpinnerSize, MeasureSpec.EXACTLY);
        mSpinner.measure(spinner, spinner);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target != null) {
            target.layout(0, 0, r - l, b - t);
        }
        // Puts the spinner back at its current pull or refresh position after every layout pass.
        layoutSpinner();
    }
}
