/*
 * Builds the Arrange screen's view tree in code and turns cached control data into cards on the
 * canvas. build creates the views and stores them on the activity. renderPresetWidgets and
 * renderChannelFocusWidgets each clear the canvas and add one ArrangeCardView per control through
 * addCard. addCard sizes the card from its saved WidgetLayoutState or the defaults, places it at
 * its saved spot or through Placer, registers it by uid and attaches gestures that write into the
 * layout map of the current mode. stateOf and applyState are shared with the widget menu.
 */
package com.draterix.remote.arrange;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draterix.remote.widgets.FaderWidgetView;
import com.draterix.remote.widgets.FeedbackColorPickerView;
import com.draterix.remote.widgets.FocusFaderWidgetView;
import com.draterix.remote.widgets.FocusFeedbackWidgetView;
import com.draterix.remote.widgets.TitleWidgetView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The Arrange screen built in code: the toolbar, the status line, the card canvas over its grid
 * overlay and the log panel; and the cards of the preset and Channel Focus widgets.
 */
public final class ArrangeUILayout {

    /** Space between cards placed by default, and their distance from the canvas edges. */
    private static final int GAP = 20;
    /**
     * Default control sizes in pixels for a card with no saved size; addCard also passes them to
     * bindControl.
     */
    private static final int FADER_W = 100, FADER_H = 400, BUTTON_W = 200, BUTTON_H = 100;
    private static final int CARD_PADDING = 6;
    private static final int BUTTON_FILL = Color.parseColor("#2e2e2e");
    private static final int RING_ON = Color.parseColor("#00e676");
    /**
     * The title is a plain string in the preset, so its card is saved under this fixed key.
     */
    private static final String TITLE_UID = "big_title";

    private ArrangeUILayout() {}

    public static void build(ArrangeActivity vc) {
        LinearLayout root = new LinearLayout(vc);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#121212"));

        LinearLayout bar = new LinearLayout(vc);
        vc.ipEditText = new EditText(vc);
        vc.ipEditText.setHint("desktop ip:port");
        vc.ipEditText.setSingleLine(true);
        vc.ipEditText.setTextColor(Color.WHITE);
        vc.ipEditText.setHintTextColor(Color.GRAY);
        // The address field is a fixed 320 px wide.
        bar.addView(vc.ipEditText, new LinearLayout.LayoutParams(320, ViewGroup.LayoutParams.WRAP_CONTENT));
        vc.connectButton = toolbarButton(vc, bar, "Connect");
        vc.rescanButton = toolbarButton(vc, bar, "Rescan");
        vc.arrangeButton = toolbarButton(vc, bar, "Arrange: OFF");
        vc.gridButton = toolbarButton(vc, bar, "Grid: OFF");
        vc.activityButton = toolbarButton(vc, bar, "Activity: OFF");
        vc.channelFocusButton = toolbarButton(vc, bar, "Channel Focus: OFF");
        vc.logButton = toolbarButton(vc, bar, "Show Logging");
        vc.clearLayoutButton = toolbarButton(vc, bar, "Clear Layout");
        vc.resetAllLayoutsButton = toolbarButton(vc, bar, "Reset All Layouts");
        // The grid can only be toggled in arrange mode.
        vc.gridButton.setEnabled(false);
        vc.gridButton.setAlpha(0.35f);
        // The toolbar sits in a horizontal scroll view, so every button stays reachable when the
        // bar is wider than the screen.
        HorizontalScrollView barScroll = new HorizontalScrollView(vc);
        barScroll.addView(bar);
        root.addView(barScroll);

        vc.statusTextView = new TextView(vc);
        vc.statusTextView.setTextColor(Color.WHITE);
        vc.statusTextView.setPadding(12, 4, 12, 4);
        root.addView(vc.statusTextView);

        // The grid lies under the canvas, so the cards are drawn over it.
        FrameLayout canvasArea = new FrameLayout(vc);
        vc.gridOverlayView = new View(vc) {
            private final Paint paint = new Paint();

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setColor(Color.parseColor("#2a2a2a"));
                // Uses the gestures' GRID_SIZE, so the drawn lines match the grid the gestures
                // use, starting from the left and top edges.
                for (int x = 0; x < getWidth(); x += ArrangeFunctionsGestures.GRID_SIZE) canvas.drawLine(x, 0, x, getHeight(), paint);
                for (int y = 0; y < getHeight(); y += ArrangeFunctionsGestures.GRID_SIZE) canvas.drawLine(0, y, getWidth(), y, paint);
            }
        };
        vc.gridOverlayView.setVisibility(View.GONE);
        canvasArea.addView(vc.gridOverlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vc.canvasLayout = new FrameLayout(vc);
        canvasArea.addView(vc.canvasLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Weight 1 with zero height makes the canvas take all the height left after the toolbar,
        // the status line and the log panel.
        root.addView(canvasArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        vc.logTextView = new TextView(vc);
        vc.logTextView.setTypeface(Typeface.MONOSPACE);
        vc.logTextView.setTextColor(Color.LTGRAY);
        vc.logTextView.setPadding(12, 4, 12, 4);
        vc.logScrollView = new ScrollView(vc);
        vc.logScrollView.setBackgroundColor(Color.BLACK);
        vc.logScrollView.addView(vc.logTextView);
        vc.logScrollView.setVisibility(View.GONE);
        // The log panel starts hidden and, when shown, takes a fixed 240 px at the bottom.
        root.addView(vc.logScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));

        vc.setContentView(root);
    }

    private static Button toolbarButton(ArrangeActivity vc, LinearLayout bar, String text) {
        Button button = button(vc, text, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(4, 4, 4, 4);
        bar.addView(button, lp);
        return button;
    }

    /** A button of the screen's style, with its ring when on. */
    private static Button button(ArrangeActivity vc, String text, boolean on) {
        Button button = new Button(vc);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        // Every button gets its background here, so it has the screen's fill whether it starts on
        // or off.
        applyButtonStateRing(button, on);
        return button;
    }

    /** A green ring around a button whose toggle is on, none when off. */
    public static void applyButtonStateRing(Button button, boolean on) {
        // A new drawable is made on each call, so turning the ring off simply leaves the stroke
        // out.
        GradientDrawable background = new GradientDrawable();
        background.setColor(BUTTON_FILL);
        background.setCornerRadius(8f);
        if (on) background.setStroke(4, RING_ON);
        button.setBackground(background);
    }

    /** Resting borders show in arrange mode only; in live mode just the activity flash shows. */
    public static void toggleArrangeModeFlash(ArrangeActivity vc, boolean on) {
        for (ArrangeCardView card : vc.cardRegistry.values()) card.setRestingBorderVisible(on);
    }

    public static void renderPresetWidgets(ArrangeActivity vc, List<JSONObject> faders, List<JSONObject> toggles,
                                           List<JSONObject> transports, String bigTitle) {
        // Clearing first empties the canvas and the card registry, so each render rebuilds every
        // card from the cached data.
        Placer placer = clearCanvas(vc);
        Map<String, WidgetLayoutState> saved = vc.layoutPositions;
        if (bigTitle != null) {
            WidgetLayoutState state = saved.get(TITLE_UID);
            // The title gets the saved height, or 0 without a saved state, and its fitted size
            // becomes the default card size.
            TitleWidgetView title = new TitleWidgetView(vc, bigTitle, state != null ? state.height : 0);
            int[] size = title.fittedSizePx();
            // addCard returns the card, so the title's fit requests go to that card's
            // refitFeedback.
            title.setOnFitRequestListener(addCard(vc, placer, TITLE_UID, title, null, size[0], size[1], state)::refitFeedback);
        }
        for (JSONObject data : faders) {
            String uid = data.optString("uid");
            FaderWidgetView fader = new FaderWidgetView(vc, uid, color(data), data.optInt("value"));
            // The lambda keeps this data object, so send also writes each played value into the
            // cached JSON.
            fader.setOnValueChangeListener(value -> send(vc, "fader", data, value));
            addCard(vc, placer, uid, fader, label(vc, data), FADER_W, FADER_H, saved.get(uid));
        }
        // Toggles and transports use the same button card; only the message type sent on a press
        // differs.
        for (JSONObject data : toggles) addButtonCard(vc, placer, "toggle", data, saved);
        for (JSONObject data : transports) addButtonCard(vc, placer, "transport", data, saved);
    }

    public static void renderChannelFocusWidgets(ArrangeActivity vc, List<JSONObject> faders, List<JSONObject> toggles,
                                                 List<JSONObject> feedbacks) {
        Placer placer = clearCanvas(vc);
        Map<String, WidgetLayoutState> saved = vc.focusLayoutPositions;
        for (JSONObject data : faders) {
            String uid = data.optString("uid");
            // Focus faders take a float value, defaulting to 0, where preset faders take an int.
            FocusFaderWidgetView fader = new FocusFaderWidgetView(vc, uid, color(data), (float) data.optDouble("value", 0));
            // Plays go out with type focus_fader rather than fader.
            fader.setOnValueChangeListener(value -> send(vc, "focus_fader", data, value));
            addCard(vc, placer, uid, fader, label(vc, data), FADER_W, FADER_H, saved.get(uid));
        }
        for (JSONObject data : toggles) addButtonCard(vc, placer, "toggle", data, saved);
        for (JSONObject data : feedbacks) {
            String uid = data.optString("uid");
            WidgetLayoutState state = saved.get(uid);
            FocusFeedbackWidgetView feedback = new FocusFeedbackWidgetView(vc, data.optString("text"), state != null ? state.height : 0);
            feedback.setFontWeight(data.optString("weight"));
            int[] size = feedback.fittedSizePx();
            feedback.setOnFitRequestListener(addCard(vc, placer, uid, feedback, null, size[0], size[1], state)::refitFeedback);
        }
    }

    private static void addButtonCard(ArrangeActivity vc, Placer placer, String type, JSONObject data,
                                      Map<String, WidgetLayoutState> saved) {
        Button button = button(vc, data.optString("label"), data.optBoolean("state"));
        button.setOnClickListener(v -> send(vc, type, data, null));
        addCard(vc, placer, data.optString("uid"), button, null, BUTTON_W, BUTTON_H, saved.get(data.optString("uid")));
    }

    private static ArrangeCardView addCard(ArrangeActivity vc, Placer placer, String uid, View control, TextView label,
                                           int width, int height, WidgetLayoutState saved) {
        ArrangeCardView card = new ArrangeCardView(vc, vc);
        card.setPadding(CARD_PADDING, CARD_PADDING, CARD_PADDING, CARD_PADDING);
        // A saved size counts only when both sides are positive, so a half-filled state keeps the
        // default size. For example, a saved width of 150 with height 0 gives a 100 x 400 fader.
        boolean sized = saved != null && saved.width > 0 && saved.height > 0;
        // The label takes the control's width and wraps its height.
        if (label != null) card.addView(label, new LinearLayout.LayoutParams(sized ? saved.width : width, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(control, new LinearLayout.LayoutParams(sized ? saved.width : width, sized ? saved.height : height));
        // bindControl gets the default size, not the saved one.
        card.bindControl(control, label, width, height);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A saved card goes to its saved spot and gets its hidden, colour and fader flags. An
        // unsaved card is measured and placed by the Placer, so saved cards never advance the
        // Placer.
        if (saved != null) {
            lp.leftMargin = saved.x;
            lp.topMargin = saved.y;
            applyState(card, saved);
        } else {
            card.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            placer.place(lp, card.getMeasuredWidth(), card.getMeasuredHeight());
        }
        // The resting border follows arrange mode when the card is created; toggleArrangeModeFlash
        // changes it later for all cards.
        card.setRestingBorderVisible(vc.arrangeMode);
        vc.canvasLayout.addView(card, lp);
        // Registering by uid lets onUpdate and send find the card.
        vc.cardRegistry.put(uid, card);
        // The move and resize callbacks write into the layout map of the mode that is active
        // during the gesture, creating the entry on first use.
        vc.gestures.attachGestures(card, uid, (id, x, y) -> {
            WidgetLayoutState state = stateOf(vc, card, id);
            state.x = x;
            state.y = y;
        }, (id, w, h) -> {
            WidgetLayoutState state = stateOf(vc, card, id);
            state.width = w;
            state.height = h;
        });
        return card;
    }

    /** The card's entry in the map of the current mode, created from where the card is now. */
    static WidgetLayoutState stateOf(ArrangeActivity vc, ArrangeCardView card, String uid) {
        // channelFocusMode is read on each call, so the entry goes to whichever mode is active
        // then.
        Map<String, WidgetLayoutState> positions = vc.channelFocusMode ? vc.focusLayoutPositions : vc.layoutPositions;
        // computeIfAbsent creates the entry only once, from the card's current margins and control
        // size, so a first drag or menu choice starts from where the card really is rather than
        // from zeros. Later calls return the same object, which callers change in place.
        return positions.computeIfAbsent(uid, key -> {
            WidgetLayoutState state = new WidgetLayoutState();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
            state.x = lp.leftMargin;
            state.y = lp.topMargin;
            state.width = card.getCurrentControlWidth();
            state.height = card.getCurrentControlHeight();
            return state;
        });
    }

    /** Shows a card's hidden flag and widget menu choices. */
    static void applyState(ArrangeCardView card, WidgetLayoutState state) {
        card.setHiddenState(state.hidden);
        View control = card.getControlView();
        // A negative colorIndex means no colour was chosen and leaves the control's colour alone;
        // a non-negative one indexes COLORS directly.
        if (state.colorIndex >= 0) {
            int color = FeedbackColorPickerView.COLORS[state.colorIndex];
            if (control instanceof FocusFeedbackWidgetView) ((FocusFeedbackWidgetView) control).setTextColor(color);
            if (control instanceof TitleWidgetView) ((TitleWidgetView) control).setTextColor(color);
        }
        if (control instanceof FaderWidgetView) {
            FaderWidgetView fader = (FaderWidgetView) control;
            // The faders expose only toggles, so each flag is flipped only when it differs from
            // the saved one, and applying the same state twice changes nothing.
            if (fader.isFineEnabled() != state.fine) fader.toggleFine();
            if (fader.isRelativeEnabled() != state.relative) fader.toggleRelative();
        }
        if (control instanceof FocusFaderWidgetView) {
            FocusFaderWidgetView fader = (FocusFaderWidgetView) control;
            if (fader.isFineEnabled() != state.fine) fader.toggleFine();
            if (fader.isRelativeEnabled() != state.relative) fader.toggleRelative();
        }
    }

    /** Sends the user's play, keeps it in the cached data for the next render and flashes the card. */
    private static void send(ArrangeActivity vc, String type, JSONObject data, Object value) {
        String uid = data.optString("uid");
        // The message goes out first. A play made while disconnected is dropped by wsHandler.send,
        // but the cache update and flash still happen.
        vc.wsHandler.send(type, uid, value);
        try {
            // A toggle or transport press has a null value and leaves the cached data as it is.
            if (value != null) data.put("value", value);
        } catch (JSONException ignored) {
            // A float fader value is never NaN.
        }
        ArrangeCardView card = vc.cardRegistry.get(uid);
        if (card != null) card.flashActivity();
    }

    private static TextView label(ArrangeActivity vc, JSONObject data) {
        TextView label = new TextView(vc);
        label.setText(data.optString("label"));
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    private static int color(JSONObject data) {
        // A control without a colour gets the same green as the button ring.
        return Color.parseColor(data.optString("color", "#00e676"));
    }

    private static Placer clearCanvas(ArrangeActivity vc) {
        vc.canvasLayout.removeAllViews();
        vc.cardRegistry.clear();
        int width = vc.canvasLayout.getWidth();
        // Before the first layout pass the canvas width is 0, so the display width is used
        // instead.
        return new Placer(width > 0 ? width : vc.getResources().getDisplayMetrics().widthPixels);
    }

    /** Places cards with no saved place left to right in rows, so that none covers another. */
    private static final class Placer {
        private final int width;
        private int x = GAP, y = GAP, rowHeight;

        Placer(int width) { this.width = width; }

        void place(FrameLayout.LayoutParams lp, int w, int h) {
            // Wraps to a new row only when the row already has a card and this one would pass the
            // right edge, so a card wider than the canvas still takes a row of its own. For
            // example, with width 300 and cards 112 wide, the first goes at x 20 and the second at
            // 152. The third would end at 396, so it wraps to x 20, with y raised by the row
            // height plus 20.
            if (x > GAP && x + w > width) {
                x = GAP;
                y += rowHeight + GAP;
                rowHeight = 0;
            }
            lp.leftMargin = x;
            lp.topMargin = y;
            x += w + GAP;
            // rowHeight tracks the tallest card in the row, so the next row starts below all of
            // them.
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
