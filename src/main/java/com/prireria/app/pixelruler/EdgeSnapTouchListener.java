/*
 * Lets the user drag a window-manager view by its raw pointer movement, then on release snaps it
 * to the screen edges chosen by a bitmask. A spring is sent to 0 while the finger is down and to 1
 * on release or cancel. On each move, the change since the previous raw coordinate is added to the
 * view's LayoutParams, and that coordinate is then stored again. ACTION_DOWN must come first so
 * the stored coordinates hold a real starting point.
 */
package com.prireria.app.pixelruler;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.rebound.Spring;

public class EdgeSnapTouchListener implements View.OnTouchListener {

    private final WindowManager windowManager;
    private final Point screenSize;
    private final Spring animator;
    /**
     * Bit 0x01 enables horizontal snapping and bit 0x10 enables vertical snapping. Both bits can
     * be set at once.
     */
    private final int edgeFlags;
    /**
     * Gap in pixels kept between the snapped view and the screen edge it lands on.
     */
    private final int edgeMargin;

    /**
     * Only the delta between successive events moves the window, so the offset between the finger
     * and the view's origin stays fixed throughout the drag.
     */
    private float lastRawX;
    private float lastRawY;

    public EdgeSnapTouchListener(WindowManager windowManager, Point screenSize, int edgeFlags, int edgeMargin,
                                 Spring animator) {
        this.windowManager = windowManager;
        this.screenSize = screenSize;
        this.edgeFlags = edgeFlags;
        this.edgeMargin = edgeMargin;
        this.animator = animator;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animator.setEndValue(0.0);
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
                // Example: lastRawY 300 and new raw Y 320 give y += 20. The compound assignment
                // narrows the float sum to int, so any fraction is dropped.
                layoutParams.y += event.getRawY() - lastRawY;
                layoutParams.x += event.getRawX() - lastRawX;
                windowManager.updateViewLayout(view, layoutParams);
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animator.setEndValue(1.0);
                layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
                // 0x01: snap horizontally to the nearer screen edge
                if ((edgeFlags & 0x01) != 0) {
                    // The view's left edge, not its centre, is compared with half the screen
                    // width. Example: screen width 1080, x 600 > 540, view width 100, margin 16
                    // gives x = 964; otherwise x = 16.
                    layoutParams.x = layoutParams.x > screenSize.x / 2
                            ? screenSize.x - view.getWidth() - edgeMargin
                            : edgeMargin;
                }
                // 0x10: snap vertically to the nearer screen edge
                if ((edgeFlags & 0x10) != 0) {
                    layoutParams.y = layoutParams.y > screenSize.y / 2
                            ? screenSize.y - view.getHeight() - edgeMargin
                            : edgeMargin;
                }
                windowManager.updateViewLayout(view, layoutParams);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
