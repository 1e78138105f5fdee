/*
 * Drives Android screen capture through MediaProjection, producing either one screenshot or a
 * screen recording. Requests enter through beginRequest or toggleRecording and are delayed in
 * startCapture, which builds a projection from the stored permission intent. Screenshots flow
 * through a VirtualDisplay into an ImageReader whose ImageListener turns the first frame into a
 * Bitmap for SaveImageTask. Recordings feed either a ScreenEncoder or a MediaRecorder.
 * releaseResources tears this down both before each new capture and after each one ends, so the
 * projection, reader, display, recorder and encoder fields are shared state for the capture in
 * progress. When no projection can be made, the request is handed to CaptureScreenActivity.
 */
package app.capture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.screenshot.activity.CaptureScreenActivity;
import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshot.service.NotificationEventReceiver;
import com.draroza.screenshottouch.R;

import app.control.CaptureConnection;
import app.debug.Logger;
import app.error.ScreenshotException;
import app.screenshot.AppSettings;
import app.screenshot.WrappedException;
import app.permission.PermissionUtils;
import app.task.AppHandlers;
import app.ui.NotificationBuilder;
import app.ui.FileUtils;
import app.ui.util.StringBuilderPool;
import app.util2.AppUtils;

import app.recorder.AudioConfig;
import app.recorder.ScreenEncoder;
import app.recorder.VideoFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CaptureManager {
    /**
     * Lazily created by getInstance; the constructor is public, so other instances can exist
     * alongside it.
     */
    public static CaptureManager instance;
    public final Context context;
    /**
     * Screen density read once at construction and passed to every virtual display and to the
     * screen encoder.
     */
    public int densityDpi;
    /**
     * Binds CaptureService when the service runs but is not yet connected; see beginRequest and
     * showOverlay.
     */
    public final CaptureConnection serviceHolder;
    /**
     * Bound service used to hide and show the overlay icon; null until a bind completes and again
     * after disconnection.
     */
    public CaptureService captureService;
    /**
     * Result intent of the projection permission. startCapture clones it for each capture so the
     * stored one can be reused. It is cleared on projection or display errors that are not kept,
     * which sends later requests to CaptureScreenActivity.
     */
    public Intent projectionIntent;
    /**
     * Live projection for the current capture; unregistered and stopped in releaseResources.
     */
    public MediaProjection projection;
    /**
     * Current screenshot reader, changed only through the synchronized setImageReader and
     * clearImageReader so a listener can tell whether its reader is still current.
     */
    public ImageReader imageReader;
    public MediaRecorder mediaRecorder;
    public VirtualDisplay virtualDisplay;
    /**
     * Handler of the background Looper thread started in the constructor; screenshot frames are
     * delivered on it.
     */
    public Handler handler;
    /**
     * Request being served; notifyVideoSaved reads its outputPath and clears it after announcing.
     */
    public CaptureConfig request;
    /**
     * True from beginRequest until releaseResources runs at the start of the delayed capture or on
     * teardown, so it covers the delay and any service binding.
     */
    public boolean startPending;
    // Set by CaptureScreenActivity once its display or encoder runs.
    public boolean isCapturing;

    /**
     * System.nanoTime of the newest screenshot reader, set right after setImageReader installs it.
     */
    public long readerCreatedNanos;
    /**
     * Creation time of the reader that setImageReader replaced, copied before readerCreatedNanos
     * is overwritten.
     */
    public long oldReaderCreatedNanos;
    /**
     * Moment setImageReader closed the previous reader.
     */
    public long readerSwitchNanos;

    /**
     * Whether recording uses the screen encoder instead of MediaRecorder
     */
    public boolean useScreenEncoder = true;
    /**
     * Encoder for an encoder-based recording; null when none is running, which isRecording and
     * toggleRecording rely on.
     */
    public ScreenEncoder screenEncoder;

    /**
     * Creates the shared instance on first call under a lock on the class, repeating the null
     * check inside the lock in case another caller created it meanwhile.
     */
    public static CaptureManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CaptureManager.class) {
                if (instance == null) {
                    instance = new CaptureManager(context);
                }
            }
        }
        return instance;
    }

    public CaptureManager(Context context) {
        // context is whatever AppUtils.getOrInitApplication returns for the caller's context,
        // while densityDpi below is read from the caller's context directly.
        this.context = AppUtils.getOrInitApplication(context);
        this.serviceHolder = new CaptureConnection(this.context);
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // The thread prepares its own Looper and loops forever; handler is assigned on that
        // thread, so it is set only once the thread has run, not when the constructor returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
            }
        });
        thread.start();
    }

    /**
     * Starts the capture or recording after the configured delay.
     *
     * @param request Capture configuration
     */
    public final void startCapture(final CaptureConfig request) {
        /* Remember the current request */
        this.request = request;
        /* If the overlay icon is enabled, hide it */
        if (AppSettings.showOverlayIcon.getValue() && captureService != null) {
            captureService.hideOverlay();
        }
        /* Delay capture request by delayMs */
        AppHandlers.handler.postDelayed(new Runnable() {
            @Override
            @SuppressLint("WrongConstant")
            public void run() {
                // Decides the fallback at the end: if it stays false, the request goes to
                // CaptureScreenActivity. It turns true when a projection is obtained or
                // getMediaProjection throws IllegalStateException, and back to false when no
                // virtual display can be created.
                boolean started = false;

                // Clears leftovers of any previous capture before a new projection is made;
                // releaseResources also clears startPending, ending the window in which
                // beginRequest refuses new requests.
                showOverlay(false);
                releaseResources(null);

                if (projectionIntent != null) {
                    boolean projectionReady = false;
                    try {
                        MediaProjectionManager manager =
                                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        // A clone of the stored intent is passed, and projectionIntent itself is
                        // kept for later captures unless this attempt fails.
                        projection = manager.getMediaProjection(Activity.RESULT_OK, (Intent) projectionIntent.clone());
                        if (projection != null) {
                            // The stop callback is registered only for screenshots, that is, when
                            // request is non-null and not recording.
                            if (CaptureManager.this.request != null && !CaptureManager.this.request.recording) {
                                projection.registerCallback(projectionCallback, AppHandlers.handler);
                            }
                            projectionReady = true;
                        }
                    } catch (Exception e) {
                        // IllegalStateException keeps the intent and marks the request started, so
                        // no activity is launched and nothing is captured this time; any other
                        // failure drops the intent, so the next request goes through
                        // CaptureScreenActivity.
                        if (e instanceof IllegalStateException) {
                            /* Keep the projection intent */
                            started = true;
                        } else {
                            Logger.logNotReachedWithMessage(e, "CaptureManager", "2");
                            projectionIntent = null;
                            releaseResources(null);
                        }
                    }
                    if (projectionReady) {
                        started = true;
                        if (CaptureManager.this.request.recording) {
                            // The recorder choice is read on each recording: the screen encoder
                            // unless the OS default recorder is selected in settings.
                            useScreenEncoder = !AppSettings.recordingByOsDefaultRecorder.getValue();
                            if (useScreenEncoder) {
                                File outputFile = new File(CaptureManager.this.request.outputPath);

                                // The encoder gets the projection and output file, starts right
                                // away, and the change is announced by a local
                                // ACTION_NOTIFICATION_UPDATE broadcast.
                                screenEncoder = createVideoEncoder(projection, outputFile, true);
                                screenEncoder.start();
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
                            } else {
                                mediaRecorder = createMediaRecorder(CaptureManager.this.request.outputPath);
                                // A null recorder means setup or prepare failed; started stays
                                // true, so the user gets an error toast and the overlay back
                                // instead of CaptureScreenActivity.
                                if (mediaRecorder == null) {
                                    AppUtils.showToastResource(R.string.error_unknown);
                                    showOverlay(true);
                                    releaseResources(null);
                                } else {
                                    /* prepare successfully */
                                    virtualDisplay = createRecordingDisplay(mediaRecorder);
                                    if (virtualDisplay != null) {
                                        try {
                                            // If start throws after the display exists, everything
                                            // is released and the method returns before the
                                            // started check, so no activity is launched.
                                            mediaRecorder.start();
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
                                        } catch (Exception e) {
                                            AppUtils.showToastResource(R.string.error_unknown);
                                            showOverlay(true);
                                            releaseResources(null);
                                            Logger.logNotReachedWithMessage(e, "CaptureManager", "mediaRecorder.start 1");
                                            return;
                                        }
                                        AppUtils.vibrateOnCapture(context);
                                    } else {
                                        // With no display, the request falls through to
                                        // CaptureScreenActivity.
                                        started = false;
                                    }
                                }
                            }
                        } else {
                            // Screenshot path: the display feeds a new ImageReader whose listener
                            // saves the first frame.
                            virtualDisplay = createScreenshotDisplay();
                            if (virtualDisplay == null) {
                                started = false;
                            }
                        }
                    }
                }
                if (!started) { /* Stop working */
                    // Reached when there is no stored projection intent, no projection was
                    // created, or no virtual display could be made.
                    CaptureScreenActivity.start(context, CaptureManager.this.request.trigger);
                }
            }
        }, request.delayMs >= 100 ? request.delayMs : 100 /* At least 100 ms */);
    }

    /**
     * Registered only for screenshot projections; if the system stops the projection, all capture
     * resources are released. releaseResources unregisters it before its own stop call.
     */
    public final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            releaseResources(null);
        }
    };

    /**
     * A new listener is made for each screenshot reader, so isHandled limits each reader to one
     * processed frame.
     */
    public class ImageListener implements ImageReader.OnImageAvailableListener {
        public boolean isHandled = false;

        public ImageListener() {
        }

        @Override
        public void onImageAvailable(final ImageReader reader) {
            // Later frames from the same reader are ignored; the reader is closed by the release
            // posted after the first frame.
            if (isHandled) {
                return;
            }
            isHandled = true;
            // Fails when setImageReader has already replaced this reader with a newer one; the
            // frame is dropped and only the timing is logged, and because this return comes before
            // the try, no release is posted here.
            if (!clearImageReader(reader)) {
                Logger.logNotReachedWithMessage("CaptureManager.imageReaderDiff", describeTiming());
                return;
            }
            try {
                AppUtils.vibrateOnCapture(context);

                // acquireLatestImage returns null when no new image is queued; imageToBitmap then
                // returns null and SaveImageTask still receives it.
                Image image = reader.acquireLatestImage();

                Bitmap bitmap;
                try {
                    // On OutOfMemoryError the conversion is retried once after finalization and
                    // garbage collection; a second OutOfMemoryError is an Error, so none of the
                    // catch clauses below take it, though the finally block still runs.
                    bitmap = imageToBitmap(image);
                } catch (OutOfMemoryError ignored) {
                    // Free memory and try once more
                    System.runFinalization();
                    System.gc();
                    bitmap = imageToBitmap(image);
                }

                // The image is closed after its pixels are in the bitmap and before saving starts,
                // handing its buffer back to the reader.
                if (image != null) {
                    try {
                        image.close();
                    } catch (Exception e) {
                        Logger.logException(e, "CaptureManager.image_close");
                    }
                }
                // SaveImageTask receives the current request and the bitmap, which can be null.
                new SaveImageTask(context, request, bitmap).execute((Void) null);
            } catch (NoSuchMethodError e) {
                AppUtils.showToastResource(R.string.err_media_projection_unsupported_operation);
            } catch (UnsupportedOperationException e) {
                AppUtils.showToastResource(R.string.err_media_projection_unsupported_operation);
            } catch (IllegalStateException e) {
                Logger.logExceptionWithMessage(e, "CaptureManager.IllegalStateException", describeTiming());
            } catch (RuntimeException e) {
                Logger.logExceptionWithMessage(e, "CaptureManager.RuntimeException", describeTiming());
            } catch (Exception e) {
                Logger.logExceptionWithMessage(e, "CaptureManager.Exception", describeTiming());
            } finally {
                // Whatever happened, the overlay is shown again and this reader, the display and
                // the projection are released on AppHandlers.handler rather than on the reader's
                // thread.
                AppHandlers.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(true);
                        releaseResources(reader);
                    }
                });
            }
        }

        /**
         * Both values are measured from the previous reader's creation. Example: an old reader
         * created at 0 ms, closed at 40 ms and followed by a new reader at 42 ms gives
         * oldReaderLiveTimeMs=40, readerSwitchTimeMs=42.
         */
        public String describeTiming() {
            return "oldReaderLiveTimeMs=" +
                    TimeUnit.NANOSECONDS.toMillis(readerSwitchNanos - oldReaderCreatedNanos) +
                    ", readerSwitchTimeMs=" +
                    TimeUnit.NANOSECONDS.toMillis(readerCreatedNanos - oldReaderCreatedNanos);
        }


        /**
         * Copies plane 0 of an RGBA_8888 image into an ARGB_8888 bitmap; returns null for a null
         * image or a null buffer.
         */
        public Bitmap imageToBitmap(Image image) {
            if (image == null) {
                return null;
            }
            Bitmap bitmap;

            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            if (buffer == null) {
                return null;
            }
            final int pixelStride = planes[0].getPixelStride();
            final int rowStride = planes[0].getRowStride();

            int width = image.getWidth();
            final int height = image.getHeight();
            // Rows may be padded beyond width * pixelStride; the padding becomes extra pixel
            // columns so copyPixelsFromBuffer consumes the whole buffer. Example: width 1080,
            // pixelStride 4, rowStride 4352 gives rowPadding 32 and bitmapWidth 1088.
            final int rowPadding = rowStride - pixelStride * width;
            int bitmapWidth = width + rowPadding / pixelStride;
            bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);

            // The padded columns are then cut off: in the example the 1088-wide bitmap is cropped
            // to 1080, and the wider one is recycled only when createBitmap returned a distinct
            // object.
            if (bitmapWidth != width) {
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                if (croppedBitmap != null && bitmap != croppedBitmap) {
                    bitmap.recycle();
                    bitmap = croppedBitmap;
                }
            }
            return bitmap;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    /// METHODS

    public void toggleRecording() {
        // Stopping or starting depends on whether either recorder field is set, the same test
        // isRecording uses.
        if ((mediaRecorder != null || screenEncoder != null)) {
            // Either recorder: stopEncoder ends it and announces the saved video.
            stopEncoder();
        } else {
            try {
                // Recordings started here always use the NOTIFICATION trigger and an .mp4 name
                // built by AppSettings.buildFileName.
                CaptureConfig config = new CaptureConfig(CaptureTrigger.NOTIFICATION);
                String fileName = AppSettings.getShotPath(AppSettings.buildFileName() + ".mp4", true)
                        .getAbsolutePath();
                // recording is true only for a non-empty output path. outputPath carries that path to
                // the recorder or encoder.
                config.recording = !TextUtils.isEmpty(fileName);
                config.outputPath = fileName;
                beginRequest(config);
            } catch (Exception e) {
                // ScreenshotException shows its own message, WrappedException is reported as lack
                // of storage space, and anything else gets the generic error toast and is logged.
                if (e instanceof ScreenshotException) {
                    AppUtils.showToast(e.getMessage(), true, Gravity.NO_GRAVITY);
                } else if (e instanceof WrappedException) {
                    String noSpaceLeft = AppUtils.getApplication().getResources().getString(R.string.no_space_left_on_device);
                    AppUtils.showToast(noSpaceLeft, true, Gravity.NO_GRAVITY);
                } else {
                    AppUtils.showToastResource(R.string.error_unknown);
                    Logger.logNotReached(e, "CaptureManager");
                }
            }
        }
    }

    /**
     * Same as releaseResources with no reader to close.
     */
    public void stop() {
        releaseResources(null);
    }

    /**
     * Shows the overlay, releases every resource, which announces a MediaRecorder video, then
     * broadcasts ACTION_NOTIFICATION_UPDATE.
     */
    public void finishRecording() {
        showOverlay(true);
        stop();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
    }

    /**
     * Entry point for a capture request; a request that arrives while another is pending is
     * refused.
     */
    public void beginRequest(final CaptureConfig request) {
        if (startPending) {
            boolean dropSilently = false;
            // A SHAKING request is dropped with no toast and leaves startPending set; any other
            // trigger clears startPending and shows the in-progress toast, so the request after it
            // is accepted.
            if (request.trigger == CaptureTrigger.SHAKING) {
                dropSilently = true;
            }
            if (!dropSilently) {
                startPending = false;
                AppUtils.showToastResource(R.string.capturing_in_progress);
            }
            return;
        }

        startPending = true;

        // When the service runs but is not yet bound, capture waits for the binding so
        // startCapture can hide the overlay; otherwise it starts at once, with or without a bound
        // service.
        if (CaptureService.running && captureService == null) {
            serviceHolder.bind(new CaptureConnection.ConnectionCallback() {
                @Override
                public void onConnected(CaptureService service) {
                    captureService = service;
                    startCapture(request);
                }

                @Override
                public void onDisconnected() {
                    captureService = null;
                }
            });
        } else {
            startCapture(request);
        }
    }

    /**
     * With the setting on and the service bound, show makes overlayView visible and hide calls
     * hideOverlay; unbound, only show does anything, binding first; with the setting off nothing
     * happens.
     */
    public void showOverlay(boolean show) {
        /* Shows or hides the overlay icon when it is enabled */
        if (captureService != null && AppSettings.showOverlayIcon.getValue()) {
            if (show) {
                if (captureService.overlayView != null) {
                    captureService.overlayView.setVisibility(View.VISIBLE);
                }
            } else {
                captureService.hideOverlay();
            }
        } else if (captureService == null && AppSettings.showOverlayIcon.getValue()) {
            /* The service is not bound yet: bind it to show the icon */
            if (show) {
                serviceHolder.bind(new CaptureConnection.ConnectionCallback() {
                    @Override
                    public void onConnected(CaptureService service) {
                        captureService = service;
                        if (captureService.overlayView != null) {
                            captureService.overlayView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        captureService = null;
                    }
                });
            }
        }


    }

    /**
     * Tears down capture state in a fixed order: recorder, encoder, virtual display, the given
     * reader, then the projection. Each step checks for null, so with nothing active it only
     * clears startPending; imageReader itself is not cleared here.
     */
    public final void releaseResources(ImageReader outReader) {
        // Clearing the flag here ends the pending window of beginRequest.
        startPending = false;

        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                // The recording is saved. stopEncoder below finds no recorder, so it is announced
                // here.
                notifyVideoSaved("\n");
            } catch (Exception e) {
                // A recorder that never started can't stop; it is still reset and released.
                Logger.logNotReached(e, "CaptureManager");
            } finally {
                // reset and release run even when stop threw, and the field is nulled so
                // stopEncoder below does not finish the recording a second time.
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

        stopEncoder();

        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (outReader != null) {
            outReader.setOnImageAvailableListener(null, null);
            outReader.close();
        }

        if (projection != null) {
            try {
                // Unregistering first keeps this class's own stop below from reaching
                // projectionCallback.onStop and re-entering this method; the two listed exceptions
                // are only logged.
                projection.unregisterCallback(projectionCallback);
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.logException(e, "CaptureManager.unregisterCallback");
            } catch (ConcurrentModificationException e) {
                Logger.logException(e, "CaptureManager.unregisterCallback");
            }
            projection.stop();
            projection = null;
        }
    }

    /**
     * Announces a finished recording only while the request still holds an output path; from is
     * placed between the done message and the path in the toast.
     */
    public final void notifyVideoSaved(String from) {
        if (request != null && !TextUtils.isEmpty(request.outputPath)) {
            if (!AppSettings.hideImageAndroidGallery.getValue()) {
                FileUtils.scanFile(new File(request.outputPath));
            }
            String filePath = request.outputPath;
            AppUtils.showToast(getString(R.string.recording_video_done) + "\n" + from + filePath, false, Gravity.NO_GRAVITY);
            AppUtils.warnIfLowStorage(new File(filePath));

            // Extension and MIME type come from the path; a path ending in .mp4 gives the
            // extension mp4 for the viewer intent's type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
            // The file is exposed through the FileProvider authority made of the package name plus
            // ".fileprovider", with read permission granted to the app that opens it.
            openFileIntent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(filePath)), mime);
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Request codes from the current time plus 0, 1 and 2 keep the three PendingIntents
            // distinct, so FLAG_UPDATE_CURRENT does not make one overwrite another.
            PendingIntent clickIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), openFileIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent shareIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis() + 1,
                    NotificationEventReceiver.createShareIntent(context, filePath, true, 2),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis() + 2,
                    NotificationEventReceiver.createDeleteIntent(context, filePath, 2),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationBuilder(this.context);

            builder.setSmallIcon(R.drawable.ic_file_video_white_48dp);
            builder.setTicker(getString(R.string.app_name));
            builder.setContentText(getString(R.string.app_name));
            builder.setContentTitle(getString(R.string.click_to_open_video));
            builder.setContentIntent(clickIntent);
            builder.setAutoCancel(false);
            // VISIBILITY_SECRET keeps the notification off a secure lock screen; priority follows
            // the overlay status bar setting.
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            builder.setPriority(AppSettings.getOverlayStatusBarMode());

            NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_share_variant_white_24dp,
                    getString(R.string.share),
                    shareIntent);
            builder.addAction(action);

            action = new NotificationCompat.Action(R.drawable.ic_delete_forever_white_24dp,
                    getString(R.string.delete),
                    deleteIntent);
            builder.addAction(action);

            Notification notification = builder.build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with the fixed id 2 replaces an earlier saved-video notification.
            manager.notify(2, notification);

            // Clearing outputPath makes a repeated call do nothing until a new recording sets it.
            request.recording = false;
            request.outputPath = null;
            // Counts each announced recording in settings, then vibrates.
            AppSettings.videoRecordingCount.setValue(AppSettings.videoRecordingCount.getValue() + 1);
            AppUtils.vibrateOnCapture(context);
        }
    }

    /**
     * Releases the screen encoder if any, clearing the field even when release throws.
     */
    public void stopEncoder() {
        if (screenEncoder != null) {
            try {
                screenEncoder.release();
            } catch (Exception e) {
                Logger.logNotReached(e, "CaptureManager");
            } finally {
                screenEncoder = null;
            }
        }


        // When a MediaRecorder is still set, finishRecording releases it through releaseResources,
        // which already announces the video; the notifyVideoSaved after it then finds outputPath
        // cleared and does nothing.
        if (mediaRecorder != null) {
            finishRecording();
            notifyVideoSaved("\n");
        }
    }

    /**
     * Synchronized with setImageReader; clears imageReader and returns true only when outReader is
     * still the current reader, so only the first caller for a given reader gets true.
     */
    public final synchronized boolean clearImageReader(ImageReader outReader) {
        if (imageReader == outReader) {
            imageReader = null;
            return true;
        }
        return false;
    }

    /**
     * Detaches and closes the previous reader before storing the new one and records when the
     * switch happened; readerCreatedNanos still holds the old reader's time here because the
     * caller sets it afterwards.
     */
    public final synchronized void setImageReader(ImageReader newReader) {
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            oldReaderCreatedNanos = readerCreatedNanos;
            readerSwitchNanos = System.nanoTime();
        }
        imageReader = newReader;
    }

    /**
     * Builds a full-screen RGBA_8888 reader holding at most two images and a virtual display
     * drawing into it; returns null on any failure.
     */
    public final VirtualDisplay createScreenshotDisplay() {
        try {
            final Point size = new Point();
            AppUtils.getRealScreenSize(AppUtils.getApplication(), size);
            final int width = size.x;
            final int height = size.y;

            ImageReader newReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            setImageReader(newReader);
            readerCreatedNanos = System.nanoTime();
            // Frames arrive on the background handler from the constructor, keeping conversion off
            // AppHandlers.handler.
            newReader.setOnImageAvailableListener(new ImageListener(), handler);

            return projection.createVirtualDisplay("Screenshot touch", width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    newReader.getSurface(),
                    null, null);
        } catch (Exception e) {
            // A SecurityException discards the projection intent and releases everything, so the
            // next request goes back to CaptureScreenActivity; other errors are only logged.
            if (e instanceof SecurityException) {
                projectionIntent = null;
                releaseResources(null);
            } else {
                Logger.logNotReachedWithMessage(e, "CaptureManager", "1");
            }
            return null;
        }
    }

    /**
     * Surface rotation constants mapped to orientation-hint degrees, read by createMediaRecorder.
     */
    public static final SparseIntArray rotationOrientations = new SparseIntArray();

    static {
        rotationOrientations.append(Surface.ROTATION_0, 90);
        rotationOrientations.append(Surface.ROTATION_90, 0);
        rotationOrientations.append(Surface.ROTATION_180, 270);
        rotationOrientations.append(Surface.ROTATION_270, 180);
    }

    /**
     * Builds and prepares a surface-fed MediaRecorder from AppSettings values, adjusted by the
     * compatibility state in recordingBackCompatStateV2, or returns null when setup fails.
     */
    public final MediaRecorder createMediaRecorder(String outputFilePath) {
        MediaRecorder mediaRecorder = null;
        // Audio is recorded only when the setting is on and RECORD_AUDIO is granted.
        boolean recordingSound = AppSettings.recordingAudio.getValue()
                && PermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO);

        /* Get resolution, bit_rate and frame_rate values */
        Point resolutionSize = ResolutionHelper.getScaledSize(AppSettings.recordingResolutionWidth.getValue());
        int recordingFrameRate = AppSettings.recordingFrameRate.getValue();
        int recordingBitRate = AppSettings.recordingBitRate.getValue();
        int mediaProfileOutputFormat;
        int mediaProfileVideoCodec;
        int mediaProfileAudioCodec;
        int mediaProfileAudioSampleRate;
        int mediaProfileAudioBitRate;
        int qualityLevel;
        CamcorderProfile camcorderProfile = null;


        // State 0 or any unlisted value uses MPEG_4, AAC and H264 with no profile. States 10/11,
        // 20/21 and 30/31/32 try ever lower camcorder profiles, each with the next lower one as
        // fallback, and fix the frame rate at 30.
        int recordingBackCompatState = AppSettings.recordingBackCompatStateV2.getValue();
        switch (recordingBackCompatState) {
            case 10:
            case 11:
                camcorderProfile = getProfile(CamcorderProfile.QUALITY_1080P);
                if (camcorderProfile == null) {
                    camcorderProfile = getProfile(CamcorderProfile.QUALITY_720P);
                }
                recordingFrameRate = 30;
                mediaProfileOutputFormat = MediaRecorder.OutputFormat.MPEG_4;
                mediaProfileAudioCodec = MediaRecorder.AudioEncoder.AAC;
                mediaProfileVideoCodec = MediaRecorder.VideoEncoder.H264;
                break;
            case 20:
            case 21:
                camcorderProfile = getProfile(CamcorderProfile.QUALITY_720P);
                if (camcorderProfile == null) {
                    camcorderProfile = getProfile(CamcorderProfile.QUALITY_480P);
                }
                recordingFrameRate = 30;
                mediaProfileOutputFormat = MediaRecorder.OutputFormat.THREE_GPP;
                mediaProfileAudioCodec = MediaRecorder.AudioEncoder.AMR_NB;
                mediaProfileVideoCodec = MediaRecorder.VideoEncoder.MPEG_4_SP;
                break;
            case 30:
            case 31:
            case 32:
                camcorderProfile = getProfile(CamcorderProfile.QUALITY_480P);
                if (camcorderProfile == null) {
                    camcorderProfile = getProfile(CamcorderProfile.QUALITY_LOW);
                }
                recordingFrameRate = 30;
                mediaProfileOutputFormat = MediaRecorder.OutputFormat.DEFAULT;
                mediaProfileAudioCodec = MediaRecorder.AudioEncoder.DEFAULT;
                mediaProfileVideoCodec = MediaRecorder.VideoEncoder.DEFAULT;
                break;
            default:
                mediaProfileOutputFormat = MediaRecorder.OutputFormat.MPEG_4;
                mediaProfileAudioCodec = MediaRecorder.AudioEncoder.AAC;
                mediaProfileVideoCodec = MediaRecorder.VideoEncoder.H264;
                break;
        }

        // A found profile replaces the format and codecs chosen above and can only lower the
        // rates. Example: a 20000000 bit rate setting with a profile videoBitRate of 17000000
        // records at 17000000. Audio is capped at 44100 Hz and 130000 bps.
        if (camcorderProfile != null) {
            qualityLevel = camcorderProfile.quality;
            mediaProfileOutputFormat = camcorderProfile.fileFormat;
            mediaProfileVideoCodec = camcorderProfile.videoCodec;
            if (recordingBitRate > camcorderProfile.videoBitRate) {
                recordingBitRate = camcorderProfile.videoBitRate;
            }
            if (recordingFrameRate > camcorderProfile.videoFrameRate) {
                recordingFrameRate = camcorderProfile.videoFrameRate;
            }
            mediaProfileAudioCodec = camcorderProfile.audioCodec;
            if (44100 <= camcorderProfile.audioSampleRate) {
                mediaProfileAudioSampleRate = 44100;
            } else {
                mediaProfileAudioSampleRate = camcorderProfile.audioSampleRate;
            }
            if (130000 <= camcorderProfile.audioBitRate) {
                mediaProfileAudioBitRate = 130000;
            } else {
                mediaProfileAudioBitRate = camcorderProfile.audioBitRate;
            }
        } else {
            // Without a profile, audio uses 44100 Hz and 130000 bps, and qualityLevel -1 marks the
            // absence in logs.
            mediaProfileAudioBitRate = 130000;
            qualityLevel = -1;
            mediaProfileAudioSampleRate = 44100;
        }

        try {
            // MediaRecorder requires this call order: sources, then output format, then output
            // file, size and encoders, then prepare; out of order, the calls throw
            // IllegalStateException.
            mediaRecorder = new MediaRecorder();
            if (recordingSound) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(mediaProfileOutputFormat);
            mediaRecorder.setOutputFile(outputFilePath);
            mediaRecorder.setVideoSize(resolutionSize.x, resolutionSize.y);
            mediaRecorder.setVideoEncoder(mediaProfileVideoCodec);
            mediaRecorder.setVideoEncodingBitRate(recordingBitRate);
            mediaRecorder.setVideoFrameRate(recordingFrameRate);

            if (recordingSound) {
                mediaRecorder.setAudioEncoder(mediaProfileAudioCodec);
                // Audio is mono.
                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setAudioSamplingRate(mediaProfileAudioSampleRate);
                mediaRecorder.setAudioEncodingBitRate(mediaProfileAudioBitRate);
            }

            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            int orientation = rotationOrientations.get(rotation + 90);
            mediaRecorder.setOrientationHint(orientation);

            mediaRecorder.prepare();

            // An error while recording shows the generic toast, logs what and extra, and ends the
            // recording through finishRecording.
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                    AppUtils.showToastResource(R.string.error_unknown);
                    Logger.logNotReachedWithMessage("CaptureManager", String.format("MediaRecorder.OnError what=%d extra=%d", what, extra));
                    finishRecording();
                }
            });

            /* Remember that this compatibility state prepared successfully */
            switch (recordingBackCompatState) {
                // After a successful prepare, states 10, 20 and 30 advance to 11, 21 and 31; other
                // states are left as they are.
                case 10:
                    AppSettings.recordingBackCompatStateV2.setValue(11);
                    Logger.logDebug("CaptureManager", "recordingBackCompatState=10 prepare ok, quality_level="
                            + qualityLevel, "");
                    break;
                case 20:
                    AppSettings.recordingBackCompatStateV2.setValue(21);
                    Logger.logDebug("CaptureManager", "recordingBackCompatState=20 prepare ok, quality_level="
                            + qualityLevel, "");
                    break;
                case 30:
                    AppSettings.recordingBackCompatStateV2.setValue(31);
                    Logger.logDebug("CaptureManager", "recordingBackCompatState=30 prepare ok, quality_level="
                            + qualityLevel, "");
                    break;
            }

        } catch (Exception e) {
            StringBuilder sb = StringBuilderPool.obtain();
            // A path containing the package name counts as internal, and the storage permission
            // and file checks are skipped for it.
            boolean isInternalPath =
                    outputFilePath != null
                            && outputFilePath.contains(AppUtils.getApplication().getPackageName());

            sb.append(" createMediaRecorder: recordingSound->").append(recordingSound)
                    .append("\nrecordingBackCompatState->").append(recordingBackCompatState)
                    .append("\nquality_level->").append(qualityLevel)
                    .append("\nframeRate->").append(recordingFrameRate)
                    .append("\noutputFilePath.notEmpty->").append(!TextUtils.isEmpty(outputFilePath))
            ;

            if (!isInternalPath) {
                boolean isPermissionGranted =
                        PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                sb.append("\nhasStoragePermission->").append(isPermissionGranted);
                boolean isOutputFilePathNotEmpty = !TextUtils.isEmpty(outputFilePath);
                sb.append("\noutputFilePath.isLength->").append(isOutputFilePathNotEmpty);
                if (isOutputFilePathNotEmpty) {
                    File outputFile = new File(outputFilePath);
                    boolean outputFileExist = outputFile.exists();
                    sb.append("\noutputFilePath.exist->").append(outputFileExist);
                    if (outputFileExist) {
                        sb.append("\noutputFilePath.size->").append(outputFile.length());
                    }
                }
            }

            // The builder is emptied before it goes back to StringBuilderPool.
            String messageString = sb.toString();
            sb.setLength(0);
            StringBuilderPool.recycle(sb);
            Logger.logNotReachedWithMessage(e, "CaptureManager", messageString);
            // Only an IOException advances the state: 0 to 10, 10 or 11 to 20, 20 or 21 to 30, 30
            // or 31 to 32. State 32 and unlisted values stay put, so state 32 is used again on
            // later recordings.
            if (e instanceof IOException) {
                // Move on to the next compatibility state
                switch (recordingBackCompatState) {
                    case 0:
                        AppSettings.recordingBackCompatStateV2.setValue(10);
                        break;
                    case 10:
                    case 11:
                        AppSettings.recordingBackCompatStateV2.setValue(20);
                        break;
                    case 20:
                    case 21:
                        AppSettings.recordingBackCompatStateV2.setValue(30);
                        break;
                    case 30:
                    case 31:
                        AppSettings.recordingBackCompatStateV2.setValue(32);
                        break;
                }
            }
            // Returning null tells startCapture that the recorder could not be prepared.
            mediaRecorder = null;
        }
        return mediaRecorder;
    }

    /**
     * True while either kind of recording holds its object.
     */
    public boolean isRecording() {
        return mediaRecorder != null || screenEncoder != null;
    }


    public String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Returns the profile when the device has it, otherwise null; an exception from the lookup
     * counts as a missing profile.
     */
    public final CamcorderProfile getProfile(int quality) {
        try {
            if (CamcorderProfile.hasProfile(quality)) {
                return CamcorderProfile.get(quality);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Uses the same scaled size as createMediaRecorder, so the display matches the recorder's
     * video size, and draws into the recorder's input surface; failures are handled as in
     * createScreenshotDisplay.
     */
    public final VirtualDisplay createRecordingDisplay(MediaRecorder mediaRecorder) {
        try {
            Point resolutionSize = ResolutionHelper.getScaledSize(AppSettings.recordingResolutionWidth.getValue());
            return projection.createVirtualDisplay("Screenshot touch",
                    resolutionSize.x, resolutionSize.y, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    mediaRecorder.getSurface(),
                    null, null);
        } catch (Exception e) {
            if (e instanceof SecurityException) {
                projectionIntent = null;
                releaseResources(null);
            } else {
                Logger.logNotReachedWithMessage(e, "CaptureManager", "1");
            }
            return null;
        }
    }

    /**
     * Builds, but does not start, an H.264 ScreenEncoder at the configured size, bit rate and
     * frame rate, with a callback that ends the recording.
     */
    @SuppressLint("WrongConstant")
    public final ScreenEncoder createVideoEncoder(MediaProjection projection, File file, boolean recordingSound) {
        Point resolutionSize = ResolutionHelper.getScaledSize(AppSettings.recordingResolutionWidth.getValue());
        int recordingWidth = resolutionSize.x;
        int recordingHeight = resolutionSize.y;
        int recordingFrameRate = AppSettings.recordingFrameRate.getValue();
        int recordingBitRate = AppSettings.recordingBitRate.getValue();

        AtomicBoolean isInvalidCodec = new AtomicBoolean(false);
        // An empty stored codec name triggers selection: with videoCodecSettingFlag at -1,
        // selectAvcEncoder runs and the name is read again, and a failure sets the flag to -2 so
        // selection is not tried again.
        String defaultCodec = AppSettings.avcVideoCodecName.getValue();
        if (TextUtils.isEmpty(defaultCodec)) {
            if (AppSettings.videoCodecSettingFlag.getValue() == -1) {
                try {
                    AppUtils.selectAvcEncoder();
                    defaultCodec = AppSettings.avcVideoCodecName.getValue();
                } catch (Exception e) {
                    AppSettings.videoCodecSettingFlag.setValue(-2);
                }
            }
            // If the name is still empty, a fixed codec name is used and isInvalidCodec is set.
            if (TextUtils.isEmpty(defaultCodec)) {
                isInvalidCodec.set(true);
                defaultCodec = "OMX.qcom.video.encoder.avc";
            }
        }

        VideoFormat format = new VideoFormat(recordingWidth, recordingHeight,
                recordingBitRate, recordingFrameRate, defaultCodec, MediaFormat.MIMETYPE_VIDEO_AVC);
        // Audio is recorded according to the recording setting and permission
        AudioConfig audioConfig = AppSettings.recordingAudio.getValue()
                && PermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO) ? new AudioConfig() : null;

        ScreenEncoder screenEncoder = new ScreenEncoder(format, audioConfig, densityDpi, projection,
                file.getAbsolutePath());
        // The callback handles both endings: a null throwable is treated as a finished recording
        // and announced, a non-null one as a failure.
        screenEncoder.callback = new ScreenEncoder.EncoderCallback() {
            long timestamp = 0;
            boolean reported = false;

            @Override
            public void onError(Throwable e, File file,
                                boolean isRetryLevel,
                                String defaultCodec, AtomicBoolean isDefaultCodec, int recordingWidth,
                                int recordingHeight,
                                int recordingFrameRate, int recordingBitRate) {
                // A SecurityException deletes the file and drops the projection intent; at retry
                // level with a request present, it reopens CaptureScreenActivity with the
                // request's trigger and skips finishRecording.
                if (e instanceof SecurityException) {
                    file.delete();
                    projectionIntent = null;
                    releaseResources(null);
                    if (isRetryLevel && request != null) {
                        CaptureScreenActivity.start(context, request.trigger);
                        Logger.logDebug("CaptureManager.SecurityException", "SecurityException", "");
                        return;
                    }
                }
                // Runs in every other case, including a SecurityException that is not at retry
                // level.
                finishRecording();

                // The failed file is deleted, the user is told to retry, and the log records the
                // codec, the encoder settings and the real screen size for comparison.
                if (e != null) {
                    String errorMsg = e.getMessage();
                    errorMsg = errorMsg + "\n\n" + getString(R.string.retry_video_recording_msg);
                    AppUtils.showToast(errorMsg, true, Gravity.NO_GRAVITY);
                    file.delete();

                    Point point = new Point();
                    AppUtils.getRealScreenSize(context, point);

                    Logger.logNotReachedWithMessage(e, "CaptureManager", "codec:" + defaultCodec +
                            ", isDefaultCodecName:" + isDefaultCodec.toString() +
                            ", videoCodecSettingFlag:" + AppSettings.videoCodecSettingFlag.getValue() +
                            ", width:" + recordingWidth +
                            ", height:" + recordingHeight +
                            ", real width:" + point.x +
                            ", real height:" + point.y +
                            ", frame_rate:" + recordingFrameRate +
                            ", bit_rate:" + recordingBitRate + "\n");
                } else {
                    // An empty from makes the toast show the done message, a line break and the
                    // path.
                    notifyVideoSaved("");
                }
            }
        };

        return screenEncoder;
    }
}
