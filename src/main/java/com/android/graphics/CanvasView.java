/*
 * Shows one bitmap scaled to fit the view and turns touch gestures into shapes on top of it. Each
 * touch is mapped back through the inverse matrix into image pixels. ACTION_DOWN creates the shape
 * for the current mode, ACTION_MOVE reshapes it, and ACTION_UP finishes it and appends it to the
 * list. Blur is the exception: it turns the dragged rectangle into a blurred patch instead. onDraw
 * paints the image and the shapes through the fitting matrix, while getDrawnBitmap paints the same
 * shapes on a copy without it. Undo pops the list and setBitmap empties it.
 */
package com.android.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draroza.screenshot.activity.DrawingActivity;

import app.extra.shape.ShapeListener;
import app.screenshot.AppSettings;
import graphics.shape.BitmapShape;
import graphics.shape.BlurShape;
import graphics.shape.Shape;
import graphics.shape.TextShape;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an image fitted into the view and lets the finger draw shapes on it. Shapes are kept in
 * pixels of the image, so getDrawnBitmap gives them at the image's own size.
 */
public class CanvasView extends View {

    /**
     * The tools. LINE, RECTANGLE and CIRCLE draw an arrow, a rounded rectangle or an ellipse when
     * the settings say so.
     */
    public enum Mode {
        /**
         * The order matters. DrawingActivity stores ordinals 0 to 3 and restores them through
         * values(), matching its pen, line, rectangle and circle buttons. Moving a constant
         * changes what a saved setting brings back.
         */
        PEN, LINE, RECTANGLE, CIRCLE, TEXT, BLUR, STAMP
    }

    /**
     * Colour, opacity, fill, shape variants, the text and auto increment are read from here when
     * a shape starts.
     */
    public AppSettings.DrawingSettings settings;
    public ShapeListener listener;
    public Mode mode = Mode.PEN;
    /**
     * Stroke width is in image pixels. A width of 10 on an image shown at half size therefore
     * looks 5 pixels wide on screen.
     */
    public int strokeWidth = 10;
    public int blurRadius = 20;
    public int textSize = 70;
    /**
     * A drawable id that is decoded for every stamp placed. endShape may advance it when auto
     * increment is on.
     */
    public int stampResourceId;

    public Bitmap bitmap;
    /**
     * The shapes in drawing order. Undo removes from the end, and both onDraw and getDrawnBitmap
     * paint front to back.
     */
    public final List<Shape> shapes = new ArrayList<Shape>();
    // The shape under the finger; it joins shapes when the finger lifts.
    public Shape current;
    /**
     * The image coordinates of ACTION_DOWN. They are the fixed corner of rectangles, the start of
     * lines and the centre of circles.
     */
    public float startX, startY;
    // Image to view and back.
    public final Matrix matrix = new Matrix();
    public final Matrix inverse = new Matrix();

    public CanvasView(Context context) {
        super(context);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The old shapes are dropped because their coordinates are pixels of the previous image.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        shapes.clear();
        invalidate();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setPaintStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setStampResourceId(int stampResourceId) {
        this.stampResourceId = stampResourceId;
    }

    /**
     * Takes away the last shape; false when there is none.
     */
    public boolean undo() {
        // An empty list leaves the view untouched and reports false.
        if (shapes.isEmpty()) {
            return false;
        }
        shapes.remove(shapes.size() - 1);
        invalidate();
        return true;
    }

    /**
     * A new bitmap: the image with every shape drawn on it.
     */
    public Bitmap getDrawnBitmap() {
        // The copy is mutable because a Canvas needs a mutable bitmap. The shapes are drawn
        // without the fitting matrix, so they land at the image's full resolution.
        Bitmap drawn = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(drawn);
        for (Shape shape : shapes) {
            shape.draw(canvas);
        }
        return drawn;
    }

    /**
     * The image fills the view as far as it can keep its shape, centred.
     */
    public void updateMatrix() {
        // For example, a 2000×1000 image in a 1000×1000 view gets scale 0.5. It is shown 1000×500,
        // moved down 250 to centre it.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.invert(inverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // The matrix is recomputed on every draw, so a change of view size needs no extra
        // handling.
        updateMatrix();
        canvas.save();
        // Concatenating the matrix lets the image and the shapes be drawn in image pixels.
        canvas.concat(matrix);
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (Shape shape : shapes) {
            shape.draw(canvas);
        }
        // The shape still being dragged is not in the list yet, so it is drawn on top separately.
        if (current != null) {
            current.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            // Without an image the touch is not consumed and can reach other views.
            return false;
        }
        // With the scale of 0.5 and the 250 offset above, a touch at view point (500, 500) maps to
        // image point (1000, 500).
        updateMatrix();
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        float x = point[0];
        float y = point[1];

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                current = startShape(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    moveShape(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    // The final point is applied before endShape, so a quick lift still shapes to
                    // where the finger left.
                    moveShape(x, y);
                    endShape(x, y);
                }
                // Clearing current removes the live preview, including the grey blur outline that
                // is never added to the list.
                current = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
        }
        invalidate();
        // Returning true after ACTION_DOWN keeps MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    public Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(settings.color);
        // setColor also replaces the alpha with the colour's own, so the opacity has to be applied
        // after it.
        paint.setAlpha(settings.opacity);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Only closed shapes can be filled.
        boolean filled = settings.fillType && (mode == Mode.RECTANGLE || mode == Mode.CIRCLE);
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        return paint;
    }

    public Shape startShape(float x, float y) {
        Path path = new Path();
        switch (mode) {
            case TEXT: {
                TextShape shape = new TextShape(createPaint(), path);
                shape.text = settings.text;
                shape.textPaint.setAntiAlias(true);
                shape.textPaint.setColor(settings.textColor);
                shape.textPaint.setAlpha(settings.textOpacity);
                shape.textPaint.setTextSize(textSize);
                shape.x = x;
                shape.y = y;
                return shape;
            }
            case STAMP: {
                // The filter flag smooths the stamp when the canvas scales it. The stamp image is
                // decoded anew for each stamp placed.
                BitmapShape shape = new BitmapShape(new Paint(Paint.FILTER_BITMAP_FLAG), path);
                shape.bitmap = BitmapFactory.decodeResource(getResources(), stampResourceId);
                shape.x = x;
                shape.y = y;
                return shape;
            }
            case BLUR: {
                // While dragging, the region shows as a thin outline.
                Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
                outline.setStyle(Paint.Style.STROKE);
                outline.setColor(Color.GRAY);
                // The width is in image pixels, so it is divided by the scale to look about 2
                // pixels wide on screen. At scale 0.5 it becomes 4. The max() keeps a zero scale
                // from a view of zero size out of the division.
                outline.setStrokeWidth(2 / Math.max(0.01f, matrix.mapRadius(1)));
                return new Shape(outline, path);
            }
            default:
                // Pen continues from this point. Line, rectangle and circle reset the path on the
                // first move.
                path.moveTo(x, y);
                return new Shape(createPaint(), path);
        }
    }

    public void moveShape(float x, float y) {
        // Text and stamps are only positioned, so they follow the finger and keep no path.
        if (current instanceof TextShape) {
            ((TextShape) current).x = x;
            ((TextShape) current).y = y;
            return;
        }
        if (current instanceof BitmapShape) {
            ((BitmapShape) current).x = x;
            ((BitmapShape) current).y = y;
            return;
        }
        Path path = current.path;
        // The rectangle is normalised, so dragging up-left works too. For example, start (100,
        // 100) and finger (40, 160) give left 40, top 100, right 100, bottom 160.
        RectF rect = new RectF(Math.min(startX, x), Math.min(startY, y),
                Math.max(startX, x), Math.max(startY, y));
        switch (mode) {
            case PEN:
                path.lineTo(x, y);
                break;
            case LINE:
                // Rebuilding from the start on each move leaves only the latest line, not a trail
                // of lines.
                path.reset();
                path.moveTo(startX, startY);
                path.lineTo(x, y);
                if (settings.isLineArrow) {
                    // Two strokes 30 degrees off the line make the head at the end.
                    double angle = Math.atan2(y - startY, x - startX);
                    // With strokeWidth 10 the head is 30. For a line from (0, 0) to (100, 0) the
                    // two strokes end near (74, -15) and (74, 15).
                    float head = Math.max(strokeWidth * 3, 20);
                    for (double side : new double[]{Math.PI / 6, -Math.PI / 6}) {
                        path.moveTo(x, y);
                        path.lineTo((float) (x - head * Math.cos(angle + side)),
                                (float) (y - head * Math.sin(angle + side)));
                    }
                }
                break;
            case RECTANGLE:
                path.reset();
                if (settings.isRectRound) {
                    // The corner radius follows the stroke width, so width 10 rounds the corners
                    // by 30.
                    float radius = strokeWidth * 3;
                    path.addRoundRect(rect, radius, radius, Path.Direction.CW);
                } else {
                    path.addRect(rect, Path.Direction.CW);
                }
                break;
            case CIRCLE:
                path.reset();
                if (settings.isCircleEllipse) {
                    path.addOval(rect, Path.Direction.CW);
                } else {
                    // The circle is centred where the finger went down.
                    float radius = (float) Math.hypot(x - startX, y - startY);
                    path.addCircle(startX, startY, radius, Path.Direction.CW);
                }
                break;
            case BLUR:
                path.reset();
                path.addRect(rect, Path.Direction.CW);
                break;
        }
    }

    public void endShape(float x, float y) {
        if (mode == Mode.BLUR) {
            // The region is cut from what is drawn so far, kept inside the image.
            Rect region = new Rect(Math.round(Math.min(startX, x)), Math.round(Math.min(startY, y)),
                    Math.round(Math.max(startX, x)), Math.round(Math.max(startY, y)));
            // intersect clips the region to the image and returns false when there is no overlap.
            // A drag fully outside the image, or of zero width or height, therefore adds nothing.
            if (!region.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())
                    || region.isEmpty()) {
                return;
            }
            // The patch is cut from the rendered drawing, so earlier shapes under the region are
            // blurred with the image.
            Bitmap source = Bitmap.createBitmap(getDrawnBitmap(), region.left, region.top,
                    region.width(), region.height());
            BlurShape shape = new BlurShape(source, region.left, region.top, blurRadius,
                    new Paint(), new Path());
            // The largest left and top that keep the patch inside the image. A 200-pixel-wide
            // patch on a 1080-pixel image gives maxX 880.
            shape.maxX = bitmap.getWidth() - region.width();
            shape.maxY = bitmap.getHeight() - region.height();
            // The blur is computed once here, not on every draw.
            shape.blurred = BlurShape.blur(source, blurRadius);
            shapes.add(shape);
            return;
        }
        // A text shape with no text is discarded, so it cannot be undone as an invisible shape.
        if (current instanceof TextShape && TextUtils.isEmpty(((TextShape) current).text)) {
            return;
        }
        shapes.add(current);
        if (mode == Mode.STAMP && settings.autoIncrement) {
            // The next stamp in the list comes up; the last one stays.
            int index = DrawingActivity.stampIds.indexOf(stampResourceId);
            if (index >= 0 && index + 1 < DrawingActivity.stampIds.size()) {
                stampResourceId = DrawingActivity.stampIds.get(index + 1);
            }
        }
    }
}
