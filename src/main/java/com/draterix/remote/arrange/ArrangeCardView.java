/*
 * Wraps one bound control and its optional label in a transparent card with a rounded border that
 * can briefly flash green. onInterceptTouchEvent returns the activity's arrangeMode, so in arrange
 * mode the card's own touch listener gets the events and the control gets none. Sizing goes two
 * ways: FocusFeedbackWidgetView and TitleWidgetView controls scale their font size, while other
 * controls get new layout-param sizes, and the label width follows the width. bindControl must run
 * before any sizing; with no control bound, resizeBy, resetSize and scaleFocusFaderLength do
 * nothing. Hidden cards show dimmed in arrange mode and are removed from layout in live mode.
 */
package com.draterix.remote.arrange;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draterix.remote.widgets.FocusFeedbackWidgetView;
import com.draterix.remote.widgets.TitleWidgetView;

/**
 * One widget-card on the arrange canvas, with a rounded grey border. In arrange mode it captures
 * touches so drag/pinch/two-finger-long-press can rearrange it. In live mode touches pass straight
 * through to the real control.
 */
public class ArrangeCardView extends LinearLayout {

    private static final int RESTING_BORDER = Color.parseColor("#454545");
    private static final int ACTIVITY_GREEN = Color.parseColor("#00e676");
    /**
     * Pixel bounds used only by the pinch path through clampSize; resetSize, refitFeedback and
     * scaleFocusFaderLength apply sizes unclamped.
     */
    private static final int MIN_SIZE = 80, MAX_SIZE = 900;
    private static final long FLASH_DURATION_MS = 150L;
    private final ArrangeActivity vc;
    private final GradientDrawable borderDrawable = new GradientDrawable();
    private View controlView;
    private TextView labelView;
    /**
     * Sizes given at bind time; they are used by resetSize and scaleFocusFaderLength, and returned
     * by the getters while no control is bound.
     */
    private int defaultWidth, defaultHeight;
    private boolean hidden = false;

    // Activity flash state.
    private boolean isFlashing = false;
    /**
     * When false, the resting stroke is transparent, so only activity flashes draw a border.
     */
    private boolean restingBorderVisible = true;

    private final Runnable revertBorder = () -> {
        borderDrawable.setStroke(dp(1), restingBorderColor());
        isFlashing = false;
    };

    public ArrangeCardView(Context context, ArrangeActivity vc) {
        super(context);
        this.vc = vc;
        setOrientation(VERTICAL);
        borderDrawable.setColor(Color.TRANSPARENT);
        borderDrawable.setStroke(dp(1), RESTING_BORDER);
        borderDrawable.setCornerRadius(dp(8));
        setBackground(borderDrawable);
    }

    /**
     * During a flash only the flag is stored; revertBorder picks up the new resting colour when
     * the flash ends.
     */
    public void setRestingBorderVisible(boolean visible) {
        this.restingBorderVisible = visible;
        if (!isFlashing) {
            borderDrawable.setStroke(dp(1), restingBorderColor());
        }
    }

    private int restingBorderColor() {
        return restingBorderVisible ? RESTING_BORDER : Color.TRANSPARENT;
    }

    public void flashActivity() {
        if (!vc.activityRingEnabled) return;
        // Cancelling and reposting extends a flash. For example, flashes at 0 ms and 100 ms keep
        // the border green until 250 ms.
        removeCallbacks(revertBorder);
        // The 3dp stroke is set only on the first flash of a run; later calls only push the revert
        // back.
        if (!isFlashing) {
            borderDrawable.setStroke(dp(3), ACTIVITY_GREEN);
            isFlashing = true;
        }
        postDelayed(revertBorder, FLASH_DURATION_MS);
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds; at density 2.0, dp(3) gives 6 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return vc.arrangeMode; // capture touches in arrange mode; pass through to the control in live mode
    }

    public void bindControl(View control, TextView label, int defaultWidth, int defaultHeight) {
        this.controlView = control;
        this.labelView = label;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
    }

    /** Resize by scaling the font size of feedback/title widgets, otherwise the control's layout size. */
    public void resizeBy(float scaleFactor) {
        if (controlView == null) return;
        if (controlView instanceof FocusFeedbackWidgetView) {
            FocusFeedbackWidgetView f = (FocusFeedbackWidgetView) controlView;
            f.setFontSize(f.getFontSize() * scaleFactor);
            return;
        }
        if (controlView instanceof TitleWidgetView) {
            TitleWidgetView t = (TitleWidgetView) controlView;
            t.setFontSize(t.getFontSize() * scaleFactor);
            return;
        }
        ViewGroup.LayoutParams cp = controlView.getLayoutParams();
        // A layout width of 0 or less, such as WRAP_CONTENT or MATCH_PARENT, falls back to the
        // measured width.
        int curW = cp.width > 0 ? cp.width : controlView.getWidth();
        int curH = cp.height > 0 ? cp.height : controlView.getHeight();
        // Example: a width of 200 times a factor of 1.1 gives 220; 850 gives 935, clamped to 900;
        // 100 times 0.5 gives 50, raised to 80.
        applySize(clampSize(Math.round(curW * scaleFactor)), clampSize(Math.round(curH * scaleFactor)));
    }

    /** Reset to the default font size or default control size. */
    public void resetSize() {
        if (controlView instanceof FocusFeedbackWidgetView) {
            ((FocusFeedbackWidgetView) controlView).setFontSize(FocusFeedbackWidgetView.DEFAULT_FONT_SP);
            return;
        }
        if (controlView instanceof TitleWidgetView) {
            ((TitleWidgetView) controlView).setFontSize(TitleWidgetView.DEFAULT_FONT_SP);
            return;
        }
        // Restores the sizes stored by bindControl; with no control bound, applySize returns
        // early.
        applySize(defaultWidth, defaultHeight);
    }

    public void refitFeedback() {
        int[] fitted = null;
        if (controlView instanceof FocusFeedbackWidgetView) {
            fitted = ((FocusFeedbackWidgetView) controlView).fittedSizePx();
        } else if (controlView instanceof TitleWidgetView) {
            fitted = ((TitleWidgetView) controlView).fittedSizePx();
        } else {
            return;
        }
        // Wrap or match constants are no size, so the laid-out size is the old one then.
        int oldW = getCurrentControlWidth() > 0 ? getCurrentControlWidth() : controlView.getWidth();
        int oldH = getCurrentControlHeight() > 0 ? getCurrentControlHeight() : controlView.getHeight();
        // fitted[0] and fitted[1] are applied as width and height.
        applySize(fitted[0], fitted[1]);
        controlView.invalidate();
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lp;
            // Shifts the card by half the growth so it stays centred, and clamps at 0. Example:
            // leftMargin 100, width 200 fitted to 260 gives 70; fitted to 160 gives 120.
            params.leftMargin = Math.max(0, params.leftMargin - (fitted[0] - oldW) / 2);
            params.topMargin = Math.max(0, params.topMargin - (fitted[1] - oldH) / 2);
            setLayoutParams(params);
        }
    }

    public int scaleFocusFaderLength(float multiplier) {
        if (controlView == null) return 0;
        ViewGroup.LayoutParams cp = controlView.getLayoutParams();
        // The old height is read the same way as in resizeBy, before the new height is applied.
        int oldH = cp.height > 0 ? cp.height : controlView.getHeight();
        int newH = Math.round(defaultHeight * multiplier);
        // The width always returns to the default; only the height is scaled.
        applySize(defaultWidth, newH);
        // Returns the height change. Example: default 300, multiplier 1.5 and old 300 give 450 and
        // return 150. An unbound card returns 0.
        return newH - oldH;
    }

    private void applySize(int w, int h) {
        if (controlView == null) return;
        ViewGroup.LayoutParams cp = controlView.getLayoutParams();
        cp.width = w;
        cp.height = h;
        controlView.setLayoutParams(cp);
        if (labelView != null) {
            ViewGroup.LayoutParams lp = labelView.getLayoutParams();
            // The label takes the control's width; its height is left as it was.
            lp.width = w;
            labelView.setLayoutParams(lp);
        }
    }

    /**
     * Update the on-screen label if this widget has one, otherwise update the button's own text.
     */
    public void setLabelFromNetwork(String label) {
        // A bound label wins over the button text, so a labelled button keeps its own text.
        if (labelView != null) {
            labelView.setText(label);
        } else if (controlView instanceof Button) {
            ((Button) controlView).setText(label);
        }
    }

    public View getControlView() { return controlView; }
    /**
     * These return the raw layout-param value, which can be a negative constant such as
     * WRAP_CONTENT rather than pixels.
     */
    public int getCurrentControlWidth() { return controlView != null ? controlView.getLayoutParams().width : defaultWidth; }
    public int getCurrentControlHeight() { return controlView != null ? controlView.getLayoutParams().height : defaultHeight; }

    private int clampSize(int v) { return Math.max(MIN_SIZE, Math.min(MAX_SIZE, v)); }

    public void setHiddenState(boolean hidden) {
        this.hidden = hidden;
        refreshVisibility();
    }

    public void refreshVisibility() {
        // In arrange mode a hidden card stays visible at 35% alpha so it can still be edited; in
        // live mode it is GONE.
        if (hidden) {
            setVisibility(vc.arrangeMode ? View.VISIBLE : View.GONE);
            setAlpha(vc.arrangeMode ? 0.35f : 1f);
        } else {
            setVisibility(View.VISIBLE);
            setAlpha(1f);
        }
    }
}
