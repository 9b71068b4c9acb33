/*
 * Checks the preset widgets over a live socket. The right preset is picked for this tablet, and
 * fader drags reach the desktop state. Absolute mode maps a touch on a short fader straight to a
 * value. Values sent by a second client move this tablet's faders and feedbacks without this
 * tablet sending them back. Toggles show the state the desktop returns, and Channel Focus swaps in
 * its own card set. Private widget fields are read by reflection, and replies are awaited with
 * waitUntil.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.Button;

import com.draterix.remote.widgets.FaderWidgetView;
import com.draterix.remote.widgets.FocusFaderWidgetView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PresetWidgetsTest extends ArrangeTestBase {

    /** A second tablet on the stand-in, which keeps what it is sent. */
    private WebSocketClient otherTablet(List<String> received) throws Exception {
        // onMessage runs on the client's own thread, so the caller passes a thread-safe list.
        WebSocketClient tablet = new WebSocketClient(new URI("ws://127.0.0.1:" + desktop.getPort())) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) { received.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        // connectBlocking returns after the WebSocket handshake, so sends made right after it are
        // delivered.
        tablet.connectBlocking();
        return tablet;
    }

    private Object widget(String uid, String field) {
        // value and text are private fields of the control view, read by name through reflection.
        return ReflectionHelpers.getField(vc.cardRegistry.get(uid).getControlView(), field);
    }

    @Test
    public void thePresetForThisTabletIsShown() {
        connect();
        assertEquals(Arrays.asList("big_title", "fader_vocals", "fader_drums", "toggle_mute", "transport_play"),
                new ArrayList<>(vc.cardRegistry.keySet()));
        assertEquals("preset-main-mix", vc.currentPresetUuid);
        assertEquals("Connected — 2 faders, 1 toggles, 1 transports (dest_id=tablet-1)", vc.statusTextView.getText().toString());
        // The desktop data also has a preset for tablet-2, which this tablet logs and skips.
        assertTrue(vc.logTextView.getText().toString().contains("Preset for tablet-2 ignored"));
        // One canvas child per card, so no stale card from another set remains.
        assertEquals(vc.cardRegistry.size(), vc.canvasLayout.getChildCount());
    }

    @Test
    public void aFaderDragReachesTheDesktop() throws Exception {
        connect();
        FaderWidgetView fader = (FaderWidgetView) vc.cardRegistry.get("fader_vocals").getControlView();
        touch(fader, MotionEvent.ACTION_DOWN, 50, 300);
        touch(fader, MotionEvent.ACTION_MOVE, 50, 250);
        // touch idles after each event, so any send is queued before the value is read.
        touch(fader, MotionEvent.ACTION_UP, 50, 200);
        int value = (int) widget("fader_vocals", "value");
        // Dragging upward by 100 px raises the value above 64.
        assertTrue(value > 64);
        // The value is copied into a final local so the lambda can compare it while the socket
        // delivers the update.
        waitUntil(() -> Integer.valueOf(value).equals(desktop.state("fader_vocals", "value")));
    }

    @Test
    public void shortFadersInAbsoluteModeFollowTheTouch() {
        connect();
        ArrangeCardView card = vc.cardRegistry.get("fader_drums");
        FaderWidgetView fader = (FaderWidgetView) card.getControlView();
        // Scaling by 150/400 brings the control to 150 px, as the wait below confirms.
        card.resizeBy(150f / 400);
        // Faders start in relative mode, so one toggle switches this fader to absolute.
        fader.toggleRelative();
        waitUntil(() -> fader.getHeight() == 150);
        // Without room for both pads the whole height is the band: 140 px of 150 is near the bottom.
        touch(fader, MotionEvent.ACTION_DOWN, 40, 140);
        assertEquals(8, (int) widget("fader_drums", "value"));

        vc.channelFocusButton.performClick();
        card = vc.cardRegistry.get("focus_gain");
        FocusFaderWidgetView focus = (FocusFaderWidgetView) card.getControlView();
        card.resizeBy(150f / 400);
        focus.toggleRelative();
        waitUntil(() -> focus.getHeight() == 150);
        // A touch 15 px from the top of the 150 px focus fader maps to 0.9.
        touch(focus, MotionEvent.ACTION_DOWN, 40, 15);
        assertEquals(0.9f, (float) widget("focus_gain", "value"), 0.0001f);
    }

    @Test
    public void desktopUpdatesMoveFadersAndFeedbacksWithoutEcho() throws Exception {
        connect();
        vc.channelFocusButton.performClick();
        vc.activityButton.performClick();
        List<String> received = new CopyOnWriteArrayList<>();
        WebSocketClient other = otherTablet(received);
        // The second client sends the updates through the desktop, which relays them to this
        // tablet.
        other.send("{\"type\":\"fader\",\"uid\":\"fader_drums\",\"value\":5}");
        other.send("{\"type\":\"focus_fader\",\"uid\":\"focus_gain\",\"value\":0.25}");
        waitUntil(() -> "Gain 0.25".equals(widget("feedback_gain", "text")));
        // With Activity on, the updated feedback card's ring turns green.
        assertEquals(Color.parseColor("#00e676"), stroke(vc.cardRegistry.get("feedback_gain"))[1]);
        assertEquals(0.25f, (float) widget("focus_gain", "value"), 0.0001f);
        // Leaving Channel Focus rebuilds the preset cards, and fader_drums keeps the relayed 5.
        vc.channelFocusButton.performClick();
        assertEquals(5, (int) widget("fader_drums", "value"));
        // The tablet sent nothing back, so the other tablet got only the feedback text.
        Thread.sleep(200);
        waitUntil(() -> true);
        // Counts only messages containing update, so other traffic does not affect the check.
        assertEquals(1, received.stream().filter(m -> m.contains("update")).count());
        other.closeBlocking();
    }

    @Test
    public void aToggleTapComesBackAsItsNewState() {
        connect();
        vc.activityButton.performClick();
        ArrangeCardView card = vc.cardRegistry.get("transport_play");
        Button play = (Button) card.getControlView();
        play.performClick();
        // The label changes only when the desktop's reply arrives, which is why the test waits for
        // Stop.
        waitUntil(() -> "Stop".equals(play.getText().toString()));
        assertEquals(4, stroke(play)[0]);
        // With Activity ON the card flashes green.
        assertEquals(Color.parseColor("#00e676"), stroke(card)[1]);
        Button mute = (Button) vc.cardRegistry.get("toggle_mute").getControlView();
        mute.performClick();
        // The mute ring goes to 4 px when on and back to 0 px after the second tap's reply.
        waitUntil(() -> stroke(mute)[0] == 4);
        mute.performClick();
        waitUntil(() -> stroke(mute)[0] == 0);
    }

    @Test
    public void channelFocusWaitsForAPresetThenShowsItsSet() {
        // Before any preset arrives, the button stays OFF and only the status explains why.
        vc.channelFocusButton.performClick();
        assertEquals("Channel Focus: no preset received yet", vc.statusTextView.getText().toString());
        assertEquals("Channel Focus: OFF", vc.channelFocusButton.getText().toString());
        connect();
        vc.channelFocusButton.performClick();
        assertEquals(Arrays.asList("focus_gain", "focus_solo", "feedback_gain", "feedback_solo"),
                new ArrayList<>(vc.cardRegistry.keySet()));
        assertEquals("Channel Focus — 1 faders, 1 toggles, 2 feedbacks", vc.statusTextView.getText().toString());
        assertEquals("Solo false", widget("feedback_solo", "text"));
        vc.channelFocusButton.performClick();
        // Turning Channel Focus off restores the preset's cards.
        assertTrue(vc.cardRegistry.containsKey("fader_vocals"));
    }
}
