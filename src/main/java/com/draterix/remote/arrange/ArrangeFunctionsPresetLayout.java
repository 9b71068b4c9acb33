/*
 * Stores card layouts by slot in a private SharedPreferences file. saveLayout turns each uid's
 * WidgetLayoutState into a nested JSON object and stores the whole slot as one string under the
 * slot key. loadLayout parses that string back into a fresh map. clearLayout and loadLayout do
 * nothing with a null key, so callers may pass the current preset uuid before one is known.
 */
package com.draterix.remote.arrange;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps each layout slot (a preset uuid, or "channel_focus") in the app's SharedPreferences, as a
 * JSON object of card states by uid.
 */
public class ArrangeFunctionsPresetLayout {

    private static final String TAG = "VCPresetLayout";
    private static final String PREFS_NAME = "arrange_layouts";

    private final SharedPreferences prefs;

    public ArrangeFunctionsPresetLayout(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the whole slot in one write, so uids missing from the map are dropped from storage.
     * If any put fails, the method returns before editing, and the slot already stored stays as it
     * was.
     */
    public void saveLayout(String key, Map<String, WidgetLayoutState> layout) {
        // There is no slot without a key, such as before any preset has arrived.
        if (key == null) return;
        JSONObject slot = new JSONObject();
        try {
            for (Map.Entry<String, WidgetLayoutState> entry : layout.entrySet()) {
                WidgetLayoutState s = entry.getValue();
                slot.put(entry.getKey(), new JSONObject().put("x", s.x).put("y", s.y).put("width", s.width)
                        .put("height", s.height).put("hidden", s.hidden).put("colorIndex", s.colorIndex)
                        .put("fine", s.fine).put("relative", s.relative));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Layout " + key + " not saved", e);
            return;
        }
        // apply() commits to memory at once and writes to disk in the background, so a following
        // loadLayout already sees the new string.
        prefs.edit().putString(key, slot.toString()).apply();
    }

    /** Returns a new map of the slot's card states, empty if it has none. */
    public Map<String, WidgetLayoutState> loadLayout(String key) {
        Map<String, WidgetLayoutState> layout = new HashMap<>();
        String json = key == null ? null : prefs.getString(key, null);
        if (json == null) return layout;
        try {
            JSONObject slot = new JSONObject(json);
            for (Iterator<String> uids = slot.keys(); uids.hasNext(); ) {
                String uid = uids.next();
                JSONObject o = slot.getJSONObject(uid);
                WidgetLayoutState s = new WidgetLayoutState();
                // Missing fields fall back to defaults: 0 for numbers, false for flags, -1 for
                // colorIndex and true for relative. For example {"x":40,"y":20} yields width 0 and
                // height 0, which addCard treats as having no saved size.
                s.x = o.optInt("x");
                s.y = o.optInt("y");
                s.width = o.optInt("width");
                s.height = o.optInt("height");
                s.hidden = o.optBoolean("hidden");
                s.colorIndex = o.optInt("colorIndex", -1);
                s.fine = o.optBoolean("fine");
                s.relative = o.optBoolean("relative", true);
                layout.put(uid, s);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Layout " + key + " unreadable", e);
        }
        return layout;
    }

    public void clearLayout(String key) {
        if (key != null) prefs.edit().remove(key).apply();
    }

    /**
     * Wipes every slot in the file, the preset slots and the channel_focus slot alike.
     */
    public void clearAllLayouts() {
        prefs.edit().clear().apply();
    }
}
