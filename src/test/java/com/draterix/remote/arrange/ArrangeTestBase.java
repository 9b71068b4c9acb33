/*
 * Shared fixture for the arrange tests. Before each test it starts a desktop server on an
 * ephemeral local port, waits until the port is bound, and builds a resumed ArrangeActivity. After
 * each test it stops the server. The helpers drive the main looper by hand: waitUntil polls a
 * condition while socket replies arrive on other threads, and the touch helpers synthesise one-
 * and two-finger MotionEvents. stroke reads a background's ring through the Robolectric shadow.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowGradientDrawable;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import desktop.DesktopStandIn;

/** Runs ArrangeActivity on a tablet screen beside the desktop stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class ArrangeTestBase {

    protected DesktopStandIn desktop;
    protected ActivityController<ArrangeActivity> controller;
    protected ArrangeActivity vc;

    @Before
    public void startDesktopAndApp() throws Exception {
        // Port 0 lets the OS pick a free port. getPort stays 0 until the socket is bound, which
        // the next wait relies on.
        desktop = new DesktopStandIn(new InetSocketAddress("127.0.0.1", 0), DesktopStandIn.DEFAULT_DATA);
        desktop.start();
        waitUntil(() -> desktop.getPort() != 0);
        startApp();
    }

    @After
    public void stopDesktop() throws Exception {
        // Waits up to 1000 ms for the server to close its connections.
        desktop.stop(1000);
    }

    protected void startApp() {
        // setup() runs create, start, resume and visible, so the view fields are ready. startApp
        // is also called again to simulate an app restart.
        controller = Robolectric.buildActivity(ArrangeActivity.class).setup();
        vc = controller.get();
    }

    /** Types the stand-in's address, taps Connect and waits for the preset. */
    protected void connect() {
        vc.ipEditText.setText("127.0.0.1:" + desktop.getPort());
        vc.connectButton.performClick();
        // The preset arrives over the socket on another thread, so the looper must keep running
        // until the flag flips.
        waitUntil(() -> vc.hasReceivedPreset);
    }

    /** Runs the UI thread until the condition holds, for at most 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the UI tasks posted so far, including those that socket threads posted, before
            // each check of the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void touch(View view, int action, float x, float y) {
        // The down time, event time and meta state are all 0. Coordinates are in the view's own
        // space.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs anything the event posted, such as a relayout after margins change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the card by (dx, dy) in arrange mode. */
    protected static void drag(ArrangeCardView card, float dx, float dy) {
        // Starts 10 px inside the card, so the touch lands on it and the card moves by the offset
        // between down and up.
        touch(card, MotionEvent.ACTION_DOWN, 10, 10);
        touch(card, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
        touch(card, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
    }

    /** A two-finger event with both fingers at height y. */
    protected static void touch2(View view, int action, float x1, float x2, float y) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = y;
        }
        // Pointer count 2, unit precision and no device, edge or source flags.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Unlike touch, this does not idle the looper. Callers run posted work themselves, for
        // example with idleFor.
        event.recycle();
    }

    /**
     * Packs pointer index 1 into the action's index bits, so the action is read as the second
     * finger going down or up.
     */
    protected static final int SECOND_POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    protected static final int SECOND_POINTER_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** The stroke of a button's or card's background, as {width, colour}. */
    protected static int[] stroke(View view) {
        ShadowGradientDrawable background = shadowOf((GradientDrawable) view.getBackground());
        // The cast requires the view's background to be a GradientDrawable. Otherwise a
        // ClassCastException is thrown.
        return new int[]{background.getStrokeWidth(), background.getStrokeColor()};
    }
}
