/*
 * Shows a preset's title as one centred, bold, white line whose font is sized in sp. The
 * constructor applies the default font, measures the natural height, and, when a saved height is
 * given, scales the font by saved over natural height. setFontSize clamps to the feedback widget's
 * minimum font and then asks the fit listener to resize the view. The owner reads the new size
 * through fittedSizePx.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The preset's big title: one line of bold text sized in sp. As with FocusFeedbackWidgetView, the
 * owner sizes the view from fittedSizePx and resizes it when onFitRequest fires.
 */
public class TitleWidgetView extends TextView {

    public static final float DEFAULT_FONT_SP = 22f;

    private float fontSp = DEFAULT_FONT_SP;
    private FocusFeedbackWidgetView.OnFitRequestListener fitListener;

    public TitleWidgetView(Context context, String title, int savedHeightPx) {
        super(context);
        setText(title);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // Applied before measuring, so fittedSizePx below reports the height at the default size.
        applyFont();
        // A saved height scales the default font size, as for feedbacks.
        int defaultHeight = fittedSizePx()[1];
        if (savedHeightPx > 0 && defaultHeight > 0) {
            // For example, a natural height of 30 px and a saved height of 60 px give 22 * 60 / 30
            // = 44 sp. The float constant keeps the division from truncating, and MIN_FONT_SP is
            // the floor.
            fontSp = Math.max(FocusFeedbackWidgetView.MIN_FONT_SP, DEFAULT_FONT_SP * savedHeightPx / defaultHeight);
            applyFont();
        }
    }

    public void setOnFitRequestListener(FocusFeedbackWidgetView.OnFitRequestListener listener) {
        this.fitListener = listener;
    }

    public float getFontSize() {
        return fontSp;
    }

    public void setFontSize(float sp) {
        fontSp = Math.max(FocusFeedbackWidgetView.MIN_FONT_SP, sp);
        applyFont();
        // Fires only after the new size is applied, so the listener's fittedSizePx call measures
        // the new font.
        if (fitListener != null) fitListener.onFitRequest();
    }

    /** Returns {width, height} in px of the title at its current font size. */
    public int[] fittedSizePx() {
        // UNSPECIFIED specs let the single line take its natural size, whatever the current layout
        // allows.
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return new int[]{getMeasuredWidth(), getMeasuredHeight()};
    }

    private void applyFont() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSp);
    }
}
