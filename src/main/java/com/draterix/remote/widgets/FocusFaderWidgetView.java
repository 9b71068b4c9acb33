/*
 * Same vertical fader behaviour as the integer fader, but the value is a float from 0 to 1,
 * reported through a float listener and set remotely by setValueFromNetworkF. Touches go from
 * onTouchEvent to updateFromTouch, which maps the drag in fine, relative or absolute mode,
 * redraws, vibrates on reaching either end and reports at most once per 40 ms unless forced on
 * press or release. Remote values are dropped while a finger is down and are recorded as already
 * sent so they are not sent back.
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

public class FocusFaderWidgetView extends FrameLayout implements UpdatableWidgetF {

    /**
     * Minimum gap between listener calls during moves.
     */
    private static final long SEND_THROTTLE_MS  = 40;
    /**
     * In fine mode a drag across the whole band changes the value by 0.1.
     */
    private static final float FINE_SENSITIVITY = 0.1f;
    /**
     * Band kept free at each end in absolute mode; in the drag modes the band height is the
     * divisor.
     */
    private static final int   PAD_HEIGHT_DP    = 90;

    private static final boolean DEBUG_DISABLE_GLOW          = false;
    private static final boolean DEBUG_DISABLE_GRADIENT_FILL = false;

    private final Paint bgPaint         = new Paint();
    private final Paint fillPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint     = new Paint();
    private final Paint glowLinePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final String uid;
    private final int    fillColor;

    private float   value;
    /**
     * -1 is outside 0..1, so the first touch always counts as a change.
     */
    private float   lastSentValue = -1f;
    private long    lastSendTime  = 0;
    private boolean isDragging    = false;
    private boolean atEdge        = false;
    private boolean isFine        = false;
    /**
     * Relative mode is the default; fine is checked first, so it wins when both are on.
     */
    private boolean isRelative    = true;

    private float   dragStartY;
    private float   dragStartValue;

    private final Vibrator vibrator;
    private OnValueChangeListener listener;

    public interface OnValueChangeListener {
        void onValueChanged(float value);
    }

    public FocusFaderWidgetView(Context context, String uid, int colorArgb, float initialValue) {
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

        // The glow's shadow layers on lines and circles need software layer rendering.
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

    public void toggleFine()                    { isFine = !isFine; }
    public void toggleRelative()                { isRelative = !isRelative; }
    public boolean isFineEnabled()              { return isFine; }
    public boolean isRelativeEnabled()          { return isRelative; }

    @Override
    public void setValueFromNetworkF(float newValue) {
        // A drag in progress wins over remote updates.
        if (isDragging) return;
        this.value         = clamp(newValue);
        // Counting the remote value as sent stops the next touch update from sending it back
        // unless it changes.
        this.lastSentValue = this.value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Height is h times value with an 8 px floor; with h = 400 and value 0.25 the line sits at
        // y = 300.
        float fillHeight = Math.max(8f, h * value);
        float fillTop    = h - fillHeight;

        if (!DEBUG_DISABLE_GRADIENT_FILL) {
            // Transparent at the bottom rising to alpha 115 at the level; rebuilt each draw
            // because its top follows fillTop.
            fillPaint.setShader(new LinearGradient(0, h, 0, fillTop,
                    Color.argb(0,   Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)),
                    Color.argb(115, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)),
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, fillTop, w, h, fillPaint);
        }

        canvas.drawLine(0, fillTop, w, fillTop, glowLinePaint);
        canvas.drawCircle(w / 2f, fillTop, 10f, dotPaint);
        canvas.drawRoundRect(1, 1, w - 1, h - 1, 8f, 8f, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                isDragging     = true;
                dragStartY     = event.getY();
                dragStartValue = value;
                // Forced so the press is reported at once; relative and fine modes start from
                // dragStartValue, so only absolute mode jumps here.
                updateFromTouch(event.getY(), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getY(), false);
                return true;
            case MotionEvent.ACTION_UP:
                // Release is forced out past the throttle; cancel below sends nothing more.
                updateFromTouch(event.getY(), true);
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return true;
    }

    private void updateFromTouch(float y, boolean forceSend) {
        int padHeightPx    = dpToPx(PAD_HEIGHT_DP);
        float activeTop    = padHeightPx;
        float activeBottom = getHeight() - padHeightPx;
        float activeHeight = activeBottom - activeTop;
        // Both ends keep a 90 dp pad. A view too short for that falls back to its full height (at
        // least 1) as the band.
        if (activeHeight <= 0) {
            activeTop = 0;
            activeBottom = getHeight();
            activeHeight = Math.max(1, getHeight());
        }

        float newValue;
        if (isFine) {
            float deltaY   = y - dragStartY;
            float deltaPct = -deltaY / activeHeight;
            // With a 640 px band, dragging up 64 px from 0.5 gives 0.5 + 0.1 × 0.1 = 0.51.
            newValue = clamp(dragStartValue + deltaPct * FINE_SENSITIVITY);
        } else if (isRelative) {
            float deltaY   = y - dragStartY;
            float deltaPct = -deltaY / activeHeight;
            // The same drag gives 0.5 + 0.1 = 0.6; a full-band drag covers the whole range.
            newValue = clamp(dragStartValue + deltaPct);
        } else {
            float clampedY = Math.max(activeTop, Math.min(activeBottom, y));
            // The top of the band maps to 1 and the bottom to 0; y = 500 in a band from 180 to 820
            // gives 0.5.
            newValue = clamp(1f - (clampedY - activeTop) / activeHeight);
        }

        // Exact float comparison, so any change, however small, redraws and checks the edge.
        if (newValue != value) {
            value = newValue;
            invalidate();
            checkEdgeHaptic();
        }

        long now = System.currentTimeMillis();
        boolean throttleOk = forceSend || (now - lastSendTime >= SEND_THROTTLE_MS);
        // Sends only if the value differs from what was last sent or received, the throttle allows
        // it and a listener is set.
        if (value != lastSentValue && throttleOk && listener != null) {
            lastSentValue = value;
            lastSendTime  = now;
            listener.onValueChanged(value);
        }
    }

    private void checkEdgeHaptic() {
        // clamp makes 0 and 1 reachable exactly, so this catches both ends; the vibration fires on
        // arrival, not while staying there.
        boolean nowAtEdge = (value <= 0f || value >= 1f);
        if (nowAtEdge && !atEdge && vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        atEdge = nowAtEdge;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }
}
