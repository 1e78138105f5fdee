/*
 * Pages through the images of one folder in a ViewPager and keeps that pager in step with a
 * PhotoGallery thumbnail strip. The gallery loads the files and hands them to GalleryListener,
 * which rebuilds the pager's pages, while each page swipe tells the gallery which path and
 * position to highlight. A slideshow is run by the static setSlideshow, which posts
 * slideshowRunnable on the main handler; closing the fullscreen popup stops it. A BitmapCache
 * listener lists the folder again once a capture's file is saved, and the static helpers build the
 * intents that open the viewer.
 */
package com.draroza.screenshot.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.draroza.screenshottouch.R;

import app.adapter.Typed;
import app.base.BaseActivity;
import app.capture.BitmapCache;
import app.gallery.DeleteConfirmListener;
import app.gallery.PhotoGallery;
import app.gallery.PhotoPageItem;
import app.gallery.PhotoViewerListener;
import app.screenshot.AppSettings;
import app.screenshot.ui.ManageFolderNavListener;
import app.screenshot.ui.PhotoViewerCloseClickListener;
import app.screenshot.ui.PhotoViewerFolderClickListener;
import app.screenshot.ui.FolderSelectListener;
import app.screenshot.ui.SlideshowDelayDialogListener;
import app.tableview.PageFragmentAdapter;
import app.task.AppHandlers;
import app.ui.FileUtils;
import app.ui.dialog.ChoiceItems;
import app.ui.dialog.Dialogs;
import d.a.b.i.folders.FolderDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app viewer: swipes through the screenshots of a folder, with a thumbnail strip below, a folder
 * dialog, a slideshow and delete. Opened on a path, it shows that path's folder at that image.
 */
public class PhotoViewerActivity extends BaseActivity {

    /**
     * Its current index decides which path edit, crop and delete act on.
     */
    public ViewPager viewPager;
    /**
     * Holds one PhotoPageItem per path; getKey and indexOfKey convert between a page position and
     * its path.
     */
    public PageFragmentAdapter<PhotoPageItem> pagerAdapter;
    public PhotoGallery gallery;
    public View selectModeView;
    public PopupWindow fullscreenPopup;
    /**
     * slideshowRunnable reads this on every tick, so clearing it stops the slideshow even if a
     * tick is already posted.
     */
    public boolean slideshowActive;
    /**
     * Passed on to the edit and crop screens, which ask before saving when it is set.
     */
    public boolean showConfirm;

    /**
     * Slideshow intervals in milliseconds, the values AppSettings.slideshowDelay stores.
     */
    public final ChoiceItems slideshowDurations;

    /**
     * Four choices in ascending order; the delay dialog preselects a row by matching the stored
     * value, so a stored 3000 picks index 2.
     */
    public PhotoViewerActivity() {
        ChoiceItems.ChoiceItemsBuilder builder = new ChoiceItems.ChoiceItemsBuilder();
        builder.add(R.string.slideshow_delay_1s, 1000);
        builder.add(R.string.slideshow_delay_2s, 2000);
        builder.add(R.string.slideshow_delay_3s, 3000);
        builder.add(R.string.slideshow_delay_5s, 5000);
        slideshowDurations = builder.build();
    }

    /**
     * Opens the viewer at path. From a service or a receiver it starts in a new task.
     */
    public static void startViewer(Context context, String path, boolean showConfirm) {
        // The platform requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
        // that is not an Activity, which the instanceof test decides.
        context.startActivity(startViewer(context, path, showConfirm, context instanceof Activity));
    }

    /**
     * The intent that opens the viewer at path; fromActivity false adds FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent startViewer(Context context, String path, boolean showConfirm, boolean fromActivity) {
        // The keys "path" and "show_confirm" must match the ones onCreate reads.
        Intent intent = new Intent(context, PhotoViewerActivity.class)
                .putExtra("path", path)
                .putExtra("show_confirm", showConfirm);
        if (!fromActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The viewer on the current folder, at its newest image.
     */
    public static Intent createInAppIntent(Context context) {
        // Without extras, onCreate finds an empty path and falls back to AppSettings.getShotPath,
        // and showConfirm stays false.
        return new Intent(context, PhotoViewerActivity.class);
    }

    public static PhotoGallery galleryOf(PhotoViewerActivity activity) {
        return activity.gallery;
    }

    /**
     * The thumbnail strip, in multi-select mode or out of it as asked.
     */
    public static PhotoGallery getGalleryAdapterFor(PhotoViewerActivity activity, boolean selectMode) {
        // Toggles only when the mode differs, so asking twice for the same mode does not flip it
        // back.
        if (activity.gallery.selectMode != selectMode) {
            activity.gallery.toggleSelectMode();
        }
        return activity.gallery;
    }


    /**
     * Starts or stops the slideshow. Running, it hides the action bar and the strip and turns a
     * page every AppSettings.slideshowDelay milliseconds; fullscreenPopup holds its close button.
     */
    public static void setSlideshow(PhotoViewerActivity activity, boolean active) {
        activity.slideshowActive = active;
        // Always removes any queued tick first, so repeated starts never leave two runnables
        // turning pages at double speed.
        AppHandlers.mainHandler.removeCallbacks(activity.slideshowRunnable);
        if (active) {
            activity.getSupportActionBar().hide();
            activity.gallery.setVisible(false);
            // The first turn comes after one full delay, not at once.
            AppHandlers.mainHandler.postDelayed(activity.slideshowRunnable, AppSettings.slideshowDelay.getValue());
        } else {
            activity.getSupportActionBar().show();
            activity.gallery.setVisible(true);
        }
        // The page on screen shows or hides its delete icon by slideshowActive.
        if (activity.pagerAdapter.currentFragment != null) {
            activity.pagerAdapter.currentFragment.setUserVisibleHint(true);
        }
    }

    public final Runnable slideshowRunnable = new Runnable() {
        @Override
        public void run() {
            // Read on every tick because a delete or a reload during the slideshow can change the
            // number of pages.
            int count = pagerAdapter.getCount();
            // A count of 0 also guards the modulo below; with 4 pages at index 3, (3 + 1) % 4
            // gives 0.
            if (!slideshowActive || count == 0) {
                return;
            }
            // After the last page it starts again from the first.
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
            // Reposts itself and reads the delay again each time, so a delay changed mid-slideshow
            // applies from the next turn.
            AppHandlers.mainHandler.postDelayed(this, AppSettings.slideshowDelay.getValue());
        }
    };

    /**
     * A capture opened before its file was written: once it is, the folder is listed again.
     */
    public final BitmapCache.CacheListener cacheListener = new BitmapCache.CacheListener() {
        @Override
        public void onCacheUpdated(String path, boolean saved) {
            // Reloads only after a save and only once a folder has been loaded; reusing
            // includeSubdirs keeps the same listing mode.
            if (saved && gallery.currentDir != null && gallery.loadTask != null) {
                gallery.loadFiles(gallery.currentDir, gallery.loadTask.includeSubdirs);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        // Defaults to false when the extra is absent.
        showConfirm = intent.getBooleanExtra("show_confirm", false);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new PageFragmentAdapter<>(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tells the strip the path and position of the swiped-to page so its highlight
                // follows.
                gallery.selectPath(pagerAdapter.getKey(position), position);
            }
        });

        gallery = new PhotoGallery(findViewById(R.id.gallery_layout));
        // Must be set before loadFiles at the end of onCreate, because loaded photos reach the
        // pager only through this listener.
        gallery.listener = new GalleryListener();

        selectModeView = findViewById(R.id.select_mode_layout);
        findViewById(R.id.select_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gallery.toggleSelectMode();
            }
        });
        findViewById(R.id.select_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedImages();
            }
        });

        View popupView = getLayoutInflater().inflate(R.layout.photo_viewer_fullscreen, null);
        popupView.findViewById(R.id.close).setOnClickListener(new PhotoViewerCloseClickListener(this));
        fullscreenPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Back closes the popup, which ends the slideshow too.
        fullscreenPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setSlideshow(PhotoViewerActivity.this, false);
            }
        });

        // Paired with removeListener in onDestroy, so the cache stops calling into this activity
        // once it is destroyed.
        BitmapCache.getInstance().addListener(cacheListener);

        File dir;
        // A null or empty path opens the default screenshot folder; otherwise the file's parent
        // folder is listed, and selectedPath makes onPhotosLoaded jump to that file, e.g.
        // ".../Screenshots/a.png" shows "Screenshots" as subtitle.
        if (TextUtils.isEmpty(path)) {
            dir = AppSettings.getShotPath(null, false);
        } else {
            dir = new File(path).getParentFile();
            gallery.selectedPath = path;
        }
        setSubtitle(dir.getName());
        gallery.loadFiles(dir, false);
    }

    @Override
    public void onDestroy() {
        // Stops pending ticks; dismissing a showing popup also runs its dismiss listener, which
        // clears slideshowActive.
        AppHandlers.mainHandler.removeCallbacks(slideshowRunnable);
        if (fullscreenPopup.isShowing()) {
            fullscreenPopup.dismiss();
        }
        BitmapCache.getInstance().removeListener(cacheListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_folder) {
            showFolderDialog();
        } else if (item.getItemId() == R.id.action_slideshow) {
            // A slideshow needs at least one page; the popup is shown over the pager before the
            // bars are hidden.
            if (pagerAdapter.getCount() > 0) {
                fullscreenPopup.showAtLocation(viewPager, Gravity.NO_GRAVITY, 0, 0);
                setSlideshow(this, true);
            }
        } else if (item.getItemId() == R.id.action_delete) {
            deleteCurrentImage();
        } else if (item.getItemId() == R.id.action_select) {
            gallery.toggleSelectMode();
        } else if (item.getItemId() == R.id.action_slideshow_delay) {
            // The stored delay's index preselects its row; the choice is handled by
            // SlideshowDelayDialogListener.
            Dialogs.showSingleChoice(context, getString(R.string.slideshow_delay), slideshowDurations.getItems(),
                    slideshowDurations.indexOfValue(AppSettings.slideshowDelay.getValue()), new SlideshowDelayDialogListener(this));
        } else if (item.getItemId() == R.id.action_edit && pagerAdapter.getCount() > 0) {
            // Reached only when pages exist; with none, edit and crop fall through to the last
            // else and super handles them.
            String path = pagerAdapter.getKey(viewPager.getCurrentItem());
            startActivity(new Intent(this, DrawingActivity.class).putExtra("path", path));
        } else if (item.getItemId() == R.id.action_crop && pagerAdapter.getCount() > 0) {
            String path = pagerAdapter.getKey(viewPager.getCurrentItem());
            // Only the crop screen is given showConfirm; the drawing screen gets the path alone.
            startActivity(CropImageActivity.createIntent(this, path, showConfirm));
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the item as handled.
        return true;
    }

    public void setSubtitle(String subtitle) {
        getSupportActionBar().setSubtitle(subtitle);
    }

    /**
     * The folder list: a folder, all folders together, or the folder manager.
     */
    public void showFolderDialog() {
        FolderDialog dialog = new FolderDialog(context);
        // The folder on screen is drawn bold.
        if (gallery.currentDir != null) {
            // Matched by folder name only.
            dialog.folderPicker.currentFolder = gallery.currentDir.getName();
        }
        dialog.folderPicker.itemClickListener = new FolderSelectListener(this, dialog);
        View allFolders = dialog.folderPicker.findViewById(R.id.all_folders);
        allFolders.setVisibility(View.VISIBLE);
        allFolders.setOnClickListener(new PhotoViewerFolderClickListener(this, dialog));
        View manageFolder = dialog.folderPicker.findViewById(R.id.manage_folder);
        manageFolder.setVisibility(View.VISIBLE);
        manageFolder.setOnClickListener(new ManageFolderNavListener(this, dialog));
        dialog.show();
    }

    /**
     * Asks, then deletes the image on screen. A capture whose file is not written yet is not in the
     * strip: BitmapCache deletes its file once it is written.
     */
    public void deleteCurrentImage() {
        // Key of the page on screen; a null or empty key ends here with no dialog.
        final String path = pagerAdapter.getKey(viewPager.getCurrentItem());
        if (TextUtils.isEmpty(path)) {
            return;
        }
        DialogInterface.OnClickListener deleteListener = null;
        // The cast assumes every strip item is a PhotoItem; the loop does not stop early, so the
        // last item with the path wins.
        for (Typed typed : gallery.adapter.items) {
            PhotoGallery.PhotoItem photo = (PhotoGallery.PhotoItem) typed;
            if (photo.path.equals(path)) {
                deleteListener = new DeleteConfirmListener(gallery, photo);
            }
        }
        // No strip item has this path, as for a capture shown from BitmapCache before its file
        // exists.
        if (deleteListener == null) {
            deleteListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File file = new File(path);
                    // If the delete fails the path is queued in pendingPaths; either way the page
                    // is removed and, with an empty next path, no other page is selected.
                    if (file.delete()) {
                        FileUtils.notifyFileDeleted(file);
                    } else {
                        BitmapCache.getInstance().pendingPaths.add(path);
                    }
                    ((GalleryListener) gallery.listener).onPhotoDeleted(path, "");
                }
            };
        }
        new AlertDialog.Builder(context)
                .setMessage(R.string.delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, deleteListener)
                .show();
    }

    /**
     * Asks, then deletes the photos checked in select mode and lists the folder again.
     */
    public void deleteSelectedImages() {
        // An empty selection shows no dialog.
        final ArrayList<String> paths = gallery.getSelectedPaths();
        if (paths.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(R.string.delete_selected_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Files that fail to delete are passed over; the reload below shows
                        // whatever remains.
                        for (String path : paths) {
                            File file = new File(path);
                            if (file.delete()) {
                                FileUtils.notifyFileDeleted(file);
                            }
                        }
                        // Leaves select mode and clears selectedPath, so the reload does not try
                        // to jump back to a deleted image.
                        gallery.toggleSelectMode();
                        gallery.selectedPath = null;
                        gallery.loadFiles(gallery.currentDir, gallery.loadTask.includeSubdirs);
                    }
                })
                .show();
    }

    /**
     * Keeps the pages in step with the thumbnail strip.
     */
    public class GalleryListener implements PhotoViewerListener {

        public void onPhotoClick(String path) {
            // A negative index means the path has no page, and nothing changes.
            int index = pagerAdapter.indexOfKey(path);
            if (index >= 0) {
                // Jumps without animation, then highlights the same path and index in the strip.
                viewPager.setCurrentItem(index, false);
                gallery.selectPath(path, index);
            }
        }

        public void onPhotosLoaded(List<PhotoGallery.PhotoItem> photos) {
            // Pages are rebuilt from scratch in the order the gallery loaded them.
            pagerAdapter.items.clear();
            for (PhotoGallery.PhotoItem photo : photos) {
                pagerAdapter.items.add(new PhotoPageItem(photo.path));
            }
            // A capture whose file is not written yet is not listed: its page shows the bitmap
            // BitmapCache holds.
            String selectedPath = gallery.selectedPath;
            if (!TextUtils.isEmpty(selectedPath) && pagerAdapter.indexOfKey(selectedPath) < 0
                    && BitmapCache.getInstance().entries.containsKey(selectedPath)) {
                // Inserting at 0 shifts every listed page one place right.
                pagerAdapter.items.add(0, new PhotoPageItem(selectedPath));
            }
            pagerAdapter.notifyDataSetChanged();
            // Runs after notifyDataSetChanged so indexOfKey searches the new list.
            if (!TextUtils.isEmpty(selectedPath)) {
                onPhotoClick(selectedPath);
            }
        }

        public void onPhotoDeleted(String path, String nextSelectedPath) {
            // Removes the deleted path's page if it is present, then selects nextSelectedPath
            // unless it is empty.
            int index = pagerAdapter.indexOfKey(path);
            if (index >= 0) {
                pagerAdapter.items.remove(index);
                pagerAdapter.notifyDataSetChanged();
            }
            if (!TextUtils.isEmpty(nextSelectedPath)) {
                onPhotoClick(nextSelectedPath);
            }
        }

        /**
         * Gives code that only holds the listener a way back to this activity.
         */
        public PhotoViewerActivity getActivity() {
            return PhotoViewerActivity.this;
        }
    }
}
