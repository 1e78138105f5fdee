/*
 * Shape that draws a bitmap centred on (x, y) instead of its path; nothing is drawn while bitmap
 * is null.
 */
package graphics.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class BitmapShape
        extends Shape
{
    public float x;
    public float y;
    public int layer;

    public Bitmap bitmap;

    public BitmapShape(Paint paint, Path path)
    {
        super(paint, path);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (bitmap != null) {
            // Integer halves: a 101-pixel-wide bitmap gives 50, so odd sizes sit half a pixel
            // right of centre.
            int halfWidth = bitmap.getWidth() / 2;
            int halfHeight = bitmap.getHeight() / 2;
            canvas.drawBitmap(bitmap, x - halfWidth, y - halfHeight, paint);
        }
    }
}
