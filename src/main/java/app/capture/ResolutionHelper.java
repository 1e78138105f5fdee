/*
 * Scales the real screen size to a chosen width while keeping the aspect ratio, with an even
 * height.
 */
package app.capture;

import android.app.Application;
import android.graphics.Point;

import app.util2.AppUtils;

public class ResolutionHelper {

    public static final int[] RESOLUTIONS = new int[] {1440, 1080, 720, 540, 480, 360, 240};

    public static Point getScaledSize(int width) {
        Point output = new Point();
        Application application = AppUtils.getApplication();
        AppUtils.getRealScreenSize(application, output);
        int height = computeScaledHeight(output, width);
        return new Point(width, height);
    }

    public static int computeScaledHeight(Point size, int width) {
        if (width == size.x) {
            return size.y;
        }

        // Example: screen 1080x2339 at width 720 gives 1559.33, truncated to 1559 and then raised
        // to 1560.
        int maxHeight = (int) ((double) size.y / size.x * width);
        // An odd height is rounded up by one.
        if (maxHeight % 2 != 0) {
            maxHeight += 1;
        }
        return maxHeight;
    }

}
