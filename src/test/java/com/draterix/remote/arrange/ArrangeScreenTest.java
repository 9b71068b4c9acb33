/*
 * Checks the activity's control bar without a connection: the initial button labels, the disabled
 * grid button, the hidden grid and log panes, and discovery already scanning. It then checks how
 * the toggles relate, since grid needs arrange mode and leaving arrange turns the grid off, how
 * the ring stroke follows each toggle, and that rescan replaces the NSD discovery listener while
 * destroy removes it. Every test starts with the fresh activity that the base class builds.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowNsdManager;

import java.util.List;

public class ArrangeScreenTest extends ArrangeTestBase {

    @Test
    public void opensWithItsControls() {
        assertEquals("Connect", vc.connectButton.getText().toString());
        assertEquals("Arrange: OFF", vc.arrangeButton.getText().toString());
        assertEquals("Grid: OFF", vc.gridButton.getText().toString());
        assertFalse(vc.gridButton.isEnabled());
        // A disabled grid button is dimmed to 0.35 alpha. It becomes enabled only in arrange mode.
        assertEquals(0.35f, vc.gridButton.getAlpha(), 0.001f);
        assertEquals("Channel Focus: OFF", vc.channelFocusButton.getText().toString());
        assertEquals("Show Logging", vc.logButton.getText().toString());
        assertEquals("Scanning for desktop app...", vc.statusTextView.getText().toString());
        assertEquals(View.GONE, vc.gridOverlayView.getVisibility());
        assertEquals(View.GONE, vc.logScrollView.getVisibility());
        assertTrue(vc.canvasLayout.isShown());
    }

    @Test
    public void togglesChangeStateTextAndRing() {
        vc.arrangeButton.performClick();
        assertEquals("Arrange: ON", vc.arrangeButton.getText().toString());
        // stroke()[0] is the background stroke width, so 4 px is the ON ring and 0 is none.
        assertEquals(4, stroke(vc.arrangeButton)[0]);
        assertTrue(vc.gridButton.isEnabled());
        vc.gridButton.performClick();
        assertEquals("Grid: ON", vc.gridButton.getText().toString());
        assertEquals(View.VISIBLE, vc.gridOverlayView.getVisibility());
        // Leaving arrange mode turns the grid off too.
        vc.arrangeButton.performClick();
        assertEquals(0, stroke(vc.arrangeButton)[0]);
        assertEquals("Grid: OFF", vc.gridButton.getText().toString());
        // Checks the field as well as the label, so the grid is really off and not only
        // relabelled.
        assertFalse(vc.gridVisible);
        assertEquals(View.GONE, vc.gridOverlayView.getVisibility());
        assertFalse(vc.gridButton.isEnabled());

        vc.activityButton.performClick();
        assertTrue(vc.activityRingEnabled);
        assertEquals("Activity: ON", vc.activityButton.getText().toString());
        assertEquals(4, stroke(vc.activityButton)[0]);

        vc.logButton.performClick();
        assertEquals(View.VISIBLE, vc.logScrollView.getVisibility());
        assertEquals("Hide Logging", vc.logButton.getText().toString());
        vc.logButton.performClick();
        assertEquals(View.GONE, vc.logScrollView.getVisibility());
    }

    @Test
    public void rescanRestartsDiscoveryAndDestroyStopsIt() {
        // The shadow records which listeners are registered per service type, so the test can
        // check that discovery started, restarted and stopped.
        ShadowNsdManager nsd = shadowOf((NsdManager) vc.getSystemService(Context.NSD_SERVICE));
        List<NsdManager.DiscoveryListener> first = nsd.getDiscoveryListeners("_vcremote._tcp.");
        assertEquals(1, first.size());
        // Clears the status so the assertion below proves that rescan writes it again.
        vc.statusTextView.setText("");
        vc.rescanButton.performClick();
        List<NsdManager.DiscoveryListener> second = nsd.getDiscoveryListeners("_vcremote._tcp.");
        assertEquals(1, second.size());
        // A different listener object shows that discovery was stopped and started again, not left
        // running.
        assertNotSame(first.get(0), second.get(0));
        assertEquals("Scanning for desktop app...", vc.statusTextView.getText().toString());
        controller.pause().stop().destroy();
        // Null, not an empty list, is what the shadow returns once no listener remains for the
        // type.
        assertNull(nsd.getDiscoveryListeners("_vcremote._tcp."));
    }
}
