/*
 * Saves crops of a 200 by 100 blue PNG and checks the size of the saved file. The 1:1 ratio gives
 * the largest square, 100 by 100, and rotating a custom crop gives 100 by 200. NATIVE graphics
 * mode makes bitmaps real, so compressing and decoding produce actual images. open writes the
 * file, builds the activity and waits for the crop view. saveAndRead presses save and decodes the
 * file named in the result.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.draroza.screenshottouch.R;

import app.base.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    private File image;

    /** Opens a 200x100 image file and waits until the crop view has read it. */
    private CropImageActivity open() throws IOException, InterruptedException {
        image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(image);
        // The quality value of 100 has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class,
                CropImageActivity.createIntent(RuntimeEnvironment.getApplication(), image.getAbsolutePath(), false))
                .setup().get();
        // The image is read asynchronously, so this polls up to 500 times with 10 ms sleeps, about
        // 5 seconds. Idling the looper lets posted results land. The loop returns even if no crop
        // has appeared.
        for (int i = 0; i < 500 && activity.cropImageView.getCroppedImage() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static Bitmap saveAndRead(CropImageActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_item_save);
        // A save sets RESULT_OK and puts the saved file's path in the path extra.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return BitmapFactory.decodeFile(shadow.getResultIntent().getStringExtra("path"));
    }

    @Test
    public void squareRatioSavesTheLargestSquare() throws Exception {
        CropImageActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_ratio_1_1);

        Bitmap saved = saveAndRead(activity);
        // The square takes the shorter side, 100 of the 200 by 100 image, for both dimensions.
        assertEquals(100, saved.getWidth());
        assertEquals(100, saved.getHeight());
    }

    @Test
    public void rotatingSwapsWidthAndHeight() throws Exception {
        CropImageActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_ratio_custom);
        shadowOf(activity).clickMenuItem(R.id.menu_item_rotate);

        Bitmap saved = saveAndRead(activity);
        // After rotation, the 200 by 100 image is saved 100 wide and 200 high.
        assertEquals(100, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }
}
