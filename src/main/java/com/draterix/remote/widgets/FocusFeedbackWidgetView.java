/*
 * Draws a single line of text centred in the view in a monospace typeface, with its size kept in
 * sp and optionally derived from a saved pixel height. fittedSize measures text plus padding at a
 * given size; the owner can size the view from fittedSizePx or defaultFittedSizePx, and
 * setFontSize asks it to do so again through OnFitRequestListener. Text arriving through
 * setTextFromNetwork only triggers a redraw, not a refit.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

public class FocusFeedbackWidgetView extends View implements TextUpdatable {

    public static final float DEFAULT_FONT_SP = 32f;
    public static final float MIN_FONT_SP = 12f;

    private static final int TEXT_COLOR = Color.rgb(235, 235, 235);
    private static final float PADDING_DP = 8f;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private float fontSp = DEFAULT_FONT_SP;
    private OnFitRequestListener fitListener;

    public interface OnFitRequestListener {
        void onFitRequest();
    }

    public FocusFeedbackWidgetView(Context context, String initialText, int savedHeightPx) {
        super(context);
        this.text = initialText != null ? initialText : "";
        paint.setColor(TEXT_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);

        // The saved height scales the font against the height at the default size: a saved 90 px
        // over a default 60 px gives 32 × 1.5 = 48 sp, and a saved 15 px gives 8, raised to 12. A
        // saved height of 0 or less keeps the default.
        int defaultHeight = fittedSize(context, initialText, DEFAULT_FONT_SP)[1];
        if (savedHeightPx > 0 && defaultHeight > 0) {
            fontSp = Math.max(MIN_FONT_SP, DEFAULT_FONT_SP * savedHeightPx / defaultHeight);
        }

        applyFont();
    }

    public void setOnFitRequestListener(OnFitRequestListener listener) {
        this.fitListener = listener;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setFontWeight(String weight) {
        Typeface tf;
        // Null, empty and normal give regular weight; any unrecognised string falls through to the
        // semibold default.
        if (weight == null || weight.isEmpty() || "normal".equalsIgnoreCase(weight)) {
            tf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        } else if ("bold".equalsIgnoreCase(weight)) {
            tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        } else if ("super_bold".equalsIgnoreCase(weight)) {
            tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
            paint.setStrokeWidth(2f);
            // A stroke width shows only on a paint that also strokes.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else if ("thin".equalsIgnoreCase(weight)) {
            tf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
            paint.setStrokeWidth(0.5f);
        } else {
            tf = semiboldMono();
        }
        paint.setTypeface(tf);
        invalidate();
    }

    public float getFontSize() {
        return fontSp;
    }

    public void setFontSize(float sp) {
        // Sizes below 12 sp are raised to 12; the fit request lets the owner resize the view to
        // the new text size.
        fontSp = Math.max(MIN_FONT_SP, sp);
        applyFont();
        requestFit();
    }

    public int[] fittedSizePx() {
        return fittedSize(getContext(), text, fontSp);
    }

    public int[] defaultFittedSizePx() {
        return fittedSize(getContext(), text, DEFAULT_FONT_SP);
    }

    /**
     * Returns {width, height} in pixels including 8 dp padding on each side; height spans ascent
     * to descent, so it depends on the font size and not on which characters are shown.
     */
    public static int[] fittedSize(Context context, String text, float fontSp) {
        TextPaint paint = new TextPaint();
        paint.setTypeface(semiboldMono());
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, fontSp, context.getResources().getDisplayMetrics()));
        // Empty or null text is measured as a dash so the size includes one character, not padding
        // alone.
        String measured = text == null || text.isEmpty() ? "—" : text;
        Paint.FontMetrics fm = paint.getFontMetrics();
        int pad = dp(context, PADDING_DP) * 2;
        return new int[]{
                (int) Math.ceil(paint.measureText(measured)) + pad,
                (int) Math.ceil(fm.descent - fm.ascent) + pad
        };
    }

    @Override
    public void setTextFromNetwork(String text) {
        // Null and unchanged text are ignored, so repeated identical updates cause no redraw.
        if (text == null || text.equals(this.text)) return;
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text.isEmpty()) return;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so this centres the glyph box vertically; ascent −30 and descent 8
        // put the baseline 11 px below the centre.
        float y = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, getWidth() / 2f, y, paint);
    }

    private void applyFont() {
        // Sets the semibold typeface along with the text size.
        paint.setTypeface(semiboldMono());
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, fontSp, getResources().getDisplayMetrics()));
        invalidate();
    }

    private void requestFit() {
        if (fitListener != null) fitListener.onFitRequest();
    }

    private static Typeface semiboldMono() {
        // Weight 600 needs API 28; older versions use bold instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(Typeface.MONOSPACE, 600, false);
        }
        return Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    }

    private static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }
}
