/*
 * Saves a captured screen bitmap to a file in a background task, then gives the user feedback
 * according to the after-capture mode. doInBackground crops the status bar and navigation bar as
 * configured, then adds a watermark and scales the image, replacing and recycling the bitmap at
 * each step. It then picks the file type, sets path and signals progress before it writes, so
 * onProgressUpdate can show a toast, a thumbnail toast or the in-app viewer before compression
 * finishes. onPostExecute then updates counters, scans the file and posts a notification, or turns
 * the stored error into a message. The bitmap, thumbnail, path and error fields carry state
 * between these steps.
 */
package app.capture;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.drakeet.support.toast.ToastCompat;

import com.draroza.screenshot.activity.PhotoViewerActivity;
import com.draroza.screenshot.activity.WebBrowserActivity;
import com.draroza.screenshot.service.NotificationEventReceiver;
import com.draroza.screenshottouch.R;

import app.billing.RefundPolicy;
import app.debug.Logger;
import app.error.ImageWriter;
import app.error.ScreenshotException;
import app.permission.PermissionUtils;
import app.screenshot.AppException;
import app.screenshot.AppSettings;
import app.screenshot.ScreenshotTextSettings;
import app.screenshot.WrappedException;
import app.task.BackgroundTask;
import app.ui.FileUtils;
import app.ui.ImageUtils;
import app.ui.NotificationBuilder;
import app.ui.ToastCountdownTimer;
import app.util2.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background task that produces the saved File, or null with the failure kept in error.
 */
public class SaveImageTask extends BackgroundTask<Void, Void, File> {
    /**
     * Used for resources, toasts, notifications and starting viewers.
     */
    public final Context context;

    /**
     * After-capture action read once at construction: 0 plain toast, 1 thumbnail toast, 3 external
     * viewer after the write, and any other value opens the in-app viewer from the cached bitmap.
     */
    public final int mode;
    /**
     * Absolute path of the output file; stays null until doInBackground has picked the file.
     */
    public String path;
    /**
     * Failure recorded by doInBackground; onPostExecute reads it only when the returned file is
     * null.
     */
    public Exception error;
    /**
     * bitmap is replaced by each cropped, watermarked or scaled version, and the previous one is
     * recycled; thumbnail is built only in modes 0 and 1.
     */
    public Bitmap bitmap, thumbnail;
    /**
     * Orientation at construction; decides whether the navigation bar is cut from the right edge
     * or the bottom.
     */
    public final boolean landscape;

    // A previous toast shown less than 2 seconds ago is cancelled before the new one is kept.
    public static Toast lastToast;
    public static long lastToastTime;
    public static void showToast(Toast toast) {
        // Only a toast whose view is still visible is cancelled; the new toast and the time are
        // recorded either way.
        if (lastToast !=null && System.currentTimeMillis() - lastToastTime < 2 * 1000) {
            if (lastToast.getView().getWindowVisibility() == View.VISIBLE) {
                lastToast.cancel();
            }
        }
        lastToastTime = System.currentTimeMillis();
        lastToast = toast;
    }

    /**
     * Mode and orientation are read here, so later setting or rotation changes do not affect this
     * task.
     */
    public SaveImageTask(Context context, CaptureConfig config, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
        mode = AppSettings.actionAfterCapture.getValue();
        landscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onProgressUpdate(Void[] values) {
        // Nothing is shown until doInBackground has set path.
        if (path != null) {
            // Half-size thumbnail without filtering, e.g. 1080x2400 becomes 540x1200; a failed
            // scale or an out-of-memory error falls back to a stock icon.
            if (thumbnail == null && (mode == 0 || mode == 1)) {

                // Create thumbnail image for toast size and notification
                try {
                    // Create a lower resolution image to show as a thumbnail
                    thumbnail = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                } catch (Throwable t) {
                    // Catch exception or OOM error
                    thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_image_white_24dp);
                }
            }

            if (mode == 0) {
                // Vibration or the overlay icon already signals the capture, so the text toast is
                // skipped.
                if (AppSettings.vibrateWhenCapture.getValue() || AppSettings.showOverlayIcon.getValue()) {
                    // No toast when vibration or the overlay icon is enabled
                } else {
                    AppUtils.showToastResource(R.string.captured_screen_saved);
                }

            } else if (mode == 1) {
                // Mode 1 shows the thumbnail as the toast view, on black with 10 dp padding.
                ImageView imageView = new ImageView(context);

                int padding = (int) AppUtils.dpToPxDefault(10);
                imageView.setBackgroundColor(Color.BLACK);
                imageView.setPadding(padding, padding, padding, padding);
                imageView.setImageBitmap(thumbnail);

                final ToastCompat toast = ToastCompat.makeText(context, null, Toast.LENGTH_SHORT);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(imageView);
                // Durations under 2000 ms also start a ToastCountdownTimer for that duration with
                // 1000 ms ticks; longer settings use LENGTH_SHORT alone.
                if (AppSettings.toastDurationMillis.getValue() < 2000) {
                    final int duration = AppSettings.toastDurationMillis.getValue();
                    CountDownTimer timer = new ToastCountdownTimer(duration, 1000, toast.getBaseToast());
                    toast.show();
                    timer.start();
                } else {
                    toast.show();
                }
                // Recording the toast lets a capture within the next 2 seconds cancel it.
                showToast(toast.getBaseToast());
            } else if (mode != 3) {
                // Skip the viewer when the task was cancelled
                if (isCancelled())
                    return;
                // The viewer reads the bitmap from the cache under path, since the file may not be
                // written yet; for this reason mode 2 does not recycle the bitmap in
                // onPostExecute.
                BitmapCache.getInstance().setBitmapCache(path, bitmap);
                PhotoViewerActivity.startViewer(context, path, false);
            }
        }

        // Checks free space where the file is stored.
        AppUtils.warnIfLowStorage(new File(path));
    }

    @Override
    public File doInBackground(Void... args) {
        FileOutputStream fos = null;
        try {
            if (bitmap != null) {
                try {
                    // 1 cuts the status bar, 2 the navigation bar, 3 both.
                    int excludeStatusNaviBar = AppSettings.excludeStatusNaviBar.getValue();
                    if (excludeStatusNaviBar == 1 ||
                            excludeStatusNaviBar == 3) {
                        // Status Bar 제외
                        int statusBarHeight = AppUtils.getStatusBarHeight();
                        if (statusBarHeight > 0) {
                            // Drops the top statusBarHeight rows, e.g. 1080x2400 with a 63 px bar
                            // becomes 1080x2337.
                            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(),
                                    bitmap.getHeight() - statusBarHeight);
                            // createBitmap may hand back the source itself, so the old bitmap is
                            // recycled only when a different one came back.
                            if (croppedBitmap != null && bitmap != croppedBitmap) {
                                bitmap.recycle();
                                bitmap = croppedBitmap;
                            }
                        }
                    }
                    if (excludeStatusNaviBar == 2 ||
                            excludeStatusNaviBar == 3) {
                        // Navi Bar 제외
                        if (AppUtils.hasNavigationBar(AppUtils.getApplication())) {
                            // In landscape the bar is taken to sit at the right, with its width
                            // from the system dimension navigation_bar_width; a missing resource
                            // leaves the width 0 and the image uncut.
                            if (landscape ) {
                                Context context = AppUtils.getApplication();
                                int resourceId = context.getResources().getIdentifier("navigation_bar_width", "dimen", "android");
                                int navBarWidth = 0;
                                if (resourceId > 0) {
                                    navBarWidth = context.getResources().getDimensionPixelSize(resourceId);
                                }
                                if (navBarWidth > 0) {
                                    // NaviBar is reside at right side.
                                    Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                            bitmap.getWidth() - navBarWidth,
                                            bitmap.getHeight());
                                    if (croppedBitmap != null && bitmap != croppedBitmap) {
                                        bitmap.recycle();
                                        bitmap = croppedBitmap;
                                    }
                                }
                            } else {
                                // In portrait the bar height is cut from the bottom.
                                int naviBarHeight = AppUtils.getNavigationBarHeight(AppUtils.getApplication());
                                if (naviBarHeight > 0) {
                                    Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                            bitmap.getHeight() - naviBarHeight);
                                    if (croppedBitmap != null && bitmap != croppedBitmap) {
                                        bitmap.recycle();
                                        bitmap = croppedBitmap;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any cropping failure is logged and the save continues with the bitmap as it
                    // stands.
                    Logger.logNotReachedWithMessage(e, "SaveImageTask", " OutOfMemoryError1");
                }
                try {
                    // Do this before resizeBitmap
                    if (AppSettings.enableWaterMark.getValue()) {
                        Bitmap waterMarked = AppUtils.drawWatermark(context, bitmap, ScreenshotTextSettings.INSTANCE);
                        // The watermarked copy replaces the bitmap only when it is a new, non-null
                        // image.
                        if (waterMarked != null && bitmap != waterMarked) {
                            bitmap.recycle();
                            bitmap = waterMarked;
                        }
                    }
                } catch (Throwable e) {
                    // Keep the image without a watermark
                }

                // Type 0 keeps the full size; see scaleBitmap for the factors.
                if (AppSettings.imageResizeType.getValue() != 0) {
                    Bitmap newBitmap = scaleBitmap(bitmap, AppSettings.imageResizeType.getValue());
                    if (bitmap != newBitmap) {
                        bitmap.recycle();
                        bitmap = newBitmap;
                    }
                }
                int fileType = AppSettings.getImageFileType();
                // File types 2 and 3 need the removed-ads setting; without it the file is saved as
                // type 1.
                if ((fileType == 2 || fileType == 3) &&
                        !RefundPolicy.hasRemovedAdsSetting.getValue()) {
                    fileType = 1;
                }

                Bitmap.CompressFormat format = AppSettings.getCompressFormat(fileType);
                File file = AppSettings.createShotFile(fileType);
                // path must be set before publishProgress. onProgressUpdate does nothing while it
                // is null.
                path = file.getAbsolutePath();

                // Signals progress before the slow write so feedback appears at once; path is
                // already set.
                publishProgress((Void) null);

                // PNG keeps alpha only when imagePngHasAlpha is on; every other format drops
                // alpha.
                if (format == Bitmap.CompressFormat.PNG) {
                    if (!AppSettings.imagePngHasAlpha.getValue()) {
                        bitmap.setHasAlpha(false);
                    }
                } else {
                    bitmap.setHasAlpha(false);
                }

                // On API 28 and above, type 3 goes through ImageWriter with the JPEG quality
                // setting; a false result becomes an IOException stored in error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && fileType == 3) {
                    if (!ImageWriter.writeBitmap(bitmap, file.getAbsolutePath(), AppSettings.jpegFileQuality.getValue(), 10000)) {
                        // A failed write leaves no empty file behind and reports the failure
                        file.delete();
                        throw new IOException("HEIF image not written: " + path);
                    }
                } else {
                    // Other cases compress into a stream; fos stays non-null, so the finally block
                    // closes it a second time, and that second close is caught.
                    fos = new FileOutputStream(file);
                    bitmap.compress(format, AppSettings.jpegFileQuality.getValue(), fos);
                    fos.flush();
                    fos.close();
                }

                return file;
            }
        } catch (OutOfMemoryError e) {
            System.runFinalization();
            System.gc();
            error = new OutOfMemoryException("OutOfMemoryError2");
        } catch (Exception e) {
            error = e;
        } finally {
            // Closes the stream when an exception left it open.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }

        }
        return null;
    }

    /**
     * Maps types 1 to 7 to factors 0.75, 2/3, 0.5, 1/3, 0.25, 0.15 and 0.10; e.g. type 3 turns
     * 1080x2337 into 540x1168, the cast dropping the fraction.
     */
    public final Bitmap scaleBitmap(Bitmap bitmap, int type) {
        double scale = 0;
        switch (type) {
            case 1:
                scale = 0.75;
                break;
            case 2:
                scale = 0.6666666666666666;
                break;
            case 3:
                scale = 0.50;
                break;
            case 4:
                scale = 0.3333333333333333;
                break;
            case 5:
                scale = 0.25;
                break;
            case 6:
                scale = 0.15;
                break;
            case 7:
                scale = 0.10;
                break;
            default:
                Logger.logNotReached("SaveImageTask");
                // Unknown types are logged and return the field bitmap, which is the argument in
                // the call from doInBackground, so the caller does not recycle it.
                return this.bitmap;
        }
        Bitmap newBitmap = bitmap;
        try {
            // A failed scale returns the input unchanged, so the caller keeps and does not recycle
            // it.
            newBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);
        } catch (Throwable skip) {
        }
        return newBitmap;
    }

    @Override
    public void onPostExecute(File file) {
        // The capture count goes up on success and on failure alike.
        AppSettings.screenCaptureCount.setValue(AppSettings.screenCaptureCount.getValue() + 1);

        // A pending restore directory name is applied once and then cleared.
        if (!TextUtils.isEmpty(AppSettings.directoryNameForRestore.getValue())) {
            AppSettings.setDirectoryNameAndNotify(AppSettings.directoryNameForRestore.getValue());
            AppSettings.directoryNameForRestore.setValue("");
        }

        if (file != null) {
            if (path != null) {
                // Files pending removal in BitmapCache and captures hidden from the gallery are
                // not added to the media index.
                if (!BitmapCache.getInstance().isInPending(path) && !AppSettings.hideImageAndroidGallery.getValue()) {
                    // Files pending removal in BitmapCache are not scanned
                    FileUtils.scanFile(file);
                }

                // Passes whether the file exists so the cache entry can be handled for both
                // outcomes.
                BitmapCache.getInstance().removeLater(path, file.exists());
            }

            int notificationId = 0;

            // Mode 2 leaves the bitmap to the viewer through BitmapCache.
            if (mode != 2) {
                bitmap.recycle();
            }
            if (AppSettings.showNotificationScreenshot.getValue()) {
                // The index cycles 0, 1, 2, so at most three capture notifications stand; the
                // fourth reuses the first id and replaces it, e.g. index 2 gives id base+2 and
                // stores 0.
                int index = AppSettings.notificationIndex.getValue();
                AppSettings.notificationIndex.setValue((index + 1) % 3);

                notificationId = R.id.intent_capture_and_transfer + index;
                // Request codes from the current time plus 1 and 2 keep the share and delete
                // intents apart from each other and from earlier captures.
                PendingIntent sharePIntent = PendingIntent.getBroadcast(context, 1 + (int) System.currentTimeMillis(),
                        NotificationEventReceiver.createShareIntent(context, path, false, notificationId),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent deletePIntent = PendingIntent.getBroadcast(context, 2 + (int) System.currentTimeMillis(),
                        NotificationEventReceiver.createDeleteIntent(context, path, notificationId),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                String subject = getString(R.string.captured_screen_saved);

                NotificationCompat.Builder builder = new NotificationBuilder(context);
                builder.setContentTitle(subject);
                Intent intent = NotificationEventReceiver.openViewerIntent(context, path, false);
                // The open-viewer intent uses the index as its request code, so it matches the
                // notification slot.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pIntent);
                int iconResId = R.drawable.ic_camera_iris_white_48dp;
                builder.setSmallIcon(iconResId);
                builder.setWhen(System.currentTimeMillis());
                // Auto cancel
                builder.setAutoCancel(true);
                builder.addAction(new NotificationCompat.Action(R.drawable.ic_share_variant_white_24dp, getString(R.string.share), sharePIntent));
                builder.addAction(new NotificationCompat.Action(R.drawable.ic_delete_forever_white_24dp, getString(R.string.delete), deletePIntent));
                // Secret visibility keeps the notification off the lock screen; priority follows
                // the overlay status bar setting.
                builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                builder.setPriority(AppSettings.getOverlayStatusBarMode());
                if (thumbnail != null) {
                    // Before API 27 the thumbnail is scaled down to fit the compat large-icon
                    // bounds with the aspect kept, e.g. 540x1200 into 256x256 uses ratio 256/1200
                    // and gives about 116x256 after ceil.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                        Resources res = context.getResources();
                        int targetWidth = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
                        int targetHeight = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
                        Bitmap largeIcon = thumbnail;
                        if (thumbnail.getWidth() > targetWidth || thumbnail.getHeight() > targetHeight) {
                            // Math.max(1, ...) avoids dividing by zero for an empty thumbnail.
                            double widthRatio = ((double) targetWidth / Math.max(1, thumbnail.getWidth()));
                            double heightRatio = ((double) targetHeight / Math.max(1, thumbnail.getHeight()));
                            double ratio = Math.min(widthRatio, heightRatio);
                            largeIcon = Bitmap.createScaledBitmap(thumbnail, (int)Math.ceil(thumbnail.getWidth() * ratio),
                                    (int) Math.ceil(thumbnail.getHeight() * ratio), true);
                        }
                        builder.setLargeIcon(largeIcon);
                    } else {
                        builder.setLargeIcon(thumbnail);
                    }
                }

                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with the same id replaces the notification in that slot.
                notificationManager.notify(notificationId, notification);
            }

            if (mode != 2) {
                // Tells listeners the viewer state changed, with notification_id 0 when no
                // notification was posted.
                Intent intent = new Intent("ACTION_PHOTO_VIEW_CHANGED")
                        .putExtra("is_show", true)
                        .putExtra("open_inapp_viewer", true)
                        .putExtra("notification_id", notificationId)
                        .putExtra("path", path);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // Mode 3 waits until the file is written, since onProgressUpdate skips it.
            if (mode == 3) {
                boolean showed = ImageUtils.viewImage(context, new File(path));
                // open image with imagebubble if cannot find the default photoviewer
                if (!showed) {
                    PhotoViewerActivity.startViewer(context, path, false);
                }
            }
        } else {
            // A null error means there was no bitmap, so nothing is shown; a cancelled task shows
            // nothing either.
            if (error != null) {
                if (isCancelled())
                    return;
                // Order matters: storage state and permission are checked before the error type,
                // so a missing permission is reported even for errors of another type.
                final String noExternalStateString = AppUtils.getExternalStorageErrorString(context);
                if (noExternalStateString != null) {
                    AppUtils.showToast(getString(R.string.file_saved_failed) + "\n" + noExternalStateString, true, Gravity.NO_GRAVITY);

                } else if (!PermissionUtils.hasStoragePermissions()) {
                    AppUtils.showToast(getString(R.string.file_saved_failed) + "\n" + getString(R.string.have_no_storage_permission), true, Gravity.NO_GRAVITY);

                } else if (error instanceof WrappedException) {
                    AppUtils.showToast(getString(R.string.file_saved_failed) + "\n" + getString(R.string.no_space_left_on_device), true, Gravity.NO_GRAVITY);

                } else if (error instanceof ScreenshotException) {
                    AppUtils.showToast(error.getMessage(), true, Gravity.NO_GRAVITY);

                } else if (error instanceof AppException) {
                    AppUtils.showToast(getString(R.string.file_saved_failed) + "\n" + getString(R.string.have_no_storage_permission), true, Gravity.NO_GRAVITY);
                    Logger.logNotReachedWithMessage(error, "SaveImageTask", "StorageNotAvailabeException");

                } else if (error instanceof FileNotFoundException && error.toString().contains("EROFS")) { // Filesystem(SD카드) is read-only
                    AppUtils.showToast(getString(R.string.file_saved_failed) + "\n" + getString(R.string.err_read_only_filesystem), true, Gravity.NO_GRAVITY);
                    Logger.logNotReachedWithMessage(error, "SaveImageTask", "FileNotFoundException: EROFS");

                } else if (error instanceof FileNotFoundException && error.toString().contains("EACCES")) { // Permission Denied
                    AppUtils.showToast(getString(R.string.file_saved_failed) + "\n" + getString(R.string.have_no_storage_permission), true, Gravity.NO_GRAVITY);
                    Logger.logNotReachedWithMessage(error, "SaveImageTask", "FileNotFoundException: EACCES");

                } else if (error instanceof OutOfMemoryException) {
                    AppUtils.showToast(getString(R.string.err_out_of_memory), false, Gravity.NO_GRAVITY);
                    Logger.logNotReachedWithMessage(error, "SaveImageTask", "OutOfMemoryException");

                } else {
                    // Fallback estimates free external space in KB from StatFs; -1 means it could
                    // not be read and skips the check, e.g. 200 blocks of 4096 bytes gives 800 KB,
                    // under 1024, so the not-enough-storage message is shown.
                    long available = -1;
                    try {
                        final File path = Environment.getExternalStorageDirectory();
                        final StatFs stats = new StatFs(path.getPath());
                        long blockSize = stats.getBlockSize();
                        stats.getBlockCount();
                        long blocks = stats.getAvailableBlocks();
                        available = (blocks * blockSize) / 1024;
                    } catch (Exception e) {
                    }

                    if (available >= 0 && available < 1024) {
                        AppUtils.showToast(getString(R.string.file_saved_failed) + getString(R.string.err_external_storage_not_enough), true, Gravity.NO_GRAVITY);

                    } else if (error instanceof WebBrowserActivity.RetryPngException) {
                        // No message for this error
                    } else {
                        AppUtils.showToastResource(R.string.error_unknown);
                        Logger.logNotReachedWithMessage(error, "SaveImageTask", "Unhandled");
                    }
                }
            }
        }
    }

    /**
     * Resolves strings through the task's context.
     */
    public String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Runtime wrapper that lets an OutOfMemoryError be stored in the Exception-typed error field
     * and recognised in onPostExecute.
     */
    public static class OutOfMemoryException extends RuntimeException {
        public OutOfMemoryException(String string) {
            super(string);
        }
    }
}
