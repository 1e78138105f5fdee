/*
 * Shows a screenshot in a crop view and writes the cropped image to a file. The image comes from
 * the BitmapCache entry for path when one exists; it then starts unsaved until the cache listener
 * reports it saved. Otherwise the image is loaded from disk and counts as saved. Save and save-as
 * are refused while saved is false. saveImage calls writeImage, and writeImage puts the written
 * path in the "path" result extra and finishes. When a write fails with an I/O error and storage
 * permission is missing, saveImage offers the capture folder as another target.
 */
package com.draroza.screenshot.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.draroza.screenshottouch.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.base.BaseActivity;
import app.debug.LegacyLogger;
import app.ui.dialog.Dialogs;
import app.ui.dialog.InputDialog;
import app.ui.ActionLabelFormatter;
import app.ui.FileUtils;
import app.screenshot.AppSettings;
import app.capture.BitmapCache;
import app.error.ImageWriter;
import app.screenshot.ui.CropOverwriteListener;
import app.screenshot.ui.CropSaveListener;
import androidx.appcompat.app.AlertDialog;
import app.util2.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CropImageActivity extends BaseActivity {

    /**
     * onCreate reads both extras. show_confirm decides whether a confirm dialog appears before the
     * save overwrites the file.
     */
    public static Intent createIntent(Context context, String path, boolean showSaveConfirm) {
        Intent i = new Intent(context, CropImageActivity.class);
        i.putExtra("path", path);
        i.putExtra("show_confirm", showSaveConfirm);
        return i;
    }

    public CropImageView cropImageView;
    public String path;
    public Bitmap bitmap;
    public boolean showConfirm;
    public boolean saved;  // the image is saved to the file.

    /**
     * Reacts only to updates for this activity's path. A report of false sets the image back to
     * unsaved, which blocks both save actions again.
     */
    public final BitmapCache.CacheListener saveListener = new BitmapCache.CacheListener() {
        @Override
        public void onCacheUpdated(String keyPath, boolean saved) {
            if (path.equals(keyPath)) {
                CropImageActivity.this.saved = saved;

                if (saved) {
                    AppUtils.showToastResource(R.string.captured_screen_saved);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        path = i.getStringExtra("path");
        showConfirm = getIntent().getBooleanExtra("show_confirm", false);
        cropImageView = new CropImageView(this);
        // Initial 5:10 free ratio; the stored ratio setting below overrides it.
        cropImageView.setAspectRatio(5, 10);
        cropImageView.setFixedAspectRatio(false);
        cropImageView.setGuidelines(CropImageView.Guidelines.ON);

        BitmapCache.CacheEntry entry = BitmapCache.BitmapCacheHolder.INSTANCE.entries.get(path);
        bitmap = (entry != null) ? entry.bitmap : null;
        // A cached bitmap may not be on disk yet, so saving waits for the cache listener to
        // confirm it.
        if (bitmap != null) {
            saved = false;
            cropImageView.setImageBitmap(bitmap);
        } else {
            // Loading from disk means the file already exists, so saving is allowed at once.
            cropImageView.setImageUriAsync(Uri.fromFile(new File(path)));
            saved = true;
        }
        setContentView(cropImageView);

        String ratio = AppSettings.cropRatioValue.getValue();
        byte ratioNum = 0;

        // Maps the stored setting to a code that the second switch applies. For example "16:9"
        // gives 3 and then setAspectRatio(16, 9). Any unknown string keeps 0 and clears the ratio.
        switch (ratio) {
            case "free":
                ratioNum = 0;
                break;
            case "1:1":
                ratioNum = 1;
                break;
            case "4:3":
                ratioNum = 2;
                break;
            case "16:9":
                ratioNum = 3;
                break;
            case "3:4":
                ratioNum = 4;
                break;
            case "9:16":
                ratioNum = 5;
                break;
        }

        switch (ratioNum) {
            case 1:
                cropImageView.setAspectRatio(1, 1);
                break;
            case 2:
                cropImageView.setAspectRatio(4, 3);
                break;
            case 3:
                cropImageView.setAspectRatio(16, 9);
                break;
            case 4:
                cropImageView.setAspectRatio(3, 4);
                break;
            case 5:
                cropImageView.setAspectRatio(9, 16);
                break;
            case 0:
            default:
                cropImageView.clearAspectRatio();
                break;
        }

        // Registered on the singleton cache here and removed in onDestroy. Without the removal the
        // cache would keep a reference to this finished activity.
        BitmapCache.BitmapCacheHolder.INSTANCE.addListener(saveListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cropimage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        BitmapCache.BitmapCacheHolder.INSTANCE.removeListener(saveListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_save) {
            if (!saved) {
                AppUtils.showToastResource(R.string.captured_screen_not_yet_saved);
            } else {
                // With confirmation, CropOverwriteListener handles the answer. Without it,
                // saveImage(null) writes straight back to the original path.
                if (showConfirm) {
                    Dialogs.showConfirm(
                        this,
                        R.string.save_confirm,
                        null,
                        new CropOverwriteListener(this)
                    );
                } else {
                    saveImage(null);
                }
            }

            return true;
        } else if (item.getItemId() == R.id.menu_item_rotate) {
            cropImageView.rotateImage(90);
            return true;
        } else if (item.getItemId() == R.id.menu_ratio_custom) {
            cropImageView.clearAspectRatio();
            AppSettings.cropRatioValue.setValue("free");
            return true;
        } else if (item.getItemId() == R.id.menu_ratio_1_1) {
            cropImageView.setAspectRatio(1, 1);
            AppSettings.cropRatioValue.setValue("1:1");
            return true;
        } else if (item.getItemId() == R.id.menu_ratio_4_3) {
            cropImageView.setAspectRatio(4, 3);
            AppSettings.cropRatioValue.setValue("4:3");
            return true;
        } else if (item.getItemId() == R.id.menu_ratio_16_9) {
            cropImageView.setAspectRatio(16, 9);
            AppSettings.cropRatioValue.setValue("16:9");
            return true;
        } else if (item.getItemId() == R.id.menu_ratio_3_4) {
            cropImageView.setAspectRatio(3, 4);
            AppSettings.cropRatioValue.setValue("3:4");
            return true;
        } else if (item.getItemId() == R.id.menu_ratio_9_16) {
            cropImageView.setAspectRatio(9, 16);
            AppSettings.cropRatioValue.setValue("9:16");
            return true;
        } else if (item.getItemId() == R.id.menu_item_save_as) {
            if (!saved) {
                AppUtils.showToastResource(R.string.captured_screen_not_yet_saved);
            } else {
                // Save-as dialog: the message shows the parent folder, the text is pre-filled with
                // the formatter's label, and CropSaveListener receives the confirmed name.
                File file = new File(path);
                ActionLabelFormatter formatter = FileUtils.createActionLabel(file);
                InputDialog inputDialog = new InputDialog(context);
                inputDialog.setTitle(R.string.save_as);
                inputDialog.maxLines = 1;
                inputDialog.message = file.getParent();
                inputDialog.text = formatter.label;
                inputDialog.onConfirmListener = new CropSaveListener(this, formatter, file);
                inputDialog.show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null newPath means overwriting the original path. Exceptions from writeImage end up in the
     * fallback logic below.
     */
    public final void saveImage(/* nullable */ String newPath) {
        newPath = (newPath != null) ? newPath : path;
        try {
            writeImage(newPath);
        } catch (Exception e) {
            // When AppUtils.checkStoragePermission(this, false) returns true, the failure is not reported at all.
            if (!AppUtils.checkStoragePermission(this, false)) {
                // Only file-not-found and I/O errors offer the capture-folder fallback; any other
                // exception shows a generic error.
                if (e instanceof FileNotFoundException || e instanceof IOException) {
                    try {
                        // The fallback keeps the original file name but places it in the capture
                        // folder returned by AppSettings.getShotPath.
                        File saveFile = AppSettings.getShotPath(new File(newPath).getName(), false);
                        final String checkPath = saveFile.getAbsolutePath();
                        String message = getString(R.string.save_to_capture_folder_confirm) + "\n\n" + checkPath;

                        AlertDialog dialog = Dialogs.showConfirm(
                            context,
                            message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes an empty file left at the fallback path, so a
                                    // zero-length file does not remain there.
                                    File saveFile = new File(checkPath);
                                    if (saveFile.exists() && saveFile.length() == 0) {
                                        saveFile.delete();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Writes the crop to the fallback path. A second failure is
                                    // only shown and logged; there is no further retry.
                                    try {
                                        writeImage(checkPath);
                                    } catch (Exception e) {
                                        AppUtils.showToastResource(R.string.error_unknown);
                                        LegacyLogger.logExceptionWithMessage(
                                            e,
                                            "CropImageActivity bitmapToFile failed(2)");
                                    }
                                }
                            }
                        );
                        // If a non-empty file already exists at the fallback path, the positive
                        // button is relabeled "overwrite" in red.
                        if (saveFile.length() > 0) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.overwrite);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
                        }
                    } catch (Exception e2) {
                        Dialogs.showMessage(context, R.string.error_unknown);
                        LegacyLogger.logExceptionWithMessage(
                            e2,
                            "CropImageActivity bitmapToFile failed(3)");
                    }
                } else {
                    Dialogs.showMessage(context, R.string.error_unknown);
                    LegacyLogger.logExceptionWithMessage(
                        e,
                        "CropImageActivity bitmapToFile failed");
                }
            }
        }
    }

    /**
     * Crops from the current view state, so rotation and ratio changes are included. I/O errors
     * are thrown to saveImage.
     */
    public final void writeImage(String newPath) throws IOException {
        Bitmap bitmap = cropImageView.getCroppedImage();
        // On API 28 or later a path ending in ".heif" goes through ImageWriter. A false return
        // shows a toast and returns without scanning, setting a result or finishing.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) &&
            newPath.endsWith(".heif")) {

            if (!ImageWriter.writeBitmap(bitmap, newPath, 100, 10000L)) {
                AppUtils.showToastResource(R.string.error_unknown);
                return;
            }
        } else {
            // Every other path goes to AppUtils.saveBitmap, which receives the PNG alpha setting.
            AppUtils.saveBitmap(bitmap, newPath, AppSettings.imagePngHasAlpha.getValue());
        }

        // Asks the media scanner to index the file unless the setting hides images from the
        // gallery.
        if (!AppSettings.hideImageAndroidGallery.getValue()) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(newPath)));
            sendBroadcast(intent);
        }

        // The caller receives the final path, which may be the fallback or save-as path rather
        // than the original one.
        Intent outputIntent = new Intent().putExtra("path", newPath);
        setResult(RESULT_OK, outputIntent);
        finish();
    }
}
