/*
 * Covers the connection paths. NSD discovery is driven by hand through the shadow's listeners: a
 * found service is resolved into the address field, and a failed resolve is retried three times
 * before the failure is reported. The tests also cover connect and disconnect against the local
 * desktop, an address of only blanks, which is ignored, a refused port, and an address that cannot
 * be parsed. Asynchronous results are awaited with waitUntil. Synchronous ones, such as parse
 * errors, are asserted at once.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.ServerSocket;

public class ConnectionTest extends ArrangeTestBase {

    private static final String SERVICE_TYPE = "_vcremote._tcp.";

    private ShadowNsdManager nsd() {
        return shadowOf((NsdManager) vc.getSystemService(Context.NSD_SERVICE));
    }

    /** The network finds the service; returns its resolve listener. */
    private NsdManager.ResolveListener found(NsdServiceInfo service) {
        // The name and type are set before the service is reported, matching what a real discovery
        // would deliver.
        service.setServiceName("desktop");
        service.setServiceType(SERVICE_TYPE);
        nsd().getDiscoveryListeners(SERVICE_TYPE).get(0).onServiceFound(service);
        // The shadow keys resolve listeners by the service instance, so that same object must be
        // passed in to get them back.
        return nsd().getResolveListeners(service).get(0);
    }

    @Test
    public void discoveryFillsTheAddressAndConnectReachesTheDesktop() throws Exception {
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(desktop.getPort());
        found(new NsdServiceInfo()).onServiceResolved(resolved);
        // The resolved address reaches the UI through a posted task, so the test waits until the
        // field is filled.
        waitUntil(() -> vc.ipEditText.getText().length() > 0);
        String address = "127.0.0.1:" + desktop.getPort();
        assertEquals(address, vc.ipEditText.getText().toString());
        assertEquals("Found desktop at " + address + " — tap Connect", vc.statusTextView.getText().toString());
        // Discovery stops once a desktop has been resolved.
        assertNull(nsd().getDiscoveryListeners(SERVICE_TYPE));

        vc.connectButton.performClick();
        waitUntil(() -> vc.hasReceivedPreset);
        assertEquals(ArrangeObjects.ConnectionState.CONNECTED, vc.connectionState);
        // The local desktop saw exactly one socket, so the tap opened a single connection.
        assertEquals(1, desktop.getConnections().size());
    }

    @Test
    public void discoveryFailuresAreReported() {
        NsdManager.DiscoveryListener discovery = nsd().getDiscoveryListeners(SERVICE_TYPE).get(0);
        NsdServiceInfo service = new NsdServiceInfo();
        NsdManager.ResolveListener resolve = found(service);
        // The first try and three retries fail.
        for (int attempt = 0; attempt < 4; attempt++) {
            resolve.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            if (attempt < 3) resolve = nsd().getResolveListeners(service).get(attempt + 1);
        }
        // A condition that is always true makes waitUntil idle the looper once and return.
        waitUntil(() -> true);
        assertEquals("Found desktop but couldn't resolve its address", vc.statusTextView.getText().toString());
        assertEquals(4, nsd().getResolveListeners(service).size());

        discovery.onStartDiscoveryFailed(SERVICE_TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        waitUntil(() -> true);
        // FAILURE_INTERNAL_ERROR is 0, and the status shows that code.
        assertEquals("Discovery failed to start (0)", vc.statusTextView.getText().toString());
    }

    @Test
    public void connectThenDisconnect() {
        connect();
        assertEquals("Disconnect", vc.connectButton.getText().toString());
        vc.connectButton.performClick();
        waitUntil(() -> vc.connectionState == ArrangeObjects.ConnectionState.DISCONNECTED);
        assertEquals("Connect", vc.connectButton.getText().toString());
        String log = vc.logTextView.getText().toString();
        assertTrue(log, log.contains("Connected to ws://127.0.0.1:" + desktop.getPort()));
        // 1000 is the WebSocket normal-closure code, so the tap closes the connection cleanly.
        assertTrue(log, log.contains("Disconnected (1000)"));
        // The server removes the connection asynchronously, so the check waits for it.
        waitUntil(() -> desktop.getConnections().isEmpty());
    }

    @Test
    public void blankAddressConnectsNowhere() {
        // An address of only blanks is treated as empty: nothing is dialled and the scanning
        // status stays.
        vc.ipEditText.setText("   ");
        vc.connectButton.performClick();
        waitUntil(() -> true);
        assertEquals(ArrangeObjects.ConnectionState.DISCONNECTED, vc.connectionState);
        assertEquals("Scanning for desktop app...", vc.statusTextView.getText().toString());
        assertTrue(desktop.getConnections().isEmpty());
    }

    @Test
    public void refusedAndMalformedAddressesAreReported() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        vc.ipEditText.setText("127.0.0.1:" + closedPort);
        vc.connectButton.performClick();
        // A refusal is reported from the socket thread, so the test waits for the status to
        // change.
        waitUntil(() -> vc.statusTextView.getText().toString().startsWith("Connection failed"));
        assertEquals(ArrangeObjects.ConnectionState.DISCONNECTED, vc.connectionState);
        assertFalse(vc.hasReceivedPreset);

        vc.ipEditText.setText("desk top:port");
        vc.connectButton.performClick();
        // A parse error is reported synchronously, before any socket is opened, so no wait is
        // needed.
        assertEquals("Invalid address: desk top:port", vc.statusTextView.getText().toString());
        assertEquals(ArrangeObjects.ConnectionState.DISCONNECTED, vc.connectionState);
    }
}
