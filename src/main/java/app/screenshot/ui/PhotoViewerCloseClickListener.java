/*
 * Leaves full-screen photo viewing by switching the slideshow off first and then dismissing the
 * full-screen popup.
 */
package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.PhotoViewerActivity;

public class PhotoViewerCloseClickListener implements View.OnClickListener {
    public final PhotoViewerActivity activity;

    public PhotoViewerCloseClickListener(PhotoViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PhotoViewerActivity.setSlideshow(activity, false);
        activity.fullscreenPopup.dismiss();
    }
}
