/*
 * Lets the user drag the drawing toolbar. A press records the finger and toolbar positions. Each
 * move offsets the toolbar by how far the finger has travelled and, when the move is accepted,
 * saves that position in the drawing settings.
 */
package app.screenshot.ui;

import android.view.MotionEvent;
import android.view.View;

import com.draroza.screenshot.activity.DrawingActivity;

public class DrawingToolbarTouchListener implements View.OnTouchListener {
    public final DrawingActivity activity;
    public float startX, startY;
    public int originalLeft, originalTop;

    public DrawingToolbarTouchListener(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used, so the toolbar moving under the finger does not
                // change the measured distance.
                startX = event.getRawX();
                startY = event.getRawY();
                originalLeft = activity.toolbarView.getLeft();
                originalTop = activity.toolbarView.getTop();
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int)(event.getRawX() - startX);
                int deltaY = (int)(event.getRawY() - startY);
                // Example: a press at raw x 300 with left 50, then a move to 340, gives newLeft
                // 90.
                int newLeft = originalLeft + deltaX;
                int newTop = originalTop + deltaY;
                if (DrawingActivity.moveToolbarTo(activity, newLeft, newTop, false)) {
                    // Save current position as the new one
                    activity.settings.left = newLeft;
                    activity.settings.top = newTop;
                }
                break;
        }
        // Returning true for every event keeps the move events coming after the press.
        return true;
    }
}
