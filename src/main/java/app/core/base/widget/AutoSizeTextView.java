package app.core.base.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line TextView whose text shrinks to fit its width. The text never grows past the
 * maximum size, and grows back up to it when the text gets shorter.
 */
public class AutoSizeTextView extends TextView {
    /**
     * In pixels. Until setMaxTextSize is called it is the text size the view started with.
     */
    public float maxTextSize;

    public AutoSizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public void setMaxTextSize(float px) {
        maxTextSize = px;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a bounded width gives a size to fit into.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int available = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            fitText(available);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void fitText(int availableWidth) {
        CharSequence text = getText();
        if (availableWidth <= 0 || text.length() == 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Text width grows about in proportion to the text size, so the size is scaled down by
        // the overflow and then stepped down until the text fits.
        float width = paint.measureText(text, 0, text.length());
        if (width > availableWidth) {
            size = size * availableWidth / width;
            paint.setTextSize(size);
            while (size > 1 && paint.measureText(text, 0, text.length()) > availableWidth) {
                size -= 1;
                paint.setTextSize(size);
            }
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
