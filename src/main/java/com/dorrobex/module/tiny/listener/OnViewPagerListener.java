package com.dorrobex.module.tiny.listener;

public interface OnViewPagerListener {
    /** The list was laid out at its position (first layout, or after scrollToPosition). */
    void onInitComplete();

    /** The page at position was left; isNext is true when the list moved forward. */
    void onPageRelease(boolean isNext, int position);

    /** A swipe settled on a new page; isBottom is true for the last one. */
    void onPageSelected(int position, boolean isBottom);
}
