/*
 * Owns the single WebSocket client to the desktop and turns its traffic into screen state. Socket
 * callbacks arrive off the UI thread and are reposted with runOnUiThread, because every handler
 * writes the activity's views and caches. handleMessage routes each message by type to onPreset,
 * onChannelFocus or onUpdate; these fill the cached control lists on ArrangeActivity and call the
 * ArrangeUILayout renders. Outgoing plays go through send, which drops them while the socket is
 * not open, and status and log lines go through setState, report and log.
 */
package com.draterix.remote.arrange;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.draterix.remote.widgets.TextUpdatable;
import com.draterix.remote.widgets.UpdatableWidget;
import com.draterix.remote.widgets.UpdatableWidgetF;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The WebSocket connection to the desktop app. Every message is a JSON object with a "type" (the
 * README lists them). What the desktop sends is handled on the UI thread.
 */
public class ArrangeFunctionsWebSocket {

    private static final String TAG = "VCWebSocket";
    /** The keys of an update that are kept in the cached control data too. */
    private static final String[] UPDATE_KEYS = {"value", "text", "label", "state"};

    private final ArrangeActivity vc;
    private WebSocketClient client;

    public ArrangeFunctionsWebSocket(ArrangeActivity vc) {
        this.vc = vc;
    }

    public void connect(String ipPort) {
        URI uri;
        try {
            uri = new URI("ws://" + ipPort);
        } catch (URISyntaxException e) {
            uri = null;
        }
        if (uri == null || uri.getHost() == null) {
            report("Invalid address: " + ipPort);
            return;
        }
        URI target = uri;
        setState(ArrangeObjects.ConnectionState.CONNECTING, "Connecting to " + target + "...");
        // The library opens the connection on its own thread once connect() is called, and these
        // callbacks run on that thread.
        client = new WebSocketClient(target) {
            @Override public void onOpen(ServerHandshake handshake) {
                vc.runOnUiThread(() -> setState(ArrangeObjects.ConnectionState.CONNECTED, "Connected to " + target));
            }

            @Override public void onMessage(String message) {
                vc.runOnUiThread(() -> handleMessage(message));
            }

            @Override public void onClose(int code, String reason, boolean remote) {
                // A connection that never opened is closed with the reason it failed.
                String event = code == CloseFrame.NEVER_CONNECTED ? "Connection failed: " + reason
                        : "Disconnected (" + code + (reason.isEmpty() ? "" : ", " + reason) + ")";
                vc.runOnUiThread(() -> setState(ArrangeObjects.ConnectionState.DISCONNECTED, event));
            }

            @Override public void onError(Exception ex) {
                vc.runOnUiThread(() -> log("Error: " + ex));
            }
        };
        client.connect();
    }

    /**
     * Closing leads to onClose, which sets the state back to DISCONNECTED on the UI thread.
     */
    public void disconnect() {
        if (client != null) client.close();
    }

    /** Sends the user's play of one control; value is null for a toggle or transport press. */
    public void send(String type, String uid, Object value) {
        // A play made while disconnected or still connecting is dropped without notice.
        if (client == null || !client.isOpen()) return;
        try {
            JSONObject message = new JSONObject().put("type", type).put("uid", uid);
            if (value != null) message.put("value", value);
            client.send(message.toString());
        } catch (JSONException e) {
            log("Not sent: " + e.getMessage());
        }
    }

    private void setState(ArrangeObjects.ConnectionState state, String event) {
        vc.connectionState = state;
        // Every state but CONNECTED offers Connect, including CONNECTING.
        vc.connectButton.setText(state == ArrangeObjects.ConnectionState.CONNECTED ? "Disconnect" : "Connect");
        report(event);
    }

    private void report(String event) {
        vc.statusTextView.setText(event);
        log(event);
    }

    private void log(String line) {
        Log.d(TAG, line);
        // Locale.ROOT keeps the timestamp digits unlocalized. The post runs the scroll after the
        // appended text is laid out, so the view reaches the new last line.
        vc.logTextView.append(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + "  " + line + "\n");
        vc.logScrollView.post(() -> vc.logScrollView.fullScroll(View.FOCUS_DOWN));
    }

    private void handleMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);
            // optString gives "" for a missing type, which falls to the default branch. A
            // JSONException thrown by any handler is logged as a bad message.
            switch (message.optString("type")) {
                case "preset": onPreset(message); break;
                case "channel_focus": onChannelFocus(message); break;
                case "update": onUpdate(message); break;
                default: log("Unknown message: " + text);
            }
        } catch (JSONException e) {
            log("Bad message: " + text);
        }
    }

    private void onPreset(JSONObject preset) throws JSONException {
        String destId = preset.optString("dest_id");
        // A preset for any other destination is logged and changes nothing.
        if (!ArrangeObjects.TABLET_DEST_ID.equals(destId)) {
            log("Preset for " + destId + " ignored");
            return;
        }
        // A missing uuid throws here, before any cache is touched, and handleMessage then logs the
        // message as bad.
        vc.currentPresetUuid = preset.getString("uuid");
        vc.cachedFaders = list(preset, "faders");
        vc.cachedToggles = list(preset, "toggles");
        vc.cachedTransports = list(preset, "transports");
        vc.cachedBigTitle = preset.optString("big_title", null);
        vc.hasReceivedPreset = true;
        log("Preset " + vc.currentPresetUuid + " received");
        // The layout map is replaced with the saved slot of the new uuid, so positions from the
        // previous preset do not carry over.
        vc.layoutPositions.clear();
        vc.layoutPositions.putAll(vc.presetLayout.loadLayout(vc.currentPresetUuid));
        // In Channel Focus mode only the caches are refreshed, and no preset cards are drawn.
        if (!vc.channelFocusMode) {
            ArrangeUILayout.renderPresetWidgets(vc, vc.cachedFaders, vc.cachedToggles, vc.cachedTransports, vc.cachedBigTitle);
        }
        vc.statusTextView.setText(vc.presetStatus());
    }

    private void onChannelFocus(JSONObject focus) throws JSONException {
        vc.cachedFocusFaders = list(focus, "faders");
        vc.cachedFocusToggles = list(focus, "toggles");
        vc.cachedFocusFeedbacks = list(focus, "feedbacks");
        log("Channel Focus set received");
        // focusLayoutPositions is left as it is; only the cached lists change, and they are drawn
        // only in Channel Focus mode.
        if (vc.channelFocusMode) {
            ArrangeUILayout.renderChannelFocusWidgets(vc, vc.cachedFocusFaders, vc.cachedFocusToggles, vc.cachedFocusFeedbacks);
        }
    }

    /** One control's new value, text, label or on/off state. */
    private void onUpdate(JSONObject update) throws JSONException {
        String uid = update.getString("uid");
        // The cached JSON is updated even when no card is on screen, so the next render starts
        // from the latest values. data is null when no cached list holds the uid.
        JSONObject data = cachedControl(uid);
        for (String key : UPDATE_KEYS) {
            if (data != null && update.has(key)) data.put(key, update.get(key));
        }
        ArrangeCardView card = vc.cardRegistry.get(uid);
        if (card == null) return;
        View control = card.getControlView();
        // A value goes to whichever of the int or float interfaces the control implements; a
        // control with neither ignores it.
        if (update.has("value") && control instanceof UpdatableWidget) {
            ((UpdatableWidget) control).setValueFromNetwork(update.getInt("value"));
        }
        if (update.has("value") && control instanceof UpdatableWidgetF) {
            ((UpdatableWidgetF) control).setValueFromNetworkF((float) update.getDouble("value"));
        }
        if (update.has("text") && control instanceof TextUpdatable) {
            ((TextUpdatable) control).setTextFromNetwork(update.getString("text"));
        }
        if (update.has("label")) card.setLabelFromNetwork(update.getString("label"));
        if (update.has("state") && control instanceof Button) {
            ArrangeUILayout.applyButtonStateRing((Button) control, update.getBoolean("state"));
        }
        // Every update that reaches a card flashes it, even one with keys the control cannot use.
        card.flashActivity();
    }

    /**
     * Searches the preset lists, then the focus lists, and returns the first control with the uid.
     * It returns the cached object itself, so onUpdate's puts change the cache. The preset lists
     * are null until a preset arrives and are skipped.
     */
    private JSONObject cachedControl(String uid) {
        for (List<JSONObject> controls : Arrays.asList(vc.cachedFaders, vc.cachedToggles, vc.cachedTransports,
                vc.cachedFocusFaders, vc.cachedFocusToggles, vc.cachedFocusFeedbacks)) {
            if (controls == null) continue;
            for (JSONObject control : controls) {
                if (uid.equals(control.optString("uid"))) return control;
            }
        }
        return null;
    }

    /**
     * A missing or non-array key gives an empty list, while an array element that is not an object
     * throws.
     */
    private static List<JSONObject> list(JSONObject message, String key) throws JSONException {
        List<JSONObject> controls = new ArrayList<>();
        JSONArray array = message.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) controls.add(array.getJSONObject(i));
        return controls;
    }
}
