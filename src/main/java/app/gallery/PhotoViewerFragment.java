/*
 * Shows one photo in a zoomable view. Captures whose files are still being written come from
 * BitmapCache. A single tap fits the image to the view's width. The delete icon calls back into
 * PhotoViewerActivity and is hidden while a slideshow runs.
 */
package app.gallery;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.draroza.screenshot.activity.PhotoViewerActivity;
import com.draroza.screenshottouch.R;

import app.capture.BitmapCache;
import app.ui.ViewHider;

public class PhotoViewerFragment extends Fragment {

    public View deleteIcon;
    public SubsamplingScaleImageView imageView;
    public String currentPath;

    public boolean firstScale = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the returned view is attached by the pager.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.photo_viewer_item, null);

        imageView = view.findViewById(R.id.photo_view);
        deleteIcon = view.findViewById(R.id.delete_icon);
        deleteIcon.setOnClickListener(view2 -> {
            try {
                // Any failure here, including a host that is not a PhotoViewerActivity, is
                // swallowed and the tap does nothing.
                PhotoViewerActivity activity = (PhotoViewerActivity) getContext();
                activity.deleteCurrentImage();
            } catch (Exception ignore) {}
        });

        Bundle bundle = getArguments();
        // Set by PhotoPageItem.getFragment; without arguments bundle is null.
        currentPath = bundle.getString("path");

        // A capture whose file is still being written is shown from the bitmap BitmapCache holds.
        BitmapCache.CacheEntry entry = BitmapCache.getInstance().entries.get(currentPath);
        if (entry != null) {
            imageView.setImage(ImageSource.cachedBitmap(entry.bitmap));
        } else {
            // When no cached bitmap is held, the image is loaded from the file path.
            imageView.setImage(ImageSource.uri(currentPath));
        }
        imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);

        GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (imageView.isReady()) {
                    int screenWidth = imageView.getWidth();
                    int sourceWidth = imageView.getSWidth();

                    // A zero source width would make the scale below infinite, so the tap is
                    // ignored.
                    if (sourceWidth <= 0) {
                        return true;
                    }

                    // Fit-to-width scale, for example a 1080 px view over a 1440 px source gives
                    // 0.75.
                    float newScale = screenWidth / (float) sourceWidth;
                    // If the image is already fitted to width, the tap changes nothing.
                    if (imageView.getScale() == newScale) {
                        return true;
                    }

                    PointF newCenter;
                    if (firstScale) {
                        // The first fit centers horizontally at the image's top edge, using
                        // integer division.
                        newCenter = new PointF(sourceWidth / 2, 0);
                    } else {
                        // Later fits keep the current center.
                        newCenter = imageView.getCenter();
                    }

                    imageView.setScaleAndCenter(newScale, newCenter);
                    firstScale = false;
                }

                return true;
            }
        });
        imageView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // deleteIcon is null before onCreateView, so early hints are skipped.
        if (isVisibleToUser && deleteIcon != null && deleteIcon.getContext() instanceof PhotoViewerActivity) {
            boolean visible = !((PhotoViewerActivity) deleteIcon.getContext()).slideshowActive;
            ViewHider.setVisible(deleteIcon, visible);
        }
    }

}
