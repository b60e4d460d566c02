package com.dorrobex.module.support.fresh.widget;

/** The edges a pull may start from: TOP pulls down at the top, BOTTOM pulls up at the bottom. */
public enum SwipyRefreshLayoutDirection {
    TOP,
    BOTTOM,
    /**
     * Allows either edge; where a single edge is needed, setRefreshing treats it as TOP.
     */
    BOTH
}
