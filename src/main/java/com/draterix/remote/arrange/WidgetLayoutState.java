/*
 * One card's saved layout and widget menu choices, kept as plain public fields that the layout
 * store writes per preset and reads back on the next start.
 */
package com.draterix.remote.arrange;

/**
 * A card's saved place (left and top margins in px), control size in px, hidden flag and widget
 * menu choices.
 */
public class WidgetLayoutState {
    public int x, y, width, height;
    public boolean hidden;
    /** Index into FeedbackColorPickerView.COLORS, or -1 for the widget's own colour. */
    public int colorIndex = -1;
    /** Fader modes, as the fader widgets start: fine off, relative on. */
    public boolean fine, relative = true;
}
