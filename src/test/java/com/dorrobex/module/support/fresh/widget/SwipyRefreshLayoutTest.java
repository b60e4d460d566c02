/*
 * Checks which edge a BothSwipeRefresh reports when pulled over a two-page vertical list in a
 * 100x300 window. refreshOverTwoPages builds the layout with a chosen direction and a listener
 * that records each reported direction. It adds the list from ViewPagerLayoutManagerTest and shows
 * it, and the tests swipe with that class's helpers and compare the recorded directions.
 */
package com.dorrobex.module.support.fresh.widget;

import static org.junit.Assert.assertEquals;

import com.dorrobex.module.support.widget.RecyclerView;
import com.dorrobex.module.support.widget.ViewPagerLayoutManagerTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipyRefreshLayoutTest {
    /**
     * Directions in the order they were reported; each test starts with it empty because JUnit
     * makes a new instance per test.
     */
    private final List<SwipyRefreshLayoutDirection> refreshes = new ArrayList<>();

    private BothSwipeRefresh refreshOverTwoPages(SwipyRefreshLayoutDirection direction) {
        BothSwipeRefresh refresh = new BothSwipeRefresh(RuntimeEnvironment.getApplication());
        refresh.setDirection(direction);
        refresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshes.add(direction);
            }
        });
        RecyclerView list = ViewPagerLayoutManagerTest.pages(2, null);
        refresh.addView(list);
        ViewPagerLayoutManagerTest.show(refresh);
        return refresh;
    }

    @Test
    public void pullAtEachEdgeReportsThatEdge() {
        BothSwipeRefresh refresh = refreshOverTwoPages(SwipyRefreshLayoutDirection.BOTH);
        // A 200 px pull down from y 50 on the first page refreshes from the top.
        ViewPagerLayoutManagerTest.swipe(refresh, 50, 250, 1000);
        assertEquals("[TOP]", refreshes.toString());
        // Clears the refresh started by the top pull before the upward swipes.
        refresh.setRefreshing(false);
        // On the first page a pull up pages the list instead; on the last it refreshes.
        ViewPagerLayoutManagerTest.swipe(refresh, 250, 50, 1000);
        assertEquals("[TOP]", refreshes.toString());
        ViewPagerLayoutManagerTest.swipe(refresh, 250, 50, 1000);
        assertEquals("[TOP, BOTTOM]", refreshes.toString());
    }

    @Test
    public void pullTowardADisabledEdgeDoesNothing() {
        BothSwipeRefresh refresh = refreshOverTwoPages(SwipyRefreshLayoutDirection.BOTTOM);
        // A downward pull aims at the top edge, which the BOTTOM direction leaves off; the second
        // pull runs with TOP set but the layout disabled, so neither pull may report.
        ViewPagerLayoutManagerTest.swipe(refresh, 50, 250, 1000);
        refresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        refresh.setEnabled(false);
        ViewPagerLayoutManagerTest.swipe(refresh, 50, 250, 1000);
        assertEquals("[]", refreshes.toString());
    }
}
