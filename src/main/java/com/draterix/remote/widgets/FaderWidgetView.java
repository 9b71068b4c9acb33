/*
 * Holds an integer value from 0 to 127 as a vertical fader, draws it as a filled bar with a
 * glowing line and dot at the level, and turns vertical drags into new values. Touch events go
 * from onTouchEvent into updateFromTouch, which picks fine, relative or absolute mapping, stores
 * the clamped result, redraws, gives a short vibration on reaching an end, and reports to the
 * listener at most once per 40 ms while moving. Values arriving through setValueFromNetwork are
 * ignored during a drag and are recorded as already sent, so they are not sent back.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FaderWidgetView extends FrameLayout implements UpdatableWidget {

    /**
     * Minimum gap between listener calls during a move; touch down and touch up pass forceSend and
     * skip this wait.
     */
    private static final long SEND_THROTTLE_MS = 40;

    /**
     * Band kept free at the top and bottom of the view in absolute mode; in the drag modes the
     * band height between the pads is the divisor.
     */
    private static final int PAD_HEIGHT_DP = 90;
    /**
     * In fine mode a drag across the whole active band moves the value by a tenth of the range,
     * about 12.7 steps.
     */
    private static final float FINE_SENSITIVITY = 0.1f;

    // Performance toggles: set to true to disable the corresponding costly effect.
    private static final boolean DEBUG_DISABLE_GLOW          = false;
    private static final boolean DEBUG_DISABLE_GRADIENT_FILL = false;

    private final Paint bgPaint         = new Paint();
    private final Paint fillPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint     = new Paint();
    private final Paint glowLinePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final String uid;
    private final int    fillColor;

    private int     value;
    /**
     * -1 lies outside 0..127, so the first value produced by a touch always counts as unsent.
     */
    private int     lastSentValue  = -1;
    private long    lastSendTime   = 0;
    /**
     * True from touch down until up or cancel; network updates are dropped meanwhile so they don't
     * fight the finger.
     */
    private boolean isDragging     = false;
    /**
     * Remembers whether the value was last at 0 or 127, so the vibration fires once on arriving at
     * an end and not on every move that stays there.
     */
    private boolean atEdge         = false;
    private boolean isFine         = false;

    private boolean isRelative       = true;
    /**
     * Finger position and value captured at touch down; the relative and fine modes measure the
     * drag from these.
     */
    private float   dragStartY;
    private int     dragStartValue;

    private final Vibrator vibrator;
    private OnValueChangeListener listener;

    public interface OnValueChangeListener {
        void onValueChanged(int value);
    }

    public FaderWidgetView(Context context, String uid, int colorArgb, int initialValue) {
        super(context);
        this.uid       = uid;
        this.value     = clamp(initialValue);
        this.fillColor = colorArgb;
        this.vibrator  = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        setWillNotDraw(false);

        bgPaint.setColor(Color.parseColor("#3a3a3a"));

        borderPaint.setColor(Color.TRANSPARENT);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);

        glowLinePaint.setColor(colorArgb);
        glowLinePaint.setStrokeWidth(6f);

        dotPaint.setColor(0xFFFFFFFF);

        // Shadow layers make the glow, and the view switches to software rendering because
        // hardware rendering does not draw shadow layers on lines and circles on every Android
        // version.
        if (!DEBUG_DISABLE_GLOW) {
            glowLinePaint.setShadowLayer(18f, 0f, 0f, colorArgb);
            dotPaint.setShadowLayer(10f, 0f, 0f, colorArgb);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    public String getUid() { return uid; }

    public void setOnValueChangeListener(OnValueChangeListener l) {
        this.listener = l;
    }
	
	public void toggleFine() {isFine = !isFine;}
	public void toggleRelative() {isRelative = !isRelative;}
	public boolean isFineEnabled() {return isFine;}
	public boolean isRelativeEnabled() {return isRelative;}

    @Override
	public void setValueFromNetwork(int newValue) {
        // A drag in progress wins over remote updates.
        if (isDragging) return;
        this.value = clamp(newValue);
        // Counting the remote value as sent stops the next touch update from sending it straight
        // back unless it changes.
        this.lastSentValue = this.value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Value maps linearly to height with an 8 px floor so the line stays visible at 0; with h
        // = 400, 127 gives fillTop 0 and 0 gives fillTop 392.
        float fillHeight = Math.max(8f, h * (value / 127f));
        float fillTop    = h - fillHeight;

        // The gradient runs from fully transparent at the bottom to alpha 115 at the level, and is
        // rebuilt on every draw because its top end follows fillTop.
        if (!DEBUG_DISABLE_GRADIENT_FILL) {
            // Fill gradient (trasparente in basso → colore verso l'alto)
            fillPaint.setShader(new LinearGradient(0, h, 0, fillTop,
                    Color.argb(0,   Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)),
                    Color.argb(115, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)),
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, fillTop, w, h, fillPaint);
        }

        // Linea + punto luminosi
        canvas.drawLine(0, fillTop, w, fillTop, glowLinePaint);
        canvas.drawCircle(w / 2f, fillTop, 10f, dotPaint);

        // Bordo arrotondato
        canvas.drawRoundRect(1, 1, w - 1, h - 1, 8f, 8f, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                isDragging = true;
                dragStartY     = event.getY();
                dragStartValue = value;
                // In relative and fine modes y equals dragStartY here, so the value does not jump;
                // in absolute mode it jumps to the finger. The forced send reports the press at
                // once.
                updateFromTouch(event.getY(), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getY(), false);
                return true;
            case MotionEvent.ACTION_UP:
                // Forced so the release position goes out even inside the throttle window.
                updateFromTouch(event.getY(), true);
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel sends nothing further; the value stays at the last touched position.
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Other actions are consumed as well.
        return true;
    }

    private void updateFromTouch(float y, boolean forceSend) {
        int padHeightPx = dpToPx(PAD_HEIGHT_DP);
        float activeTop    = padHeightPx;
        float activeBottom = getHeight() - padHeightPx;
        float activeHeight = activeBottom - activeTop;
        // Both ends keep a 90 dp pad. If the view is too short for that, its whole height (at
        // least 1) is the band, so the divisions stay finite.
        if (activeHeight <= 0) {
            activeTop = 0;
            activeBottom = getHeight();
            activeHeight = Math.max(1, getHeight());
        }

        int newValue;
        // Fine is checked first, so with both flags on the fine mapping is used and the relative
        // flag is not consulted.
        if (isFine) {
            // Fine: come relative, ma con sensibilità ridotta
            float deltaY  = y - dragStartY;
            float deltaPct = -deltaY / activeHeight;
            // With a 640 px band, dragging up 64 px from 60 gives 60 + 0.1 × 0.1 × 127 = 61.27,
            // rounded to 61.
            newValue = clamp(Math.round(dragStartValue + deltaPct * FINE_SENSITIVITY * 127f));
        } else if (isRelative) {
            // Relative: trascinando verso l'alto il valore sale
            float deltaY   = y - dragStartY;
            float deltaPct = -deltaY / activeHeight;
            // Upward motion gives a negative deltaY, hence the sign flip; the same drag gives 60 +
            // 0.1 × 127 = 72.7, rounded to 73.
            newValue = clamp(Math.round(dragStartValue + deltaPct * 127f));
        } else {
            // Absolute: sincronizza touch con posizione fader
            float clampedY = Math.max(activeTop, Math.min(activeBottom, y));
            // The finger is clamped into the band, with the top mapping to 127 and the bottom to
            // 0; y = 500 in a band from 180 to 820 gives 1 − 0.5 = 0.5, then 63.5, rounded to 64.
            newValue = clamp(Math.round((1f - (clampedY - activeTop) / activeHeight) * 127f));
        }

        // Redraw and edge check run only on a real change.
        if (newValue != value) {
            value = newValue;
            invalidate();
            checkEdgeHaptic();
        }

        long now = System.currentTimeMillis();
        boolean throttleOk = forceSend || (now - lastSendTime >= SEND_THROTTLE_MS);
        // Sends only when the value differs from what was last sent or received, the throttle
        // allows it and a listener is set.
        if (value != lastSentValue && throttleOk && listener != null) {
            lastSentValue = value;
            lastSendTime  = now;
            listener.onValueChanged(value);
        }
    }

    private void checkEdgeHaptic() {
        boolean nowAtEdge = (value == 0 || value == 127);
        if (nowAtEdge && !atEdge && vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        atEdge = nowAtEdge;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Every stored value passes through here, including constructor and network input.
     */
    private int clamp(int v) { return Math.max(0, Math.min(127, v)); }
}
