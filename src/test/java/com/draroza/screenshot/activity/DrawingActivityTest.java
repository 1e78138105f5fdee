/*
 * Draws on a 200 by 100 white image through DrawingActivity's tool handlers and touches on its
 * CanvasView. The tests then check saved pixels or the shapes the view holds. open writes the
 * image and passes its path in the intent. drag maps image points to view points with the view's
 * matrix before sending down, move and up events. latestDialog idles the looper so a dialog just
 * shown can be read. The tests cover a rectangle and text saved under a new name, two
 * auto-numbered stamps, and an empty save name being refused.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.android.graphics.CanvasView;
import com.draroza.screenshottouch.R;

import app.base.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import graphics.shape.BitmapShape;
import graphics.shape.TextShape;

/**
 * The blur tool is not driven here: under Robolectric RenderScript's natives do nothing, so a
 * blur would leave the pixels as they were.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingActivityTest {

    private File image;

    private DrawingActivity open() throws IOException {
        image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(image);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("path", image.getAbsolutePath())).setup().get();
        // Idling runs work the activity posted to the main looper during setup before the test
        // touches the canvas.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A finger from one point of the image to another. */
    private static void drag(CanvasView view, float fromX, float fromY, float toX, float toY) {
        // updateMatrix is called first so the mapping uses the current matrix. mapPoints then
        // turns both image points into view coordinates in place, as the pairs at indexes 0-1 and
        // 2-3.
        view.updateMatrix();
        float[] p = {fromX, fromY, toX, toY};
        view.matrix.mapPoints(p);
        // The down time is 0 and the event times are 0, 10 and 20 ms, keeping the gesture in
        // order. The last argument is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rectangleAndTextAreSavedUnderANewName() throws IOException {
        DrawingActivity activity = open();
        // Full opacity and no fill draw only an opaque outline. The check below reads its left
        // edge at x 10.
        activity.settings.opacity = 255;
        activity.settings.fillType = false;
        activity.onClickRect();
        drag(activity.canvasView, 10, 10, 60, 60);

        activity.settings.text = "Hi";
        activity.onClickText();
        // The text dialog is accepted as shown, keeping the text Hi set above.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.canvasView.setTextSize(40);
        // The text starts up and left of the finger, here at 120, 40.
        float x = 120 + TextShape.OFFSET_X;
        float y = 40 + TextShape.OFFSET_Y;
        drag(activity.canvasView, x, y, x, y);

        activity.onClickSave();
        AlertDialog saveDialog = latestDialog();
        ((EditText) saveDialog.findViewById(R.id.save_name)).setText("drawn");
        // Save as new writes drawn.png next to the source image and finishes the activity.
        saveDialog.findViewById(R.id.save_as_new).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap saved = BitmapFactory.decodeFile(new File(image.getParent(), "drawn.png").getPath());
        assertEquals(200, saved.getWidth());
        // The left edge of the rectangle, some pixel of the text, and an untouched corner.
        assertNotEquals(Color.WHITE, saved.getPixel(10, 35));
        boolean textDrawn = false;
        // The search covers the area right of and below where the text starts, and stops at the
        // first pixel that is not white.
        for (int i = 120; i < 200 && !textDrawn; i++) {
            for (int j = 40; j < 100 && !textDrawn; j++) {
                textDrawn = saved.getPixel(i, j) != Color.WHITE;
            }
        }
        assertTrue(textDrawn);
        // 90,90 lies outside the rectangle from 10,10 to 60,60 and left of the text at x 120, so
        // it must stay white.
        assertEquals(Color.WHITE, saved.getPixel(90, 90));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stampsPlacedWithAutoIncrementAreNumberedOneAndTwo() throws IOException {
        DrawingActivity activity = open();
        activity.onClickStamp();
        AlertDialog dialog = latestDialog();
        ((CheckBox) dialog.findViewById(R.id.stamp_auto_increment)).setChecked(true);
        GridView grid = dialog.findViewById(R.id.stamp_grid);
        grid.performItemClick(null, 0, 0);

        // A drag that starts and ends at the same point is a tap that places one stamp.
        drag(activity.canvasView, 50, 50, 50, 50);
        drag(activity.canvasView, 150, 50, 150, 50);

        Bitmap one = BitmapFactory.decodeResource(activity.getResources(), R.drawable.stamp_1);
        Bitmap two = BitmapFactory.decodeResource(activity.getResources(), R.drawable.stamp_2);
        // Each placed stamp is a BitmapShape. sameAs compares its pixels with the stamp_1 and
        // stamp_2 drawables, so the first tap got 1 and the second 2.
        assertEquals(2, activity.canvasView.shapes.size());
        assertTrue(((BitmapShape) activity.canvasView.shapes.get(0)).bitmap.sameAs(one));
        assertTrue(((BitmapShape) activity.canvasView.shapes.get(1)).bitmap.sameAs(two));
    }

    @Test
    public void anEmptySaveNameIsRefused() throws IOException {
        DrawingActivity activity = open();
        activity.onClickSave();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.save_name)).setText("");
        dialog.findViewById(R.id.save_as_new).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The refused name leaves the dialog open and the activity running, with only a toast
        // about the empty input.
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.input_value_empty), ShadowToast.getTextOfLatestToast());
    }
}
