/*
 * Checks the long-press menu that arrange mode opens on a card. Two fingers held for 600 ms open a
 * list whose items name the current state, so picking "Fine: OFF" turns fine on. The tests also
 * check that fine, relative and hidden choices survive an activity restart and change how a fader
 * responds, and that a feedback card's colour picker and the focus fader's length option change
 * the card and are saved under channel_focus.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.draterix.remote.widgets.FaderWidgetView;
import com.draterix.remote.widgets.FeedbackColorPickerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class WidgetMenuTest extends ArrangeTestBase {

    /** Holds two fingers on the card until the menu opens. */
    private static void longPress(ArrangeCardView card) {
        touch(card, MotionEvent.ACTION_DOWN, 20, 20);
        touch2(card, SECOND_POINTER_DOWN, 20, 60, 20);
        // Holding still past the long-press time opens the menu. Movement, as in a pinch, would
        // open none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Opens the card's menu list and picks the item with that text. */
    private void choose(ArrangeCardView card, String item) {
        longPress(card);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by their label text, so a label that has changed would click
            // nothing.
            if (item.equals(list.getItemAtPosition(i))) list.performItemClick(list, i, i);
        }
        // Runs the click's posted work before the caller checks the widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuChoicesChangeTheCardAndAreKept() {
        connect();
        vc.arrangeButton.performClick();
        ArrangeCardView card = vc.cardRegistry.get("fader_vocals");
        FaderWidgetView fader = (FaderWidgetView) card.getControlView();
        choose(card, "Fine: OFF");
        assertTrue(fader.isFineEnabled());
        choose(card, "Relative: ON");
        assertTrue(!fader.isRelativeEnabled());
        choose(card, "Hide");
        // In arrange mode a hidden card stays visible but dimmed to 0.35. It turns GONE only once
        // arrange mode ends.
        assertEquals(0.35f, card.getAlpha(), 0.001f);
        vc.arrangeButton.performClick();
        assertEquals(View.GONE, card.getVisibility());

        // Destroying and rebuilding the activity proves the choices come back from storage, not
        // from memory.
        controller.pause().stop().destroy();
        startApp();
        connect();
        FaderWidgetView restored = (FaderWidgetView) vc.cardRegistry.get("fader_vocals").getControlView();
        assertTrue(restored.isFineEnabled());
        assertTrue(!restored.isRelativeEnabled());
        assertEquals(View.GONE, vc.cardRegistry.get("fader_vocals").getVisibility());

        // In fine mode a drag moves the value a tenth as far.
        vc.arrangeButton.performClick();
        choose(vc.cardRegistry.get("fader_vocals"), "Show");
        vc.arrangeButton.performClick();
        touch(restored, MotionEvent.ACTION_DOWN, 50, 300);
        touch(restored, MotionEvent.ACTION_UP, 50, 80);
        // Dragging from 300 to 80 is 220 px, which in fine mode adds round(220 / 220 * 12.7) = 13,
        // so the value goes from 64 to 77.
        assertEquals(64 + Math.round(220f / 220 * 12.7f), (int) ReflectionHelpers.getField(restored, "value"));
    }

    @Test
    public void feedbackColourAndFocusFaderLength() {
        connect();
        vc.channelFocusButton.performClick();
        vc.arrangeButton.performClick();
        ArrangeCardView feedback = vc.cardRegistry.get("feedback_gain");
        // Moves the feedback card down 500 px, so it sits below focus_gain and is pushed down when
        // the fader grows.
        drag(feedback, 0, 500);
        longPress(feedback);
        ViewGroup picker = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) picker.getChildAt(2)).getChildAt(4).performClick();
        Paint paint = ReflectionHelpers.getField(feedback.getControlView(), "paint");
        assertEquals(FeedbackColorPickerView.COLORS[4], paint.getColor());

        int feedbackTop = ((FrameLayout.LayoutParams) feedback.getLayoutParams()).topMargin;
        choose(vc.cardRegistry.get("focus_gain"), "Length ×1.5");
        // Length ×1.5 takes the 400 px fader to 600.
        assertEquals(600, vc.cardRegistry.get("focus_gain").getCurrentControlHeight());
        // The 200 px the fader grew by pushes the card below it down by the same amount.
        assertEquals(feedbackTop + 200, ((FrameLayout.LayoutParams) feedback.getLayoutParams()).topMargin);
        vc.arrangeButton.performClick();

        WidgetLayoutState gain = vc.presetLayout.loadLayout("channel_focus").get("focus_gain");
        WidgetLayoutState text = vc.presetLayout.loadLayout("channel_focus").get("feedback_gain");
        // Leaving arrange mode saved the new height, the colour index and the shifted top margin.
        assertArrayEquals(new int[]{600, 4, feedbackTop + 200}, new int[]{gain.height, text.colorIndex, text.y});
    }
}
