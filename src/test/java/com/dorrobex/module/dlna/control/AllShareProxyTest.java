/*
 * Checks that a device search started through AllShareProxy finds the renderer started in the test
 * and tells listeners registered through DMRDeviceBrocastFactory. It also checks that calling
 * exitSearch right after startSearch finds nothing. The search address property points the search
 * at that renderer before the proxy instance is fetched. The listener records the device list size
 * at each change, so the tests can see whether a list with one device was ever announced.
 */
package com.dorrobex.module.dlna.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorrobex.module.dlna.control.base.IDMRDeviceChangeListener;
import com.dorrobex.module.dlna.control.model.DMRDeviceBrocastFactory;
import com.dorrobex.module.upnp.upnp.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import renderer.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class AllShareProxyTest {

    private StandInRenderer renderer;
    private AllShareProxy proxy;
    /** The list size the listener read at each change, as the module reads it. */
    private final List<Integer> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        renderer = StandInRenderer.start("Living Room TV");
        System.setProperty(AllShareProxy.SEARCH_ADDRESS, renderer.getSearchAddress());
        Context context = RuntimeEnvironment.getApplication();
        proxy = AllShareProxy.getInstance(context);
        new DMRDeviceBrocastFactory(context).registerListener(new IDMRDeviceChangeListener() {
            @Override
            public void onDMRDeviceChange(boolean isSelDeviceChange) {
                told.add(proxy.getmDeviceOperator().getDMRDeviceList().size());
            }
        });
    }

    @After
    public void tearDown() {
        // The search is exited before the renderer stops, so it is not left running once the test
        // ends.
        proxy.exitSearch();
        renderer.stop();
    }

    @Test
    public void searchFindsRendererAndTellsListener() throws Exception {
        proxy.startSearch();
        // Repeats a 10 ms sleep followed by running queued main-looper work, up to 500 times,
        // because change broadcasts reach the listener on the main thread.
        for (int i = 0; i < 500 && !told.contains(1); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Device> devices = proxy.getmDeviceOperator().getDMRDeviceList();
        // The last change told must have seen exactly one device.
        assertEquals(1, (int) told.get(told.size() - 1));
        assertEquals(1, devices.size());
        assertEquals("Living Room TV", devices.get(0).getFriendlyName());
        assertEquals(renderer.getUdn(), devices.get(0).getUUID());
    }

    @Test
    public void exitSearchStopsNewFinds() throws Exception {
        proxy.startSearch();
        proxy.exitSearch();
        // One second is left for any late answer before pending main-thread work runs; no change
        // with one device may have been told, and the list must stay empty.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(told.contains(1));
        assertTrue(proxy.getmDeviceOperator().getDMRDeviceList().isEmpty());
    }
}
