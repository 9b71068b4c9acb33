/*
 * Stand-in for the desktop app that the tablet remote controls: a small WebSocket server, not the
 * real desktop app. It serves the presets and the Channel Focus set of presets.json, keeps every
 * control's state, passes fader values on to the other tablets, flips toggles and transports for
 * every tablet, and makes feedback texts from the state it holds.
 */
package desktop;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DesktopStandIn extends WebSocketServer {

    public static final String DEFAULT_DATA = "stubs/desktop/presets.json";

    private final List<JSONObject> presets = new ArrayList<>();
    private final JSONObject channelFocus;
    /** Every control of the data by uid; these are the objects that the served messages hold. */
    private final Map<String, JSONObject> controls = new HashMap<>();
    private final List<JSONObject> feedbacks = new ArrayList<>();

    public DesktopStandIn(InetSocketAddress address, String dataFile) throws IOException, JSONException {
        super(address);
        setReuseAddr(true);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray presetArray = data.getJSONArray("presets");
        for (int i = 0; i < presetArray.length(); i++) {
            JSONObject preset = presetArray.getJSONObject(i).put("type", "preset");
            presets.add(preset);
            index(preset, "faders", "toggles", "transports");
        }
        channelFocus = data.getJSONObject("channel_focus").put("type", "channel_focus");
        index(channelFocus, "faders", "toggles", "feedbacks");
        JSONArray feedbackArray = channelFocus.getJSONArray("feedbacks");
        for (int i = 0; i < feedbackArray.length(); i++) {
            JSONObject feedback = feedbackArray.getJSONObject(i);
            feedbacks.add(feedback.put("text", feedbackText(feedback)));
        }
    }

    private void index(JSONObject message, String... keys) throws JSONException {
        for (String key : keys) {
            JSONArray array = message.getJSONArray(key);
            for (int i = 0; i < array.length(); i++) controls.put(array.getJSONObject(i).getString("uid"), array.getJSONObject(i));
        }
    }

    /** One key of a control's state, such as its "value" or "state". */
    public synchronized Object state(String uid, String key) {
        return controls.get(uid).opt(key);
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("tablet connected: " + conn.getRemoteSocketAddress());
        for (JSONObject preset : presets) conn.send(preset.toString());
        conn.send(channelFocus.toString());
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        System.out.println("received: " + text);
        try {
            JSONObject message = new JSONObject(text);
            String uid = message.getString("uid");
            JSONObject control = controls.get(uid);
            if (control == null) {
                System.out.println("unknown control " + uid);
                return;
            }
            switch (message.getString("type")) {
                case "fader":
                case "focus_fader":
                    control.put("value", message.get("value"));
                    JSONObject update = update(uid).put("value", control.get("value"));
                    for (WebSocket other : getConnections()) {
                        if (other != conn) other.send(update.toString());
                    }
                    break;
                case "toggle":
                case "transport":
                    boolean state = !control.optBoolean("state");
                    control.put("state", state);
                    JSONObject flipped = update(uid).put("state", state);
                    if (control.has("label_on")) flipped.put("label", state ? control.getString("label_on") : control.getString("label"));
                    broadcast(flipped.toString());
                    break;
                default:
                    System.out.println("unknown message type");
                    return;
            }
            for (JSONObject feedback : feedbacks) {
                if (uid.equals(feedback.getString("source"))) {
                    feedback.put("text", feedbackText(feedback));
                    broadcast(update(feedback.getString("uid")).put("text", feedback.getString("text")).toString());
                }
            }
        } catch (JSONException e) {
            System.out.println("bad message: " + e.getMessage());
        }
    }

    /** A feedback's text: its format applied to the value or state of its source control. */
    private String feedbackText(JSONObject feedback) throws JSONException {
        JSONObject source = controls.get(feedback.getString("source"));
        Object state = source.has("value") ? source.getDouble("value") : source.opt("state");
        return String.format(Locale.ROOT, feedback.getString("format"), state);
    }

    private static JSONObject update(String uid) throws JSONException {
        return new JSONObject().put("type", "update").put("uid", uid);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("tablet disconnected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("desktop stand-in listening on " + getAddress());
    }

    /** Arguments: [port, default 8765] [data file, default stubs/desktop/presets.json]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new DesktopStandIn(new InetSocketAddress("127.0.0.1", port), args.length > 1 ? args[1] : DEFAULT_DATA).start();
    }
}
