/*
 * Checks how cards are arranged once the preset has loaded. A card's place lives in its
 * FrameLayout margins. A drag moves it freely, or snaps it to a 20 px grid when the grid is on. A
 * two-finger pinch resizes the control without opening the long-press menu, and the other finger
 * then drags on. The tests also check that leaving arrange mode persists positions across an
 * activity restart, and that clear and reset-all ask for confirmation before removing saved
 * layouts.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class LayoutTest extends ArrangeTestBase {

    private static FrameLayout.LayoutParams place(ArrangeCardView card) {
        return (FrameLayout.LayoutParams) card.getLayoutParams();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragSnapsToTheGridAndPinchResizes() {
        connect();
        ArrangeCardView card = vc.cardRegistry.get("fader_vocals");
        assertEquals(Color.TRANSPARENT, stroke(card)[1]);
        vc.arrangeButton.performClick();
        // Arrange mode gives each card a grey ring. Outside arrange mode the ring is transparent.
        assertEquals(Color.parseColor("#454545"), stroke(card)[1]);
        int left = place(card).leftMargin, top = place(card).topMargin;
        drag(card, 33, 7);
        // With the grid off, the card moves by exactly the drag distance.
        assertEquals(left + 33, place(card).leftMargin);
        vc.gridButton.performClick();
        drag(card, 47, 51);
        // Snapping rounds the final margin to the nearest multiple of 20. For example, left 110
        // plus 80 is 190, 190 / 20 = 9.5 rounds to 10, and the margin becomes 200.
        assertEquals(Math.round((left + 33 + 47) / 20f) * 20, place(card).leftMargin);
        assertEquals(Math.round((top + 7 + 51) / 20f) * 20, place(card).topMargin);
        assertEquals(place(card).leftMargin, vc.layoutPositions.get("fader_vocals").x);

        touch(card, MotionEvent.ACTION_DOWN, 100, 100);
        // The fingers start 500 px apart, then spread to 600 and to 1000 px over the two moves.
        touch2(card, SECOND_POINTER_DOWN, 100, 600, 100);
        touch2(card, MotionEvent.ACTION_MOVE, 100, 700, 100);
        touch2(card, MotionEvent.ACTION_MOVE, 100, 1100, 100);
        // A pinch held past the long-press time opens no menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(ShadowDialog.getLatestDialog());
        // The first finger lifts and the other drags on from where it is.
        left = place(card).leftMargin;
        // The first finger lifts. Its later moves go through the one-finger touch helper, as the
        // second finger.
        touch2(card, MotionEvent.ACTION_POINTER_UP, 100, 1100, 100);
        touch(card, MotionEvent.ACTION_MOVE, 1120, 100);
        touch(card, MotionEvent.ACTION_UP, 1120, 100);
        // Moving from 1100 to 1120 shifts the card by 20, which is already on the grid.
        assertEquals(left + 20, place(card).leftMargin);
        assertEquals(167, card.getCurrentControlWidth());
        assertEquals(667, card.getCurrentControlHeight());
        assertEquals(667, vc.layoutPositions.get("fader_vocals").height);
    }

    @Test
    public void leavingArrangeModeSavesTheLayoutForTheNextStart() {
        connect();
        vc.arrangeButton.performClick();
        drag(vc.cardRegistry.get("toggle_mute"), 300, 250);
        int left = place(vc.cardRegistry.get("toggle_mute")).leftMargin;
        // Leaving arrange mode is the step that saves the layout. It is followed by disconnect and
        // a full destroy.
        vc.arrangeButton.performClick();
        vc.connectButton.performClick();
        controller.pause().stop().destroy();

        // A new activity instance has to read the saved margin back from storage.
        startApp();
        connect();
        ArrangeCardView card = vc.cardRegistry.get("toggle_mute");
        assertEquals(left, place(card).leftMargin);
        assertEquals(200, card.getCurrentControlWidth());
    }

    @Test
    public void clearAndResetAskFirst() {
        connect();
        vc.arrangeButton.performClick();
        drag(vc.cardRegistry.get("fader_drums"), 40, 40);
        vc.arrangeButton.performClick();
        // Also saves the positions under channel_focus, so reset-all has a second layout to
        // remove.
        vc.presetLayout.saveLayout("channel_focus", vc.layoutPositions);

        vc.clearLayoutButton.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves the one entry saved for the dragged card.
        assertEquals(1, vc.presetLayout.loadLayout("preset-main-mix").size());
        vc.clearLayoutButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(vc.presetLayout.loadLayout("preset-main-mix").isEmpty());
        assertTrue(vc.layoutPositions.isEmpty());
        assertEquals("Cleared layout for preset-main-mix", vc.statusTextView.getText().toString());

        vc.resetAllLayoutsButton.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, vc.presetLayout.loadLayout("channel_focus").size());
        vc.resetAllLayoutsButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(vc.presetLayout.loadLayout("channel_focus").isEmpty());
        // Reset-all clears channel_focus too, not only the current preset.
        assertEquals("Reset ALL saved layouts (every preset + Channel Focus)", vc.statusTextView.getText().toString());
    }
}
