/*
 * Opens a card's menu, writes each choice into the layout state that ArrangeUILayout.stateOf
 * returns, and reapplies that state to the card. Feedback and title controls get a colour picker
 * popup. Other controls get a dialog built from two parallel lists of labels and actions, with
 * fine, relative and length choices added for faders. Changing a focus fader's length also shifts
 * the cards below it and records their new positions.
 */
package com.draterix.remote.arrange;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.draterix.remote.widgets.FaderWidgetView;
import com.draterix.remote.widgets.FeedbackColorPickerView;
import com.draterix.remote.widgets.FocusFaderWidgetView;
import com.draterix.remote.widgets.FocusFeedbackWidgetView;
import com.draterix.remote.widgets.TitleWidgetView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The widget menu that a two-finger long press opens in arrange mode: the colour picker popup for a
 * feedback or the title, a list of choices for other cards. Each choice goes into the card's
 * WidgetLayoutState, so it is saved with the layout and comes back with it.
 */
public class ContextMenuViewLogic {

    /** Focus fader lengths, as multiples of the default length. */
    private static final float[] LENGTHS = {0.5f, 1f, 1.5f, 2f};

    private final ArrangeActivity vc;

    public ContextMenuViewLogic(ArrangeActivity vc) {
        this.vc = vc;
    }

    public void showWidgetMenu(ArrangeCardView card, String uid) {
        // Fetching the state first creates it from the card's current place if none exists, so
        // every choice lands in the layout map of the current mode.
        WidgetLayoutState state = ArrangeUILayout.stateOf(vc, card, uid);
        View control = card.getControlView();
        if (control instanceof FocusFeedbackWidgetView || control instanceof TitleWidgetView) {
            new FeedbackColorPickerView(vc, state.hidden, new FeedbackColorPickerView.OnColorPickerListener() {
                @Override public void onHideShowClicked(boolean currentlyHidden) {
                    // currentlyHidden comes from the picker, and the new state is its opposite.
                    state.hidden = !currentlyHidden;
                    ArrangeUILayout.applyState(card, state);
                }

                @Override public void onResetSizeClicked() {
                    resetSize(card, state);
                }

                @Override public void onColorSelected(int colorIndex) {
                    state.colorIndex = colorIndex;
                    ArrangeUILayout.applyState(card, state);
                }
            }).showAsPopup(card);
            return;
        }
        // labels and actions are kept index for index, because the dialog reports only the chosen
        // position.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Labels are computed when the menu opens, so they show the state at that moment.
        labels.add(state.hidden ? "Show" : "Hide");
        actions.add(() -> state.hidden = !state.hidden);
        labels.add("Reset size");
        actions.add(() -> resetSize(card, state));
        if (control instanceof FaderWidgetView || control instanceof FocusFaderWidgetView) {
            labels.add(state.fine ? "Fine: ON" : "Fine: OFF");
            actions.add(() -> state.fine = !state.fine);
            labels.add(state.relative ? "Relative: ON" : "Relative: OFF");
            actions.add(() -> state.relative = !state.relative);
        }
        if (control instanceof FocusFaderWidgetView) {
            for (float length : LENGTHS) {
                labels.add("Length ×" + length);
                // Each lambda captures its own length value, so every item applies the multiple
                // shown on its label.
                actions.add(() -> setFocusFaderLength(card, state, length));
            }
        }
        new AlertDialog.Builder(vc)
                .setTitle(uid)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    actions.get(which).run();
                    // applyState follows every choice, so a toggled flag takes effect on the card
                    // at once; a choice that changes only the size is reapplied too.
                    ArrangeUILayout.applyState(card, state);
                })
                .show();
    }

    private void resetSize(ArrangeCardView card, WidgetLayoutState state) {
        card.resetSize();
        // The default size is read back after the reset, so the saved state no longer holds a
        // custom size.
        state.width = card.getCurrentControlWidth();
        state.height = card.getCurrentControlHeight();
    }

    /** Sets the fader's length and moves the cards below it by the change. */
    private void setFocusFaderLength(ArrangeCardView card, WidgetLayoutState state, float length) {
        // change is the value scaleFocusFaderLength returns, and it is added to the top margin of
        // each card below this one.
        int change = card.scaleFocusFaderLength(length);
        state.width = card.getCurrentControlWidth();
        state.height = card.getCurrentControlHeight();
        int top = ((FrameLayout.LayoutParams) card.getLayoutParams()).topMargin;
        for (Map.Entry<String, ArrangeCardView> entry : vc.cardRegistry.entrySet()) {
            ArrangeCardView other = entry.getValue();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) other.getLayoutParams();
            // Only cards whose top is below this card's top move, whatever their horizontal place.
            // With a change of -300, a card at top 100 goes to max(0, -200) = 0, so no card moves
            // above the canvas.
            if (lp.topMargin > top) {
                lp.topMargin = Math.max(0, lp.topMargin + change);
                other.setLayoutParams(lp);
                // Each moved card's y is written into its layout state, which is created if
                // needed, so the shift is saved with the layout.
                ArrangeUILayout.stateOf(vc, other, entry.getKey()).y = lp.topMargin;
            }
        }
    }
}
