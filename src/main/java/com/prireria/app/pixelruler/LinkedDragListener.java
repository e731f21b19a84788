/*
 * Moves a touched view and a linked second view together by the same raw pointer delta, and
 * reports the linked view's coordinate along one axis to an optional callback. The report is made
 * on every move and again on release. On release, only the touched view is reset to 0 on the cross
 * axis, so it returns to that screen edge while keeping its place along the drag axis. A spring is
 * sent to 0 on press and to 1 on release or cancel.
 */
package com.prireria.app.pixelruler;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.rebound.Spring;

public class LinkedDragListener implements View.OnTouchListener {

    /**
     * onPositionChanged receives the linked view and its y (vertical) or x coordinate. onDragEnd
     * follows the final position report on release.
     */
    public interface DragCallback {
        void onPositionChanged(View view, int pos);
        void onDragEnd();
    }

    private final WindowManager windowManager;
    private final View linkedView;
    /**
     * True reports y and resets the touched view's x on release. False reports x and resets y.
     */
    private final boolean vertical;
    private final Spring animator;

    private float lastRawX;
    private float lastRawY;
    /**
     * May stay null; every callback is guarded.
     */
    private DragCallback listener;

    public LinkedDragListener(WindowManager windowManager, boolean vertical, View linkedView,
                              Spring animator) {
        this.windowManager = windowManager;
        this.vertical = vertical;
        this.linkedView = linkedView;
        this.animator = animator;
    }

    public void setListener(DragCallback callback) {
        listener = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int axisPos;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animator.setEndValue(0.0);
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                WindowManager.LayoutParams layoutParams =
                        (WindowManager.LayoutParams) view.getLayoutParams();
                layoutParams.y += event.getRawY() - lastRawY;
                layoutParams.x += event.getRawX() - lastRawX;
                windowManager.updateViewLayout(view, layoutParams);

                // Both views use the same stored coordinates, because those are updated only after
                // both moves. Updating them earlier would give the linked view a zero delta.
                layoutParams = (WindowManager.LayoutParams) linkedView.getLayoutParams();
                layoutParams.y += event.getRawY() - lastRawY;
                layoutParams.x += event.getRawX() - lastRawX;
                windowManager.updateViewLayout(linkedView, layoutParams);

                // Read from the linked view's params, which now hold the moved position.
                axisPos = vertical
                        ? layoutParams.y
                        : layoutParams.x;
                if (listener != null) {
                    listener.onPositionChanged(linkedView, axisPos);
                }

                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animator.setEndValue(1.0);
                layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
                // Pins the touched view to the cross-axis edge, leaving its drag-axis coordinate
                // where the finger left it.
                if (vertical) {
                    layoutParams.x = 0;
                } else {
                    layoutParams.y = 0;
                }
                windowManager.updateViewLayout(view, layoutParams);

                // The linked view is not moved on release. Its current position is reported again
                // so the callback holds the final value before onDragEnd.
                layoutParams = (WindowManager.LayoutParams) linkedView.getLayoutParams();
                axisPos = vertical
                        ? layoutParams.y
                        : layoutParams.x;
                if (listener != null) {
                    listener.onPositionChanged(linkedView, axisPos);
                    listener.onDragEnd();
                }
                break;
        }
        return false;
    }
}
