/*
 * Opens PhotoViewerActivity on one of two PNGs written into a folder and checks that the thumbnail
 * strip and the pager both list the two images, that the viewer starts on the requested path, that
 * deleting the newer image through its thumbnail corner and the confirmation removes it from disk,
 * strip and pager, and that the Select menu item toggles select mode. A stub provider under the
 * media store authority answers every query with null and every change with zero. settle drains
 * the shared executor and the main looper between steps.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.gallery.PhotoGallery;
import app.task.AppHandlers;

/**
 * Native graphics mode lets bitmaps hold real pixels and compress into real PNG files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerActivityTest {

    /**
     * Writes a 40 by 80 bitmap filled with one colour as a PNG at quality 100 and sets its
     * modification time, which is what decides the strip's order.
     */
    private static File png(File dir, String name, int color, long time) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        file.setLastModified(time);
        return file;
    }

    /** Lets the listing and thumbnail jobs finish and their results reach the screen. */
    private static void settle() throws Exception {
        // Waiting on an empty task returns once the executor reaches it, and idling then delivers
        // what earlier jobs posted to the main thread; three rounds also let jobs started from
        // those results finish.
        for (int i = 0; i < 3; i++) {
            AppHandlers.executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's media store: a deletion removes nothing from it here. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void showsBothImagesOfTheFolderAndDeletesOne() throws Exception {
        // Registered before the activity starts so its resolver calls for the media store reach
        // the stub.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Shots");
        dir.mkdirs();
        // The first file gets time 1000000 and the second 2000000, making the second the newer
        // one.
        File older = png(dir, "a.png", Color.RED, 1000000L);
        File newer = png(dir, "b.png", Color.BLUE, 2000000L);

        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class,
                PhotoViewerActivity.startViewer(RuntimeEnvironment.getApplication(), older.getAbsolutePath(), false, true))
                .setup().get();
        settle();

        PhotoGallery gallery = PhotoViewerActivity.galleryOf(activity);
        // The folder holds exactly the two files, so both views count 2.
        assertEquals(2, gallery.adapter.getItemCount());
        assertEquals(2, activity.pagerAdapter.getCount());
        // Opened on a path, the viewer shows that image; the strip lists newest first.
        assertEquals(older.getAbsolutePath(), activity.pagerAdapter.getKey(activity.viewPager.getCurrentItem()));
        // Item 0 is the newer file because 2000000 is the larger time.
        assertEquals(newer.getAbsolutePath(), ((PhotoGallery.PhotoItem) gallery.adapter.getItem(0)).path);

        // The delete corner of the newer thumbnail, then the confirmation.
        RecyclerView strip = activity.findViewById(R.id.recycler_view);
        // Position 0 is the newer image, so this deletes b.png and leaves a.png.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.touch).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(newer.exists());
        assertTrue(older.exists());
        // Only the older image remains, both in the strip and in the pager.
        assertEquals(1, gallery.adapter.getItemCount());
        assertEquals(older.getAbsolutePath(), ((PhotoGallery.PhotoItem) gallery.adapter.getItem(0)).path);
        assertEquals(1, activity.pagerAdapter.getCount());

        // The menu's Select turns select mode on and off.
        shadowOf(activity).clickMenuItem(R.id.action_select);
        assertTrue(gallery.selectMode);
        shadowOf(activity).clickMenuItem(R.id.action_select);
        assertFalse(gallery.selectMode);
    }
}
