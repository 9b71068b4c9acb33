/*
 * Finds the desktop service with NsdManager, resolves the first instance it can, and writes its
 * host:port into ipEditText and the status line for the user to connect. A reference-counted
 * multicast lock is held from the start of a scan until stopDiscovery. stopDiscovery runs at the
 * start of every scan, after a successful resolve and when the activity is destroyed. The resolved
 * flag lets only the first successful resolve update the screen, even when several resolves are
 * running. All UI writes go through runOnUiThread, so views are changed on the main thread
 * whatever thread a callback runs on.
 */
package com.draterix.remote.arrange;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Finds the desktop app on the local network via Bonjour/NSD (`_vcremote._tcp.`) so the
 * user doesn't have to type an IP by hand. Holds a MulticastLock while discovering and retries
 * failed resolves a few times.
 */
public class ArrangeFunctionsBonjour {

    private static final String TAG = "VCBonjour";
    private static final String SERVICE_TYPE = "_vcremote._tcp.";
    /**
     * Counts retries after the first try, so a service gets up to four resolve attempts, numbered
     * 0 to 3.
     */
    private static final int MAX_RESOLVE_RETRIES = 3;

    private final ArrangeActivity vc;
    private final NsdManager nsdManager;
    private WifiManager.MulticastLock multicastLock;
    private NsdManager.DiscoveryListener discoveryListener;
    private boolean resolved = false;

    public ArrangeFunctionsBonjour(ArrangeActivity vc) {
        this.vc = vc;
        this.nsdManager = (NsdManager) vc.getSystemService(Context.NSD_SERVICE);
    }

    public void startDiscovery() {
        // Stop any earlier scan so its listener and multicast lock aren't leaked.
        stopDiscovery();
        // Cleared so that a rescan can resolve and report a service again.
        resolved = false;
        vc.runOnUiThread(() -> vc.statusTextView.setText("Scanning for desktop app..."));

        WifiManager wifi = (WifiManager) vc.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock("vc-remote-nsd");
            // With reference counting on, each acquire needs a matching release; this lock is
            // acquired once and released once in releaseMulticastLock.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }

        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String serviceType) { Log.d(TAG, "Discovery started"); }

            @Override public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service found: " + service.getServiceName());
                // Each service found before a resolve succeeds starts its own resolve chain.
                if (!resolved) resolveWithRetry(service, 0);
            }

            @Override public void onServiceLost(NsdServiceInfo service) { Log.d(TAG, "Service lost: " + service.getServiceName()); }
            @Override public void onDiscoveryStopped(String serviceType) { Log.d(TAG, "Discovery stopped"); }

            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery start failed: " + errorCode);
                vc.runOnUiThread(() -> vc.statusTextView.setText("Discovery failed to start (" + errorCode + ")"));
                // Frees the lock at once, because a scan that never started holds it for nothing.
                releaseMulticastLock();
            }

            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery stop failed: " + errorCode);
            }
        };

        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stopDiscovery() {
        if (discoveryListener != null) {
            try { nsdManager.stopServiceDiscovery(discoveryListener); }
            catch (IllegalArgumentException e) { /* already stopped */ }
            // Nulled whether or not the stop succeeded, so a repeat call skips the NSD call.
            discoveryListener = null;
        }
        releaseMulticastLock();
    }

    private void releaseMulticastLock() {
        // The isHeld check stops a release on a lock that was never acquired or has already been
        // released.
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        multicastLock = null;
    }

    private void resolveWithRetry(NsdServiceInfo service, int attempt) {
        nsdManager.resolveService(service, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed (attempt " + attempt + "): " + errorCode);
                // Example: attempt 0 fails and retries as 1, then 2, then 3; a failure at attempt
                // 3 gives up.
                if (attempt < MAX_RESOLVE_RETRIES) {
                    resolveWithRetry(service, attempt + 1);
                } else if (!resolved) {
                    vc.runOnUiThread(() -> vc.statusTextView.setText("Found desktop but couldn't resolve its address"));
                }
            }

            @Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
                if (resolved) return;
                resolved = true;
                String host = serviceInfo.getHost().getHostAddress();
                int port = serviceInfo.getPort();
                // Uses the same host:port form that the connect button reads back from ipEditText.
                String ipPort = host + ":" + port;
                Log.d(TAG, "Resolved: " + ipPort);
                vc.runOnUiThread(() -> {
                    vc.ipEditText.setText(ipPort);
                    vc.statusTextView.setText("Found desktop at " + ipPort + " — tap Connect");
                });
                // Called once a result is shown, so discovery and the multicast lock end with the
                // first successful resolve.
                stopDiscovery();
            }
        });
    }
}
