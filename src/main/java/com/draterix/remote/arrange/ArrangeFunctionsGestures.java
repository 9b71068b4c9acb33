package com.draterix.remote.arrange;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Arrange-mode gestures on a card: pinch-to-resize, finger-drag to move, two-finger long-press
 * for the widget menu -- see {@link ContextMenuViewLogic}.
 * Drag has no neighbor-pushing -- cards can overlap.
 */
public class ArrangeFunctionsGestures {

    static final int GRID_SIZE = 20; // snap-to-grid step in px

    private final ArrangeActivity vc;
    private final ContextMenuViewLogic alerts;

    public ArrangeFunctionsGestures(ArrangeActivity vc, ContextMenuViewLogic alerts) {
        this.vc = vc;
        this.alerts = alerts;
    }

    /**
     * Make {@code card} draggable + pinch-resizable in arrange mode. {@code onDragEnd} fires once on release;
     * {@code onResizeEnd} fires when the pinch ends (not per-frame during the gesture).
     */
    public void attachGestures(ArrangeCardView card, String uid, OnDragEndListener onDragEnd, OnResizeEndListener onResizeEnd) {
        // onScale runs every frame with the factor since the previous event, so resizeBy
        // compounds. The final size is reported only at onScaleEnd.
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(vc, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                card.resizeBy(detector.getScaleFactor());
                return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector detector) {
                onResizeEnd.onResizeEnd(uid, card.getCurrentControlWidth(), card.getCurrentControlHeight());
            }
        });

        card.setOnTouchListener(new View.OnTouchListener() {
            float startMarginX, startMarginY, startTouchX, startTouchY;
            Handler twoFingerHandler = new Handler(Looper.getMainLooper());
            Runnable twoFingerLongPressRunnable;
            private static final long TWO_FINGER_HOLD_DURATION = 500;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In live mode this returns false so the touch reaches the control.
                if (!vc.arrangeMode) return false;
                scaleDetector.onTouchEvent(event);
                // While a pinch is in progress, drag handling is skipped so the card doesn't also
                // move, and the widget menu's timer is cancelled: a pinch is not a long press.
                if (scaleDetector.isInProgress()) {
                    if (twoFingerLongPressRunnable != null) {
                        twoFingerHandler.removeCallbacks(twoFingerLongPressRunnable);
                        twoFingerLongPressRunnable = null;
                    }
                    return true;
                }

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the parent from taking over the gesture partway through a drag.
                        card.getParent().requestDisallowInterceptTouchEvent(true);
                        startMarginX = params.leftMargin;
                        startMarginY = params.topMargin;
                        // Raw screen coordinates are used so that moving the card does not shift
                        // the reference point.
                        startTouchX = event.getRawX();
                        startTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - startTouchX;
                        float dy = event.getRawY() - startTouchY;
                        // Margins are clamped at 0 on the left and top only. For example, with the
                        // grid on, 47 snaps to 40 and 51 snaps to 60.
                        params.leftMargin = Math.max(0, snap(startMarginX + dx));
                        params.topMargin = Math.max(0, snap(startMarginY + dy));
                        card.setLayoutParams(params);
                        return true;
                    case MotionEvent.ACTION_UP:
                        card.getParent().requestDisallowInterceptTouchEvent(false);
                        if (twoFingerLongPressRunnable != null) {
                            twoFingerHandler.removeCallbacks(twoFingerLongPressRunnable);
                            twoFingerLongPressRunnable = null;
                        }
                        // Fires on every release, even a tap with no movement.
                        onDragEnd.onDragEnd(uid, params.leftMargin, params.topMargin);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture does not report drag end, although the margins
                        // already moved stay on screen.
                        card.getParent().requestDisallowInterceptTouchEvent(false);
                        if (twoFingerLongPressRunnable != null) {
                            twoFingerHandler.removeCallbacks(twoFingerLongPressRunnable);
                            twoFingerLongPressRunnable = null;
                        }
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Second finger landed -- start the long-press timer.
                        if (event.getPointerCount() == 2) {
                            twoFingerLongPressRunnable = () -> alerts.showWidgetMenu(card, uid);
                            twoFingerHandler.postDelayed(twoFingerLongPressRunnable, TWO_FINGER_HOLD_DURATION);
                        }
                        return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Second finger lifted early -- cancel the menu.
                        if (twoFingerLongPressRunnable != null) {
                            twoFingerHandler.removeCallbacks(twoFingerLongPressRunnable);
                            twoFingerLongPressRunnable = null;
                        }
                        // The drag goes on from the finger that stays down, which is index 0 from
                        // the next event on.
                        int stay = event.getActionIndex() == 0 ? 1 : 0;
                        startMarginX = params.leftMargin;
                        startMarginY = params.topMargin;
                        startTouchX = event.getRawX() + event.getX(stay) - event.getX();
                        startTouchY = event.getRawY() + event.getY(stay) - event.getY();
                        return true;
                }
                return true;
            }

            private int snap(float value) {
                // Rounds to the nearest multiple of 20. For example, 29 becomes 20 and 30 becomes
                // 40.
                if (vc.gridVisible) return Math.round(value / GRID_SIZE) * GRID_SIZE;
                return Math.round(value);
            }
        });
    }

    /**
     * x and y are the card's left and top margins in px, after snapping.
     */
    public interface OnDragEndListener { void onDragEnd(String uid, int x, int y); }
    public interface OnResizeEndListener { void onResizeEnd(String uid, int w, int h); }
}
