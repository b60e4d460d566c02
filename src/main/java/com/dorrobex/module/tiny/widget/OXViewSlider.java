package com.dorrobex.module.tiny.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view follow a sideways drag (to the right and/or the left, as allowed). A drag released
 * past a third of the view's width completes: the view slides out, onComplete is reported and
 * the view comes back in place; a shorter one slides back. Mostly vertical moves are left alone.
 * onSliding reports x (the view's offset in dp), the state (0 began, 1 moving, 2 released) and
 * the type (TYPE_RIGHT or TYPE_LEFT).
 */
public class OXViewSlider {
    public static final int STATE_BEGIN = 0;
    public static final int STATE_MOVE = 1;
    public static final int STATE_END = 2;
    /**
     * These values are what listeners receive as type.
     */
    public static final int TYPE_RIGHT = 19;
    public static final int TYPE_LEFT = 20;
    private static final float COMPLETE_FRACTION = 1f / 3f;
    private static final long SLIDE_MS = 200;

    private final View view;
    private final boolean right;
    private final boolean left;
    private final int touchSlop;
    private OnSliderListener listener;
    private float downX;
    private float downY;
    private boolean decided;
    private boolean dragging;
    private boolean cancelling;
    private int type;

    public interface OnSliderListener {
        void onComplete();

        void onSliding(float x, int state, int type);
    }

    public OXViewSlider(View view, boolean right, boolean left) {
        this.view = view;
        this.right = right;
        this.left = left;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    public void setOnSliderListener(OnSliderListener listener) {
        this.listener = listener;
    }

    /** true while this slider owns the gesture; the view must then not pass the event on. */
    public boolean onTouch(MotionEvent ev) {
        // Ignores the cancel event this slider sends through the view in cancelChildren.
        if (cancelling) {
            return false;
        }
        // Raw coordinates: the view itself moves under the finger.
        float dx = ev.getRawX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                decided = false;
                dragging = false;
                // The down is never claimed, so the view's children still get taps.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dy = ev.getRawY() - downY;
                    // Nothing is judged until the move passes touch slop on either axis; once
                    // judged, a gesture not taken stays with the children until the next down.
                    if (decided || (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop)) {
                        return false;
                    }
                    decided = true;
                    // Mostly vertical moves and moves in a direction not allowed are left alone.
                    if (Math.abs(dx) <= Math.abs(dy) || (dx > 0 && !right) || (dx < 0 && !left)) {
                        return false;
                    }
                    dragging = true;
                    // The direction is fixed by the first move past slop; the offset is then
                    // clamped so the view never crosses to the other side.
                    type = dx > 0 ? TYPE_RIGHT : TYPE_LEFT;
                    cancelChildren(ev);
                    report(STATE_BEGIN);
                }
                view.setTranslationX(type == TYPE_RIGHT ? Math.max(0f, dx) : Math.min(0f, dx));
                report(STATE_MOVE);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                report(STATE_END);
                float offset = view.getTranslationX();
                // Only a real release can complete; a cancel always slides back. E.g. a 300 px
                // wide view completes from a 100 px offset.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(offset) >= view.getWidth() * COMPLETE_FRACTION) {
                    // The view leaves by its full width and is put back at 0 once out; onComplete
                    // is reported as the slide out starts.
                    view.animate().translationX(offset > 0 ? view.getWidth() : -view.getWidth())
                            .setDuration(SLIDE_MS).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    view.setTranslationX(0f);
                                }
                            });
                    if (listener != null) {
                        listener.onComplete();
                    }
                } else {
                    view.animate().translationX(0f).setDuration(SLIDE_MS);
                }
                return true;
            default:
                // Other actions, such as an extra pointer, are consumed only while dragging.
                return dragging;
        }
    }

    /** The view's children saw the start of this gesture: end it for them. */
    private void cancelChildren(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        cancelling = true;
        view.dispatchTouchEvent(cancel);
        cancelling = false;
        cancel.recycle();
    }

    private void report(int state) {
        if (listener != null) {
            float density = view.getResources().getDisplayMetrics().density;
            // The offset is in dp: e.g. 300 px at density 3 reports 100.
            listener.onSliding(view.getTranslationX() / density, state, type);
        }
    }
}
