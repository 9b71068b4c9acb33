/*
 * Base activity that holds the Arrange screen's views, helpers and received data as protected
 * fields. The arrange helpers in this package read and write these fields directly through
 * ArrangeActivity rather than through accessors.
 */
package com.draterix.remote.arrange;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Arrange screen's shared state: its views, its helpers and what the desktop has sent, read
 * and written by the arrange classes.
 */
public abstract class ArrangeObjects extends AppCompatActivity {

    /** The id that the desktop addresses this tablet's preset to. */
    public static final String TABLET_DEST_ID = "tablet-1";

    /**
     * CONNECTING lasts from connect() until onOpen or onClose.
     */
    public enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    // Views, created by ArrangeUILayout.build.
    protected TextView statusTextView, logTextView;
    protected EditText ipEditText;
    protected Button connectButton, rescanButton, arrangeButton, gridButton, activityButton,
            channelFocusButton, logButton, clearLayoutButton, resetAllLayoutsButton;
    protected ScrollView logScrollView;
    protected View gridOverlayView;
    protected FrameLayout canvasLayout;

    // Helpers.
    protected ArrangeFunctionsWebSocket wsHandler;
    protected ArrangeFunctionsBonjour bonjour;
    protected ContextMenuViewLogic alerts;
    protected ArrangeFunctionsGestures gestures;
    protected ArrangeFunctionsPresetLayout presetLayout;

    // State.
    protected ConnectionState connectionState = ConnectionState.DISCONNECTED;
    protected boolean arrangeMode, gridVisible, activityRingEnabled, channelFocusMode, hasReceivedPreset;
    protected String currentPresetUuid;

    /** Saved card states by uid: the current preset's slot and the "channel_focus" slot. */
    protected final Map<String, WidgetLayoutState> layoutPositions = new HashMap<>();
    /**
     * Channel Focus cards have their own map, so one uid may hold different saved states in the
     * two modes; ArrangeUILayout.stateOf picks the map by channelFocusMode.
     */
    protected final Map<String, WidgetLayoutState> focusLayoutPositions = new HashMap<>();
    /** The cards on the canvas by uid, in render order. */
    protected final Map<String, ArrangeCardView> cardRegistry = new LinkedHashMap<>();

    // The last preset for this tablet (null until one arrives) and the last Channel Focus set.
    protected List<JSONObject> cachedFaders, cachedToggles, cachedTransports;
    protected String cachedBigTitle;
    protected List<JSONObject> cachedFocusFaders = new ArrayList<>(), cachedFocusToggles = new ArrayList<>(),
            cachedFocusFeedbacks = new ArrayList<>();

    /** The status line for the cached preset. */
    protected String presetStatus() {
        // Needs a received preset, because the three preset lists are null before one arrives.
        return "Connected — " + cachedFaders.size() + " faders, " + cachedToggles.size() + " toggles, " + cachedTransports.size() + " transports (dest_id=" + TABLET_DEST_ID + ")";
    }
}
