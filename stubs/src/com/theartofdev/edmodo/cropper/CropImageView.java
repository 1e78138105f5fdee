package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for CropImageView of the Android Image Cropper library, which no registry here serves.
 * A small working crop view with only the members the app calls, under the library's public names:
 * it shows the image turned by its rotation and a crop window over it (the whole image when the
 * ratio is free, else the largest window of the ratio, centred); dragging inside the window moves
 * it, dragging a corner resizes it; getCroppedImage() cuts the window out of the turned image.
 */
public class CropImageView extends View {

    public enum Guidelines {OFF, ON_TOUCH, ON}

    // Touches this close to a corner, in dp of the screen, resize the window.
    private static final float CORNER_SLOP_DP = 24;
    // The smallest window, in pixels of the image.
    private static final int MIN_SIZE = 16;

    private Bitmap bitmap;
    private int rotation;
    private boolean fixedAspectRatio;
    private int aspectX = 1;
    private int aspectY = 1;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    // The window, in pixels of the turned image.
    private final RectF cropRect = new RectF();
    // Where onDraw put the turned image in the view.
    private float scale;
    private float offsetX;
    private float offsetY;
    // The drag under way: -1 none, 0 moves the window, 1 to 4 resize it from its left-top,
    // right-top, right-bottom or left-bottom corner.
    private int dragMode = -1;
    private float lastX;
    private float lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        super(context);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        rotation = 0;
        resetCropRect();
    }

    /**
     * Decodes the image off the main thread and shows it when done; an image that cannot be read
     * leaves the view empty.
     */
    public void setImageUriAsync(final Uri uri) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                try {
                    InputStream in = getContext().getContentResolver().openInputStream(uri);
                    try {
                        decoded = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException ignored) {
                }
                final Bitmap result = decoded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            setImageBitmap(result);
                        }
                    }
                });
            }
        }).start();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Bitmap turned = bitmap;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        Rect rect = new Rect();
        cropRect.round(rect);
        rect.intersect(0, 0, turned.getWidth(), turned.getHeight());
        return Bitmap.createBitmap(turned, rect.left, rect.top, rect.width(), rect.height());
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCropRect();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        setFixedAspectRatio(true);
    }

    public void clearAspectRatio() {
        setFixedAspectRatio(false);
    }

    /**
     * Turns the image clockwise by degrees (a multiple of 90) and starts the window afresh.
     */
    public void rotateImage(int degrees) {
        rotation = ((rotation + degrees) % 360 + 360) % 360;
        resetCropRect();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    private int imageWidth() {
        return rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private int imageHeight() {
        return rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    private boolean hasRatio() {
        return fixedAspectRatio && aspectX > 0 && aspectY > 0;
    }

    /**
     * The whole image when free, else the largest window of the ratio in the middle.
     */
    private void resetCropRect() {
        if (bitmap != null) {
            float width = imageWidth();
            float height = imageHeight();
            if (hasRatio()) {
                if (width * aspectY > height * aspectX) {
                    width = height * aspectX / aspectY;
                } else {
                    height = width * aspectY / aspectX;
                }
            }
            float left = Math.round((imageWidth() - width) / 2);
            float top = Math.round((imageHeight() - height) / 2);
            cropRect.set(left, top, left + Math.round(width), top + Math.round(height));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int width = imageWidth();
        int height = imageHeight();
        scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
        offsetX = (getWidth() - width * scale) / 2;
        offsetY = (getHeight() - height * scale) / 2;
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        canvas.save();
        // The image turns about its centre into the frame of the turned image.
        canvas.translate(width / 2f, height / 2f);
        canvas.rotate(rotation);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, null);
        canvas.restore();

        // Dims what lies outside the window.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, width, cropRect.top, paint);
        canvas.drawRect(0, cropRect.bottom, width, height, paint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 / scale);
        canvas.drawRect(cropRect, paint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && dragMode >= 0)) {
            for (int i = 1; i < 3; i++) {
                float x = cropRect.left + cropRect.width() * i / 3;
                float y = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, paint);
                canvas.drawLine(cropRect.left, y, cropRect.right, y, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || scale <= 0) {
            return false;
        }
        // The touch in pixels of the turned image.
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = cornerAt(x, y);
                if (dragMode < 0 && cropRect.contains(x, y)) {
                    dragMode = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 0) {
                    float dx = Math.max(-cropRect.left, Math.min(x - lastX, imageWidth() - cropRect.right));
                    float dy = Math.max(-cropRect.top, Math.min(y - lastY, imageHeight() - cropRect.bottom));
                    cropRect.offset(dx, dy);
                } else if (dragMode > 0) {
                    resizeTo(x, y);
                }
                break;
            default:
                dragMode = -1;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**
     * The corner (1 to 4) near the point, or -1.
     */
    private int cornerAt(float x, float y) {
        float slop = CORNER_SLOP_DP * getResources().getDisplayMetrics().density / scale;
        float[] corners = {cropRect.left, cropRect.top, cropRect.right, cropRect.top,
                cropRect.right, cropRect.bottom, cropRect.left, cropRect.bottom};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i * 2]) < slop && Math.abs(y - corners[i * 2 + 1]) < slop) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Moves the dragged corner to the point; the opposite corner stays, the window stays on the
     * image and keeps the ratio when it is fixed.
     */
    private void resizeTo(float x, float y) {
        boolean leftSide = dragMode == 1 || dragMode == 4;
        boolean topSide = dragMode == 1 || dragMode == 2;
        float anchorX = leftSide ? cropRect.right : cropRect.left;
        float anchorY = topSide ? cropRect.bottom : cropRect.top;
        float maxWidth = leftSide ? anchorX : imageWidth() - anchorX;
        float maxHeight = topSide ? anchorY : imageHeight() - anchorY;
        float width = Math.min(Math.max(leftSide ? anchorX - x : x - anchorX, MIN_SIZE), maxWidth);
        float height = Math.min(Math.max(topSide ? anchorY - y : y - anchorY, MIN_SIZE), maxHeight);
        if (hasRatio()) {
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        float left = leftSide ? anchorX - width : anchorX;
        float top = topSide ? anchorY - height : anchorY;
        cropRect.set(left, top, left + width, top + height);
    }
}
