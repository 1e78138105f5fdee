/*
 * Drawable element pairing a Paint with a Path; the default draw renders the path with the paint,
 * and subclasses override draw to render other content.
 */
package graphics.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class Shape
{
    public final Paint paint;
    public final Path path;

    public Shape(Paint paint, Path path)
    {
        this.paint = paint;
        this.path = path;
    }

    public void draw(Canvas canvas)
    {
        canvas.drawPath(path, paint);
    }
}
