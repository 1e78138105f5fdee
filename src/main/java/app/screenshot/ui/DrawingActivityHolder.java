/*
 * Keeps a reference to the drawing activity and is typed as a ShapeListener, declaring nothing
 * beyond its constructor.
 */
package app.screenshot.ui;

import com.draroza.screenshot.activity.DrawingActivity;

import app.extra.shape.ShapeListener;

public class DrawingActivityHolder implements ShapeListener {
    public final DrawingActivity activity;

    public DrawingActivityHolder(DrawingActivity activity) {
        this.activity = activity;
    }
}
