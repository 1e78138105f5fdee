/*
 * Redraws the drawing activity at the toolbar position stored in its settings, the position
 * DrawingToolbarTouchListener saves while dragging; the third argument is always true.
 */
package app.screenshot.ui;

import com.draroza.screenshot.activity.DrawingActivity;

import app.screenshot.AppSettings;

public class DrawingRedrawRunnable implements Runnable {
    public final DrawingActivity activity;

    public DrawingRedrawRunnable(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AppSettings.DrawingSettings settings = activity.settings;
        activity.redraw(settings.left, settings.top, true);
    }
}
