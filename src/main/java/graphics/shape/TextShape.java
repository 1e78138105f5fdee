/*
 * Shape that draws multi-line text with its own TextPaint, placed up and left of (x, y) by fixed
 * density-scaled offsets. Null or empty text draws nothing.
 */
package graphics.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.util2.AppUtils;

public class TextShape
        extends Shape
{
    /**
     * The offsets, 50 and 60 dp, are converted to pixels once when the class loads.
     */
    public static final int OFFSET_X = AppUtils.dpToPxDefault(50.0F);
    public static final int OFFSET_Y = AppUtils.dpToPxDefault(60.0F);

    public String text;
    public float x;
    public float y;
    public TextPaint textPaint = new TextPaint();

    public TextShape(Paint paint, Path path)
    {
        super(paint, path);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (text != null && text.length() > 0) {
            float startX = x - OFFSET_X;
            float startY = y - OFFSET_Y;

            // The layout is rebuilt on every draw and wraps lines at the full canvas width, with
            // line spacing multiplier 1 and no added spacing.
            StaticLayout layout = new StaticLayout(text, textPaint, canvas.getWidth(),
                    Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);

            // save and restore keep the translation from affecting shapes drawn later.
            canvas.save();
            canvas.translate(startX, startY);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
