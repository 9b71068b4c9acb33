/*
 * Wires every toolbar button of the Arrange screen after the inherited setup and the layout build,
 * then starts network discovery at once. The buttons share fields inherited from ArrangeObjects:
 * arrangeMode, gridVisible, activityRingEnabled, channelFocusMode, the two position maps and the
 * cached widget lists. Each listener flips one of these flags and then re-renders, re-saves or
 * reloads the widget set that the flags select. Preset widgets use layoutPositions under the
 * current preset uuid. Channel Focus widgets use focusLayoutPositions under the reserved
 * "channel_focus" slot.
 */
package com.draterix.remote.arrange;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

/**
 * The Arrange screen, for composing a layout of faders, toggles, etc.
 *
 * Two widget sets are kept: the standard preset widgets (one layout slot per preset uuid),
 * shown when the toolbar "Channel Focus" button is OFF, and the Channel Focus widgets, shown
 * when it is ON. The Channel Focus widgets use a single reserved layout slot named
 * "channel_focus".
 */
public class ArrangeActivity extends ArrangeObjects {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any listener is attached, because every listener below dereferences toolbar
        // views such as connectButton and ipEditText.
        ArrangeUILayout.build(this);
        wsHandler = new ArrangeFunctionsWebSocket(this);

        connectButton.setOnClickListener(v -> {
            // One button toggles the connection: it disconnects when already connected, and
            // otherwise connects to the typed host:port.
            if (connectionState == ConnectionState.CONNECTED) {
                if (wsHandler != null) wsHandler.disconnect();
            } else {
                String ipPort = ipEditText.getText().toString().trim();
                // Blank or whitespace-only input is ignored, so no connect attempt is made.
                if (!ipPort.isEmpty()) {
                    wsHandler.connect(ipPort);
                }
            }
        });

        bonjour = new ArrangeFunctionsBonjour(this);
        rescanButton.setOnClickListener(v -> bonjour.startDiscovery());
        // Discovery starts on create, and Rescan restarts it; startDiscovery stops any earlier
        // scan first.
        bonjour.startDiscovery();

        alerts = new ContextMenuViewLogic(this);
        // The gesture handler takes the menu logic, so alerts must be created before gestures.
        gestures = new ArrangeFunctionsGestures(this, alerts);
        presetLayout = new ArrangeFunctionsPresetLayout(this);

        arrangeButton.setOnClickListener(v -> {
            arrangeMode = !arrangeMode;
            arrangeButton.setText(arrangeMode ? "Arrange: ON" : "Arrange: OFF");
            ArrangeUILayout.applyButtonStateRing(arrangeButton, arrangeMode);
            ArrangeUILayout.toggleArrangeModeFlash(this, arrangeMode);
            // Leaving arrange mode forces the grid off, so the next arrange session starts without
            // it, and then saves the layout being edited.
            if (!arrangeMode) {
                gridVisible = false;
                gridButton.setText("Grid: OFF");
                ArrangeUILayout.applyButtonStateRing(gridButton, false);
                String layoutKey = channelFocusMode ? "channel_focus" : currentPresetUuid;
                Map<String, WidgetLayoutState> positionMap = channelFocusMode ? focusLayoutPositions : layoutPositions;
                // Pinch resizes change only the control's layout params, so live sizes are copied
                // into the saved state here. Only uids present in both the registry and the map
                // are updated; cards with no saved state get no entry.
                for (Map.Entry<String, ArrangeCardView> entry : cardRegistry.entrySet()) {
                    WidgetLayoutState state = positionMap.get(entry.getKey());
                    ArrangeCardView card = entry.getValue();
                    if (state != null && card != null) {
                        state.width = card.getCurrentControlWidth();
                        state.height = card.getCurrentControlHeight();
                    }
                }
                presetLayout.saveLayout(layoutKey, positionMap);
            }
            // Outside arrange mode the grid button is disabled and dimmed to 35% alpha.
            gridButton.setEnabled(arrangeMode);
            gridButton.setAlpha(arrangeMode ? 1.0f : 0.35f);
            // Each card re-applies its hidden rule for the new mode, and the overlay is
            // re-evaluated against both flags.
            for (ArrangeCardView card : cardRegistry.values()) card.refreshVisibility();
            refreshGridVisibility();
        });

        gridButton.setOnClickListener(v -> {
            gridVisible = !gridVisible;
            gridButton.setText(gridVisible ? "Grid: ON" : "Grid: OFF");
            ArrangeUILayout.applyButtonStateRing(gridButton, gridVisible);
            refreshGridVisibility();
        });

        activityButton.setOnClickListener(v -> {
            activityRingEnabled = !activityRingEnabled;
            activityButton.setText(activityRingEnabled ? "Activity: ON" : "Activity: OFF");
            ArrangeUILayout.applyButtonStateRing(activityButton, activityRingEnabled);
        });

        channelFocusButton.setOnClickListener(v -> {
            // Until a preset has arrived the mode does not flip; only the status line changes.
            if (!hasReceivedPreset) {
                statusTextView.setText("Channel Focus: no preset received yet");
                return;
            }
            channelFocusMode = !channelFocusMode;
            channelFocusButton.setText(channelFocusMode ? "Channel Focus: ON" : "Channel Focus: OFF");
            ArrangeUILayout.applyButtonStateRing(channelFocusButton, channelFocusMode);
            if (channelFocusMode) {
                // Load the reserved Channel Focus layout slot fresh.
                focusLayoutPositions.clear();
                // Clearing before putAll means uids missing from the saved slot keep no stale
                // positions from an earlier visit.
                focusLayoutPositions.putAll(presetLayout.loadLayout("channel_focus"));
                ArrangeUILayout.renderChannelFocusWidgets(this, cachedFocusFaders, cachedFocusToggles, cachedFocusFeedbacks);
                statusTextView.setText("Channel Focus — " + cachedFocusFaders.size() + " faders, "
                        + cachedFocusToggles.size() + " toggles, " + cachedFocusFeedbacks.size() + " feedbacks");
            } else {
                // Switching back re-renders from the cached preset lists; layoutPositions is not
                // reloaded here.
                ArrangeUILayout.renderPresetWidgets(this, cachedFaders, cachedToggles, cachedTransports, cachedBigTitle);
                statusTextView.setText(presetStatus());
            }
        });

        logButton.setOnClickListener(v -> {
            // The next state is derived from the log view's current visibility, not from a
            // separate flag.
            boolean nowVisible = logScrollView.getVisibility() != View.VISIBLE;
            logScrollView.setVisibility(nowVisible ? View.VISIBLE : View.GONE);
            logButton.setText(nowVisible ? "Hide Logging" : "Show Logging");
            ArrangeUILayout.applyButtonStateRing(logButton, nowVisible);
        });

        clearLayoutButton.setOnClickListener(v -> {
            String layoutName = channelFocusMode ? "Channel Focus layout" : "preset layout";
            new AlertDialog.Builder(this)
                    .setTitle("Clear " + layoutName + "?")
                    .setMessage("This will clear all widget positions and sizes for the current " + layoutName + ".")
                    .setPositiveButton("Clear", (dialog, which) -> {
                        // channelFocusMode is read when Clear is tapped, not when the dialog
                        // opens.
                        if (channelFocusMode) {
                            presetLayout.clearLayout("channel_focus");
                            focusLayoutPositions.clear();
                            ArrangeUILayout.renderChannelFocusWidgets(this, cachedFocusFaders, cachedFocusToggles, cachedFocusFeedbacks);
                            statusTextView.setText("Cleared Channel Focus layout");
                        } else {
                            // In preset mode, nothing is cleared when no preset uuid is set.
                            if (currentPresetUuid != null) {
                                presetLayout.clearLayout(currentPresetUuid);
                                layoutPositions.clear();
                                // The stored slot and the map are cleared even if there are no
                                // cached faders to re-render.
                                if (cachedFaders != null) {
                                    ArrangeUILayout.renderPresetWidgets(this, cachedFaders, cachedToggles, cachedTransports, cachedBigTitle);
                                }
                                statusTextView.setText("Cleared layout for " + currentPresetUuid);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        resetAllLayoutsButton.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("Reset ALL Layouts?")
                    .setMessage("This will clear every saved layout for every preset and Channel Focus. Cannot be undone.")
                    .setPositiveButton("Reset", (dialog, which) -> {
                        // Storage and both in-memory maps are cleared before only the visible
                        // widget set is re-rendered.
                        presetLayout.clearAllLayouts();
                        layoutPositions.clear();
                        focusLayoutPositions.clear();
                        if (channelFocusMode) {
                            ArrangeUILayout.renderChannelFocusWidgets(this, cachedFocusFaders, cachedFocusToggles, cachedFocusFeedbacks);
                        } else if (cachedFaders != null) {
                            ArrangeUILayout.renderPresetWidgets(this, cachedFaders, cachedToggles, cachedTransports, cachedBigTitle);
                        }
                        statusTextView.setText("Reset ALL saved layouts (every preset + Channel Focus)");
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    private void refreshGridVisibility() {
        if (gridOverlayView != null) {
            // The overlay shows only when arrange mode and the grid flag are both on; for example,
            // gridVisible true with arrangeMode false keeps it GONE.
            gridOverlayView.setVisibility(arrangeMode && gridVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping discovery drops the NSD listener and releases the multicast lock before the
        // activity goes away.
        if (bonjour != null) {
            bonjour.stopDiscovery();
        }
        super.onDestroy();
    }
}
