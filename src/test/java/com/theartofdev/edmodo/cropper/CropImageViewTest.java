package com.theartofdev.edmodo.cropper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CropImageViewTest {

    private CropImageView viewOf(int width, int height) {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return view;
    }

    @Test
    public void squareRatioCutsTheLargestCentredSquare() {
        CropImageView view = viewOf(200, 100);
        view.setAspectRatio(1, 1);

        Bitmap cropped = view.getCroppedImage();
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
    }

    @Test
    public void rotatingSwapsWidthAndHeight() {
        CropImageView view = viewOf(200, 100);
        view.clearAspectRatio();
        view.rotateImage(90);

        Bitmap cropped = view.getCroppedImage();
        assertEquals(100, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
    }
}
