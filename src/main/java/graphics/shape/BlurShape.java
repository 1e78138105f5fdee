/*
 * Shape that draws a pre-blurred bitmap at (x, y) clamped to maxX and maxY. The static blur method
 * builds such bitmaps with RenderScript's intrinsic blur, using one context created from the
 * application when the class loads. draw does nothing until blurred is assigned by a caller.
 */
package graphics.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import app.util2.AppUtils;

public class BlurShape
        extends Shape
{
    public static final RenderScript renderScript
            = RenderScript.create(AppUtils.getApplication());

    public Bitmap source;
    public Bitmap blurred;
    public float x, y, maxX, maxY;
    public int radius;

    public BlurShape(Bitmap source, float x, float y, int radius, Paint paint, Path path)
    {
        super(paint, path);
        this.source = source;
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (blurred == null) return;

        // Clamping keeps the bitmap inside the limits: x 500 with maxX 300 draws at 300; the int
        // casts then drop fractions.
        float startX = Math.min(x, maxX);
        float startY = Math.min(y, maxY);

        canvas.drawBitmap(blurred, (int) startX, (int) startY, paint);
    }

    /**
     * Synchronized on the class so calls never use the shared static RenderScript context at the
     * same time.
     */
    public static synchronized Bitmap blur(Bitmap bitmap, int radius)
    {
        // Blurs into a mutable copy, leaving the source unchanged. Element.U8_4 expects four-byte
        // pixels, and setRadius accepts only radii above 0 and up to 25.
        Bitmap output = bitmap.copy(bitmap.getConfig(), true);
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, output);

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(tmpOut);
        tmpOut.copyTo(output);
        // Each call destroys its allocations and script to release their native memory.
        input.destroy();
        tmpOut.destroy();
        script.destroy();

        return output;
    }

}
