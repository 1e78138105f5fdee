/*
 * Runs a foreground service that hosts a draggable floating capture icon, a close target shown
 * while dragging, a touch strip shown during screen recording, and the controller notification.
 * onCreate gets the system services, posts the notification, builds the shake detector, adds the
 * overlay windows when overlay drawing is allowed, then registers a local broadcast receiver.
 * AppSettings values drive the three refresh paths (refreshOverlay, updateNotification,
 * updateShakeSensor), and the receiver re-runs them when settings change. The drag listener moves
 * the icon through overlayParams, bounded by maxX/maxY from computeMaxPosition, and dropping it on
 * the close target pauses the icon. onDestroy removes every window, clears the static running flag
 * and can post a static idle notification under the same notification ID.
 */
package com.draroza.screenshot.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshot.activity.PhotoViewerActivity;
import com.draroza.screenshot.activity.SelectFolderActivity;
import com.draroza.screenshottouch.R;

import app.ui.util.CollapseAnimation;
import app.ui.util.ExpandAnimation;
import app.permission.PermissionUtils;
import app.task.AppHandlers;
import app.ui.ImageUtils;
import app.ui.NotificationBuilder;
import app.screenshot.AppSettings;
import app.capture.CaptureConfig;
import app.capture.CaptureManager;
import app.capture.CaptureTrigger;
import app.capture.SaveImageTask;
import app.control.CaptureClickListener;
import app.control.FolderPickListener;
import app.control.ShakeDetector;
import app.control.ToggleOverlayListener;

import app.util2.AppUtils;

import java.io.File;
import java.util.Locale;

/**
 * Started as sticky and also bindable; most of its public fields are shared with the listener
 * classes it creates, which receive this instance.
 */
public class CaptureService extends Service {
    /**
     * updateShakeSensor resets stopRequested on every start, and sets lastShakeTime on every start
     * made during a recording.
     */
    public class ShakeState implements ShakeDetector.ShakeListener {
        /**
         * Lets the shake callbacks reach the enclosing service and its settings-driven state.
         */
        public final CaptureService service = CaptureService.this;
        /**
         * Milliseconds from System.currentTimeMillis, 0 until updateShakeSensor first starts
         * detection during a recording.
         */
        public long lastShakeTime = 0L;
        public boolean stopRequested;
    }
    /**
     * The single listener instance given to the detector in onCreate; updateShakeSensor writes its
     * fields before each start.
     */
    public ShakeState shakeState = new ShakeState();
    /**
     * Created in onCreate and then only started or stopped by updateShakeSensor and onDestroy.
     */
    public ShakeDetector shakeDetector;

    /**
     * Hosts up to three separate windows: overlayView, closeIcon and touchBlocker.
     */
    public WindowManager windowManager;
    public NotificationManager notificationManager;
    public PowerManager powerManager;

    /**
     * Stays null when overlay drawing was not allowed at creation and is set back to null in
     * onDestroy, so most overlay methods return early on null.
     */
    public LinearLayout overlayView;
    /**
     * A square the same size as the capture icon, inside overlayView, shown briefly after a
     * photo-viewer broadcast and hidden by hidePhotoThumb.
     */
    public ImageView photoThumbnail;
    /**
     * A separate centered window, GONE except while the icon is being dragged.
     */
    public ImageView closeIcon;
    /**
     * Created lazily by updateNotification the first time it runs during a recording, then kept
     * and only toggled between VISIBLE and GONE.
     */
    public View touchBlocker;
    public ImageView captureIcon;
    public TextView folderLabel;

    /**
     * Largest window x and y that keep the capture icon on screen; -1 means not yet computed, and
     * the drag listener computes them on its first touch-down in that case.
     */
    public int maxX = -1;
    public int maxY = -1;
    /**
     * Reused buffer that computeMaxPosition fills on each call.
     */
    public final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * With TOP|LEFT gravity, x and y are the window's pixel offset from the screen's top-left
     * corner.
     */
    public WindowManager.LayoutParams overlayParams;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; moves are measured from here.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Window position at ACTION_DOWN; the new position is this plus the finger offset, so rounding
     * never accumulates across move events.
     */
    public int startX;
    public int startY;
    /**
     * Becomes true once the finger has moved more than 16 px on either axis; ACTION_UP saves the
     * position only when it is true.
     */
    public boolean dragged;
    /**
     * Last icon size applied in pixels, 0 before the first refreshOverlay; compared with the newly
     * computed size to skip redundant relayouts.
     */
    public int iconSize;
    /**
     * Tracks which drawable closeIcon currently shows, so isOverlappingClose swaps it and vibrates
     * only when the overlap state changes.
     */
    public int closeIconRes;
    /**
     * Scratch rectangles and location arrays reused by isOverlappingClose on each move event
     * instead of allocating new ones.
     */
    public final Rect iconRect = new Rect();
    public final int[] iconLocation = new int[2];
    public final Rect overlayRect = new Rect();
    public final int[] overlayLocation = new int[2];

    /**
     * Returns false for every event, so the view's own touch handling, including the click
     * listener set in onCreate, still receives the gesture.
     */
    public final View.OnTouchListener dragListener = new View.OnTouchListener() {
        // Set at ACTION_DOWN so the first ACTION_MOVE of a gesture can never mark it as a drag.
        private boolean skipMove;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // When locked, updateTouchListeners also removes this listener; this check covers any
            // call that still arrives.
            if (AppSettings.lockOverlayIcon.getValue()) {
                return false;
            }
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Bounds may still be unset when onCreate found no overlay or a configuration
                    // change has not yet recomputed them.
                    if (maxX == -1) {
                        computeMaxPosition();
                    }
                    touchDownX = motionEvent.getRawX();
                    touchDownY = motionEvent.getRawY();
                    startX = overlayParams.x;
                    startY = overlayParams.y;
                    dragged = false;
                    skipMove = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Example: touch-down at raw (500, 800) with the window at (100, 200); the
                    // finger now at (530, 780) gives dx 30 and dy -20, so once dragging the window
                    // goes to (130, 180) before clamping.
                    int dx = (int) (motionEvent.getRawX() - touchDownX);
                    int dy = (int) (motionEvent.getRawY() - touchDownY);
                    if (skipMove) {
                        skipMove = false; // Skip the first move after ACTION_DOWN
                    } else {
                        // The sign is reversed from dx/dy, but only the absolute value is tested:
                        // a 10 px move stays a tap, a 17 px move on either axis starts a drag.
                        int dragDx = (int) (touchDownX - motionEvent.getRawX());
                        int dragDy = (int) (touchDownY - motionEvent.getRawY());
                        if ((dragDx < 0 ? dragDx * -1 : dragDx) > 16
                                || (dragDy < 0 ? dragDy * -1 : dragDy) > 16) {
                            dragged = true;
                            // The close target appears on the first move that counts as a drag,
                            // not at touch-down.
                            if (closeIcon != null && closeIcon.getVisibility() != View.VISIBLE) {
                                closeIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (dragged) {
                        overlayParams.x = startX + dx;
                        overlayParams.y = startY + dy;
                        // Clamps and relayouts the window, then lets isOverlappingClose enlarge or
                        // shrink the close target for the new position; its return value is not
                        // needed here.
                        clampOverlayPosition();
                        isOverlappingClose(CaptureService.this);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // The close target is visible only if this gesture became a drag, so only a
                    // drag dropped onto it pauses the icon.
                    if (closeIcon != null && closeIcon.getVisibility() == View.VISIBLE) {
                        if (isOverlappingClose(CaptureService.this)) {
                            AppSettings.overlayPaused.setValue(true);
                        }
                        closeIcon.setVisibility(View.GONE);
                    }
                    // While paused, the thumbnail and icon are hidden and the window goes back to
                    // the last saved position, so the drop spot over the close target is not kept;
                    // a resume broadcast or a shown photo unpauses it.
                    if (AppSettings.overlayPaused.getValue()) {
                        CaptureService.this.hidePhotoThumb(false);
                        if (overlayView != null) {
                            overlayView.setVisibility(View.GONE);
                        }
                        overlayParams.x = AppSettings.iconPositionX.getValue();
                        overlayParams.y = AppSettings.iconPositionY.getValue();
                        clampOverlayPosition();
                    } else if (dragged) {
                        AppSettings.iconPositionX.setValue(overlayParams.x);
                        AppSettings.iconPositionY.setValue(overlayParams.y);
                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Gives bound clients direct access to this service instance through its service field.
     */
    public class LocalBinder extends Binder {
        public final CaptureService service = CaptureService.this;
    }

    public final IBinder binder = new LocalBinder();

    /**
     * Every bind receives the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Local broadcasts that refresh the overlay and the notification
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Dispatches on the action string; the two update actions run the same three refresh
        // steps.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_NOTIFICATION_UPDATE".equals(intent.getAction())) {
                // Update overlay -> notification -> shaking sensor
                refreshOverlay();
                updateNotification();
                updateShakeSensor();
            } else if ("ACTION_RESET_ALL_SETTINGS_TO_DEFAULT".equals(intent.getAction())) {
                // Reset -> Update overlay -> notification -> shaking sensor
                refreshOverlay();
                updateNotification();
                updateShakeSensor();
            } else if ("ACTION_OVERLAY_ICON_RESUME".equals(intent.getAction())) {
                // Unpausing shows the icon again only if the show-icon setting is still on; it
                // does not re-check the recording state that refreshOverlay checks.
                if (AppSettings.overlayPaused.getValue()) {
                    AppSettings.overlayPaused.setValue(false);
                    if (AppSettings.showOverlayIcon.getValue()) {
                        if (overlayView != null) {
                            overlayView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if ("ACTION_PHOTO_VIEW_CHANGED".equals(intent.getAction())) {
                // Extras read here: is_show (default false), path, open_inapp_viewer (default
                // true) and notification_id (default 0).
                boolean isShown = intent.getBooleanExtra("is_show", false);

                // Photo shown --> resume a paused overlay icon
                if (isShown) {
                    if (AppSettings.overlayPaused.getValue()) {
                        AppSettings.overlayPaused.setValue(false);
                        if (AppSettings.showOverlayIcon.getValue()) {
                            if (overlayView != null) {
                                overlayView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // A thumbnail is only ever shown on a visible overlay, so nothing further is done
                // when the icon is hidden or absent.
                if (overlayView == null || overlayView.getVisibility() != View.VISIBLE) {
                    return;
                }

                // A shown photo with an empty path changes nothing; a hidden photo, or the setting
                // turned off, hides any thumbnail at once.
                if (isShown && AppSettings.showPhotoviewerBelowOverlay.getValue()) {
                    final String path = intent.getStringExtra("path");
                    final boolean openInAppViewer = intent.getBooleanExtra("open_inapp_viewer", true);
                    if (!TextUtils.isEmpty(path)) {
                        animateShowPhotoThumb();

                        // Removing before posting makes repeated broadcasts restart the 3-second
                        // timer instead of stacking several hides.
                        AppHandlers.handler.removeCallbacks(hideThumbRunnable);
                        AppHandlers.handler.postDelayed(hideThumbRunnable, 3000);

                        // 0 means there is no notification to cancel when the thumbnail is tapped.
                        final int notificationId = intent.getIntExtra("notification_id", 0);
                        // The listener is replaced on each broadcast so a tap opens the most
                        // recently announced path.
                        photoThumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SaveImageTask.showToast(null);
                                CaptureService.this.hidePhotoThumb(false);

                                // The in-app viewer path first cancels the photo's notification;
                                // the external path shows a not-found toast when
                                // ImageUtils.viewImage returns false.
                                if (openInAppViewer) {
                                    if (notificationId != 0) {
                                        notificationManager.cancel(notificationId);
                                    }
                                    PhotoViewerActivity.startViewer(context, path, false);
                                } else if (!ImageUtils.viewImage(context, new File(path))) {
                                    AppUtils.showToastResource(R.string.activity_not_found_message);
                                }
                            }
                        });
                    }
                } else {
                    CaptureService.this.hidePhotoThumb(false);
                }
            }
        }
    };

    /**
     * Measures the thumbnail to learn its target height, shrinks it to a 1-pixel height, makes it
     * visible and expands it to that height over 400 ms.
     */
    private void animateShowPhotoThumb() {
        photoThumbnail.clearAnimation();
        photoThumbnail.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int measuredHeight = photoThumbnail.getMeasuredHeight();
        photoThumbnail.getLayoutParams().height = 1;
        photoThumbnail.setVisibility(View.VISIBLE);
        ExpandAnimation animation = new ExpandAnimation(photoThumbnail, measuredHeight);
        animation.setDuration(400);
        photoThumbnail.startAnimation(animation);
    }

    /**
     * Posted 3 seconds after a thumbnail appears; it hides the thumbnail with the collapse
     * animation.
     */
    public final Runnable hideThumbRunnable = new Runnable() {
        @Override
        public void run() {
            hidePhotoThumb(true);
        }
    };

    /**
     * Removes the pending timed hide first, so a direct hide cancels it; animate=true starts a 300
     * ms collapse from the current measured height, false sets GONE at once.
     */
    public final void hidePhotoThumb(boolean animate) {
        AppHandlers.handler.removeCallbacks(hideThumbRunnable);

        // photoThumbnail is assigned only together with overlayView in onCreate, so the null check
        // on overlayView guards this lookup.
        if (overlayView == null || photoThumbnail.getVisibility() != View.VISIBLE) {
            return;
        }

        photoThumbnail.clearAnimation();
        if (animate) {
            CollapseAnimation animation = new CollapseAnimation(photoThumbnail, photoThumbnail.getMeasuredHeight());
            animation.setDuration(300);
            photoThumbnail.startAnimation(animation);
        } else {
            photoThumbnail.setVisibility(View.GONE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The notification is posted before any overlay window exists; touchBlocker is created
        // here only if a recording is already running and drawing is allowed.
        updateNotification();

        // Must exist before updateShakeSensor runs at the end of onCreate.
        shakeDetector = new ShakeDetector(shakeState);

        // Without overlay permission the overlay fields stay null, and refreshOverlay then only
        // shows the permission toast.
        if (AppUtils.canDrawOverlays()) {
            overlayView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.overlay, null);
            captureIcon = overlayView.findViewById(R.id.icon);
            folderLabel = overlayView.findViewById(R.id.folder);
            photoThumbnail = overlayView.findViewById(R.id.photo);

            // Not focusable, so keys go to the app underneath; not touch-modal, so touches outside
            // the icon pass through; the type and extra flags depend on the Android version.
            overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | overlayFlags,
                    PixelFormat.TRANSLUCENT);
            overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The setting is a percentage: 80 gives a window alpha of 0.8.
            overlayParams.alpha = AppSettings.iconAlpha.getValue() / 100f;

            // Before the first layout the icon reports a size of 0, so these bounds use the 32 dp
            // fallback.
            computeMaxPosition();

            // Math.min only caps the saved position at the right and bottom edges; no lower bound
            // is applied here.
            overlayParams.x = Math.min(maxX, AppSettings.iconPositionX.getValue());
            overlayParams.y = Math.min(maxY, AppSettings.iconPositionY.getValue());
            overlayParams.setTitle("Screenshot touch");

            windowManager.addView(overlayView, overlayParams);
            // A tap on the icon goes to ToggleOverlayListener and a tap on the folder label to
            // FolderPickListener, both given this service.
            captureIcon.setOnClickListener(new ToggleOverlayListener(this));
            folderLabel.setOnClickListener(new FolderPickListener(this));

            // Drag or long-click listener, depending on the lock setting
            updateTouchListeners();
        }

        // Create close view
        if (AppUtils.canDrawOverlays()) {
            // A second, centered window for the drop-to-close target, created with the small
            // drawable and hidden until a drag starts.
            closeIcon = new ImageView(this);
            closeIconRes = R.drawable.overlay_close_small;
            closeIcon.setImageResource(R.drawable.overlay_close_small);
            closeIcon.setVisibility(View.GONE);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.CENTER;

            windowManager.addView(closeIcon, layoutParams);
        }

        // Applies visibility, folder label, size and alpha from the settings to the freshly added
        // overlay.
        refreshOverlay();

        // ShakeDetection --> Start/stop according to preference
        updateShakeSensor();

        // Static flag readable without a service instance; onDestroy clears it.
        running = true;

        // Listen for overlay / notification updates
        IntentFilter filter = new IntentFilter("ACTION_PHOTO_VIEW_CHANGED");
        filter.addAction("ACTION_OVERLAY_ICON_RESUME");
        filter.addAction("ACTION_RESET_ALL_SETTINGS_TO_DEFAULT");
        filter.addAction("ACTION_NOTIFICATION_UPDATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver,
                filter);


        // Tells local listeners that the service now exists.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_SERVICE_ON_CREATE"));
    }

    /**
     * Bounds come from the capture icon's size, not the whole overlay including the folder label.
     * Example: a 1080x1920 display and a 120x120 icon give maxX 960 and maxY 1800.
     */
    public final void computeMaxPosition() {
        if (overlayView == null) {
            return;
        }

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int iconWidth = captureIcon.getWidth();
        // Before the first layout the icon reports 0, so a 32 dp size stands in until real
        // dimensions exist.
        if (iconWidth <= 0) {
            iconWidth = AppUtils.dipToPxRounded(this, 32);
        }
        int iconHeight = captureIcon.getHeight();
        if (iconHeight <= 0) {
            iconHeight = AppUtils.dipToPxRounded(this, 32);
        }

        maxX = displayMetrics.widthPixels - iconWidth;
        maxY = displayMetrics.heightPixels - iconHeight;
    }

    // Hides the overlay icon; returns whether it was visible
    public boolean hideOverlay() {
        // Does not set overlayPaused, so the next refreshOverlay can show the icon again.
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            overlayView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    // Apply icon size, alpha
    public void refreshOverlay() {
        // Called from onCreate and from the receiver, so without an overlay each refresh only
        // repeats the permission toast.
        if (overlayView == null) {
            AppUtils.showToastResource(R.string.permission_need_overlay_draw);
            return;
        }

        // Hide/Shown, hidden while screen-recording
        overlayView.setVisibility(!AppSettings.overlayPaused.getValue()
                && AppSettings.showOverlayIcon.getValue()
                && !CaptureManager.getInstance(CaptureService.this).isRecording() ? View.VISIBLE : View.GONE);

        // Folder label
        if (AppSettings.showOverlayFolder.getValue()) {
            // Passing 0 as the left drawable removes the folder icon when that setting is off.
            folderLabel.setVisibility(View.VISIBLE);
            folderLabel.setText(AppSettings.getDirectoryName());
            int leftIcon = 0;
            if (AppSettings.showFolderIcon.getValue()) {
                leftIcon = R.drawable.ic_folder_outline_white_18dp;
            }
            folderLabel.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
        } else {
            folderLabel.setVisibility(View.GONE);
        }

        // Item padding size
        int paddingSize;

        // Icon size
        int size;
        int iconSizeType = AppSettings.iconSizeType.getValue();
        // Size types map to sizes in dp: 0→30, 1→40, 2→50, 3→20, 4→15. Any other value falls
        // back to type 1. Only types 1 and 2 pad the folder label.
        if (iconSizeType == 0) {
            size = AppUtils.dipToPxRounded(this, 30);
            paddingSize = 0;
        } else if (iconSizeType == 1) {
            size = AppUtils.dipToPxRounded(this, 40);
            paddingSize = AppUtils.dipToPxRounded(this, 1.5f);
        } else if (iconSizeType == 2) {
            size = AppUtils.dipToPxRounded(this, 50);
            paddingSize = AppUtils.dipToPxRounded(this, 2.5f);
        } else if (iconSizeType == 3) {
            size = AppUtils.dipToPxRounded(this, 20);
            paddingSize = 0;
        } else if (iconSizeType == 4) {
            size = AppUtils.dipToPxRounded(this, 15);
            paddingSize = 0;
        } else {
            size = AppUtils.dipToPxRounded(this, 40);
            paddingSize = AppUtils.dipToPxRounded(this, 1.5f);
        }

        // Folder label padding?
        folderLabel.setPadding(0, paddingSize, 0, paddingSize);

        // Update size
        boolean needUpdateWM = false;
        // The capture icon and thumbnail are resized together to the same square, and only when
        // the computed size differs from the last applied one.
        if (size != iconSize) {
            ViewGroup.LayoutParams layoutParams;
            layoutParams = captureIcon.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            captureIcon.setLayoutParams(layoutParams);

            layoutParams = photoThumbnail.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            photoThumbnail.setLayoutParams(layoutParams);

            iconSize = size;
            needUpdateWM = true;
        }

        // Update transparent
        float alpha = AppSettings.iconAlpha.getValue() / 100f;
        // Exact float comparison of the same percentage division; an unchanged setting gives an
        // identical value and skips the update.
        if (overlayParams.alpha != alpha) {
            overlayParams.alpha = alpha;
            needUpdateWM = true;
        }

        // A single relayout covers a size change, an alpha change or both.
        if (needUpdateWM) {
            windowManager.updateViewLayout(overlayView, overlayParams);
        }

        // Listeners
        updateTouchListeners();
    }

    /**
     * Locked: no dragging, and a long click toggles recording only if that setting is on.
     * Unlocked: drag listener on, long click off. Returns early when no overlay was inflated.
     */
    public final void updateTouchListeners() {
        if (captureIcon == null) {
            return;
        }

        // Lock --> Disable drag to move
        if (AppSettings.lockOverlayIcon.getValue()) {
            // Clears any leftover drag flag from a gesture interrupted by locking.
            dragged = false;
            captureIcon.setOnTouchListener(null);
            if (AppSettings.recordingByLongClick.getValue()) {
                captureIcon.setOnLongClickListener(view -> {
                    CaptureManager.getInstance(CaptureService.this).toggleRecording();
                    return true;
                });
            } else {
                captureIcon.setOnLongClickListener(null);
            }
        } else {
            captureIcon.setOnTouchListener(dragListener);
            captureIcon.setOnLongClickListener(null);
        }
    }

    /**
     * Three outcomes: during a recording, the touch strip and a recording notification; with
     * control-notification type 2 and no recording, no foreground notification at all; otherwise
     * the controller notification with buttons.
     */
    public void updateNotification() {
        // Screen-recording in progress?
        boolean isRecording = CaptureManager.getInstance(CaptureService.this).isRecording();
        if (isRecording) {
            // Draw touch blocker
            if (AppUtils.canDrawOverlays()) {
                // The strip's color and click behavior are read from the settings only when it is
                // created, so later changes to the click-to-stop setting don't rebuild an existing
                // strip.
                if (touchBlocker == null) {
                    touchBlocker = new View(this);

                    boolean clickToStopRecording = AppSettings.recordingStopViewClicked.getValue();
                    if (!clickToStopRecording) {
                        touchBlocker.setBackgroundColor(Color.RED);
                    }
                    touchBlocker.setOnClickListener(new CaptureClickListener(this, clickToStopRecording));
                    // The strip is 80 dp wide and as tall as the status bar, sitting over the top
                    // edge.
                    WindowManager.LayoutParams layoutParams =
                            new WindowManager.LayoutParams(AppUtils.dpToPxDefault(80.0F),
                                    AppUtils.getStatusBarHeight(),
                                    overlayType,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                                            | overlayFlags,
                                    PixelFormat.TRANSLUCENT);

                    // Top edge; left for right-to-left locales, right otherwise
                    int gravity = Gravity.TOP;
                    if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                            == View.LAYOUT_DIRECTION_RTL) {
                        gravity |= Gravity.LEFT;
                    } else {
                        gravity |= Gravity.RIGHT;
                    }
                    layoutParams.gravity = gravity;
                    windowManager.addView(touchBlocker, layoutParams);
                }

                // The strip is shown during a recording only when stopping by the hidden overlay
                // is enabled.
                if (AppSettings.stopVideoRecordingByHiddenOverlay.getValue()) {
                    touchBlocker.setVisibility(View.VISIBLE);
                } else {
                    touchBlocker.setVisibility(View.GONE);
                }
            }
        } else {
            // Hide touch-blocker
            if (touchBlocker != null) {
                touchBlocker.setVisibility(View.GONE);
            }
        }

        // stopForeground(true) removes the notification, and the method returns without posting
        // another one.
        if (AppSettings.getControlNotificationType() == 2
                && !CaptureManager.getInstance(CaptureService.this).isRecording()) {
            stopForeground(true);
            return;
        }

        // Screen recording notification
        if (CaptureManager.getInstance(CaptureService.this).isRecording()) {
            // Stop recording by click
            Intent intent = NotificationEventReceiver.createStopRecordingIntent(this);
            // The current time in milliseconds, cast to int (low 32 bits, possibly negative),
            // serves as the request code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Stop-by-shaking text replaces the overlay text when both are enabled; with neither,
            // the text stays empty.
            String contentText = "";

            // Stop by touch overlay
            if (AppSettings.stopVideoRecordingByHiddenOverlay.getValue()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    contentText = getString(R.string.click_to_stop_recording2);
                } else {
                    contentText = getString(R.string.click_to_stop_recording);
                }
            }

            // Stop by shaking
            if (AppSettings.stopVideoRecordingByShaking.getValue()) {
                contentText = getString(R.string.stop_recording_by_shaking);
            }

            Notification notification = new NotificationBuilder(this)
                    .setSmallIcon(R.drawable.ic_video_white_48dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(contentText)
                    .setTicker(getString(R.string.app_name) + ": " + getString(R.string.stop_recording))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setColor(Color.WHITE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
            // R.string.app_name doubles as the notification ID; cancelNotification, onDestroy and
            // showIdleNotification use the same ID, so they replace or remove this notification.
            startForeground(R.string.app_name, notification);
            return;
        }

        String appName = getString(R.string.app_name);

        // Capture button, title text
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.controller);

        // Individual PendingIntent's request codes for achieving
        // different extra values.
        int requestCodeTime = (int) System.currentTimeMillis();

        // Get current folder texts
        String folderText = "(" + AppSettings.getDirectoryName() + ")";
        // The folder name in parentheses is appended to the prompt, and both spans below cover
        // exactly that tail. Example: a 30-character prompt whose folder part is 10 characters
        // gets spans from index 20 to 30.
        String capturePrompt = getString(R.string.click_to_capture_screen) + " " + folderText;
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(capturePrompt);
        // set folder text with color
        int primaryColor = getResources().getColor(R.color.primary);
        stringBuilder.setSpan(new ForegroundColorSpan(primaryColor), stringBuilder.length() - folderText.length(), stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Bigger font
        float desiredFontSize = 13; // in sp
        // 13 sp converted with the current metrics; at a scaled density of 2.0 this is 26 px.
        int fontSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, desiredFontSize, getResources().getDisplayMetrics());
        stringBuilder.setSpan(new AbsoluteSizeSpan(
                fontSizePx
        ), stringBuilder.length() - folderText.length(), stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        remoteViews.setTextViewText(R.id.title, stringBuilder);

        {
            // The folder button made visible here is set again below by the folder-button setting;
            // the start-service button is for the idle notification only.
            remoteViews.setViewVisibility(R.id.action_folder, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.action_start_service, View.GONE);
            int requestCode = requestCodeTime + 1;

            remoteViews.setOnClickPendingIntent(R.id.action_stop, PendingIntent.getBroadcast(
                    this, requestCode, NotificationEventReceiver.createStopServiceIntent(this),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setViewVisibility(R.id.action_stop, View.VISIBLE);
        }

        // Screen record?
        if (AppSettings.enableRecordingScreen.getValue()) {
            int requestCode = requestCodeTime + 2;
            Intent actionIntent = new Intent(this, NotificationEventReceiver.class)
                    .putExtra("request", "startRecording");
            // Unlike the other buttons, this PendingIntent is created with flags 0.
            remoteViews.setOnClickPendingIntent(R.id.action_recording, PendingIntent.getBroadcast(
                    this, requestCode, actionIntent, 0));
            remoteViews.setViewVisibility(R.id.action_recording, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.action_recording, View.GONE);
        }

        // Open settings screen
        {
            // No visibility call, so the settings button keeps whatever visibility the layout
            // gives it.
            int requestCode = requestCodeTime + 3;
            Intent actionIntent = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            remoteViews.setOnClickPendingIntent(R.id.action_settings, PendingIntent.getActivity(
                    this, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Open photo save folder screen
        if (AppSettings.showFolderButton.getValue()) {
            int requestCode = requestCodeTime + 4;
            // Opens the folder picker in a new task, with no transition animation.
            Intent actionIntent = new Intent(this, SelectFolderActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            remoteViews.setOnClickPendingIntent(R.id.action_folder, PendingIntent.getActivity(
                    this, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setViewVisibility(R.id.action_folder, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.action_folder, View.GONE);
        }

        // Photo gallery click
        if (AppSettings.showGalleryButton.getValue()) {
            int requestCode = requestCodeTime + 5;
            Intent actionIntent = PhotoViewerActivity.createInAppIntent(this)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );
            remoteViews.setOnClickPendingIntent(R.id.action_gallery,
                    PendingIntent.getActivity(
                            this, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setViewVisibility(R.id.action_gallery, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.action_gallery, View.GONE);
        }

        // Button texts
        if (AppSettings.showButtonText.getValue()) {
            // Both branches write all six labels, so the buttons are either fully labeled or
            // icon-only.
            remoteViews.setTextViewText(R.id.action_start_service, getString(R.string.start_service));
            remoteViews.setTextViewText(R.id.action_stop, getString(R.string.stop));
            remoteViews.setTextViewText(R.id.action_recording, getString(R.string.recording));
            remoteViews.setTextViewText(R.id.action_settings, getString(R.string.settings));
            remoteViews.setTextViewText(R.id.action_folder, getString(R.string.folder));
            remoteViews.setTextViewText(R.id.action_gallery, getString(R.string.viewer));
        } else {
            remoteViews.setTextViewText(R.id.action_start_service, "");
            remoteViews.setTextViewText(R.id.action_stop, "");
            remoteViews.setTextViewText(R.id.action_recording, "");
            remoteViews.setTextViewText(R.id.action_settings, "");
            remoteViews.setTextViewText(R.id.action_folder, "");
            remoteViews.setTextViewText(R.id.action_gallery, "");
        }

        // Capture on notification click
        int requestCode = requestCodeTime;
        // Tapping the notification body broadcasts a capture request using the base request code.
        Intent actionIntent = new Intent(this, NotificationEventReceiver.class)
                .putExtra("request", "capture");
        PendingIntent captureIntent =
                PendingIntent.getBroadcast(this, requestCode, actionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Builder
        NotificationCompat.Builder notificationBuilder = new NotificationBuilder(this)
                .setCustomContentView(remoteViews)
                .setSmallIcon(R.drawable.ic_camera_iris_white_48dp)
                .setContentTitle(appName)
                .setWhen(0L)
                .setPriority(AppSettings.getOverlayStatusBarMode())
                .setTicker(capturePrompt)
                .setContentText(appName)
                .setContentIntent(captureIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setColor(Color.WHITE);
        // Posting as foreground under the shared ID replaces whichever notification was shown
        // before, including the recording one.
        startForeground(R.string.app_name, notificationBuilder.build());
    }

    /**
     * Starts or stops shake detection according to the settings and the recording state.
     */
    public void updateShakeSensor() {
        // Detection runs when shake-to-capture is on, or during a recording with shake-to-stop on.
        // Example: shake-to-capture off and shake-to-stop on, the sensor runs only while recording
        // and stops on the next call after it ends.
        boolean isRecording = CaptureManager.getInstance(CaptureService.this).isRecording();
        if (AppSettings.captureByShaking.getValue()
                || (isRecording && AppSettings.stopVideoRecordingByShaking.getValue())) {

            // Update sensitivity
            shakeDetector.setShakeThreshold(AppSettings.shakingSensitivity.getValue());

            if (isRecording) {
                shakeState.lastShakeTime = System.currentTimeMillis();
            }

            // stopRequested is cleared on every start, including a restart of a detector that is
            // already running.
            shakeState.stopRequested = false;
            shakeDetector.start((SensorManager) getSystemService(Service.SENSOR_SERVICE));
            return;
        }

        // Reached when neither condition holds.
        shakeDetector.stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Example: saved x 1700 on a 1920-wide landscape screen, then rotation to 1080 wide with a
        // 120 px icon gives maxX 960 and x 960; the saved 1700 is not overwritten, so rotating
        // back restores it.
        if (overlayParams != null) {
            overlayParams.x = AppSettings.iconPositionX.getValue();
            overlayParams.y = AppSettings.iconPositionY.getValue();
            computeMaxPosition();

            clampOverlayPosition();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown order: stop sensing, release capture resources, remove the windows and null
        // their fields so later receiver or handler calls exit early, then cancel the notification
        // and unregister.
        if (shakeDetector != null) {
            shakeDetector.stop();
        }

        CaptureManager captureManager = CaptureManager.getInstance(this);
        captureManager.releaseResources(null);

        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
        if (closeIcon != null) {
            windowManager.removeView(closeIcon);
            closeIcon = null;
        }
        if (touchBlocker != null) {
            windowManager.removeView(touchBlocker);
            touchBlocker = null;
        }

        // Clears the shared-ID notification before the optional idle one is posted under the same
        // ID.
        notificationManager.cancel(R.string.app_name);
        running = false;

        // Remove the receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        // Announces the destruction to local listeners after this service stops receiving
        // broadcasts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_SERVICE_ON_DESTROY"));

        // The idle notification offers a start-service button instead of the stop and recording
        // buttons.
        if (AppSettings.isControlNotificationIcon()) {
            showIdleNotification(this);
        }
    }

    // Keeps the overlay icon inside the screen
    public final void clampOverlayPosition() {
        // The upper bounds are applied before the lower ones, so if the icon is wider or taller
        // than the screen (negative max), the position ends at 0.
        if (overlayView == null) {
            return;
        }
        if (overlayParams.x > maxX) {
            overlayParams.x = maxX;
        }
        if (overlayParams.y > maxY) {
            overlayParams.y = maxY;
        }
        if (overlayParams.x < 0) {
            overlayParams.x = 0;
        }
        if (overlayParams.y < 0) {
            overlayParams.y = 0;
        }
        // updateViewLayout throws when the view is not attached to the window manager; that
        // failure is ignored and the new coordinates stay in overlayParams.
        try {
            windowManager.updateViewLayout(overlayView, overlayParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels the shared-ID notification without needing a service instance.
     */
    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.app_name);
    }

    // Starts a capture request and hides the photo thumbnail
    public static void requestCapture(CaptureService captureService, CaptureTrigger captureTrigger) {
        // Starts a capture request built from the trigger, then hides any thumbnail at once
        // without animation.
        CaptureManager captureManager = CaptureManager.getInstance(captureService);
        captureManager.beginRequest(new CaptureConfig(captureTrigger));

        captureService.hidePhotoThumb(false);
    }

    /**
     * Reads both views' screen bounds and tests them for intersection; Rect.intersect overwrites
     * overlayRect with the overlap, which is harmless because it is rebuilt on each call.
     */
    public static boolean isOverlappingClose(CaptureService iconOverlay) {
        if (iconOverlay.overlayView == null || iconOverlay.closeIcon == null) {
            return false;
        }

        // Inside range?
        iconOverlay.closeIcon.getLocationOnScreen(iconOverlay.iconLocation);
        iconOverlay.iconRect.set(iconOverlay.iconLocation[0],
                iconOverlay.iconLocation[1],
                iconOverlay.iconLocation[0] + iconOverlay.closeIcon.getWidth(),
                iconOverlay.iconLocation[1] + iconOverlay.closeIcon.getHeight());

        iconOverlay.overlayView.getLocationOnScreen(iconOverlay.overlayLocation);
        iconOverlay.overlayRect.set(iconOverlay.overlayLocation[0],
                iconOverlay.overlayLocation[1],
                iconOverlay.overlayLocation[0] + iconOverlay.overlayView.getWidth(),
                iconOverlay.overlayLocation[1] + iconOverlay.overlayView.getHeight());

        // Inside?
        boolean inside = iconOverlay.overlayRect.intersect(iconOverlay.iconRect);
        // The drawable swaps only on a change of state, so the vibration fires once per entry into
        // the close target, not on every move inside it.
        if (inside) {
            // Switch to big-icon + short vibration
            if (iconOverlay.closeIconRes == R.drawable.overlay_close_small) {
                iconOverlay.closeIconRes = R.drawable.overlay_close_large;
                iconOverlay.closeIcon.setImageResource(R.drawable.overlay_close_large);
                // Vibrates only if the VIBRATE permission is granted; the pattern means no delay,
                // 10 ms on, 10 ms off, 10 ms on, and -1 means no repeat.
                if (PermissionUtils.hasPermission(Manifest.permission.VIBRATE)) {
                    Vibrator vibrator = (Vibrator) iconOverlay.getSystemService(VIBRATOR_SERVICE);
                    long[] pattern = {0, 10, 10, 10};
                    vibrator.vibrate(pattern, -1);
                }
            }
        } else {
            // Switch to small-icon
            if (iconOverlay.closeIconRes == R.drawable.overlay_close_large) {
                iconOverlay.closeIconRes = R.drawable.overlay_close_small;
                iconOverlay.closeIcon.setImageResource(R.drawable.overlay_close_small);
            }
        }
        return inside;
    }

    // Notification shown while the service is stopped
    public static void showIdleNotification(Context context) {
        // Static so it can run without a live service. It uses the same controller layout:
        // start-service shown, stop, recording and folder hidden, and the app icon wired to
        // capture.
        String appName = context.getString(R.string.app_name);

        // Capture button, title text
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.controller);

        // Individual PendingIntent's request codes for achieving
        // different extra values.
        int requestCodeTime = (int) System.currentTimeMillis();

        // Service title
        remoteViews.setTextViewText(R.id.title, appName);

        // Hides folder
        remoteViews.setViewVisibility(R.id.action_folder, View.GONE);

        // Start service action
        {
            int requestCode = requestCodeTime + 1;
            remoteViews.setOnClickPendingIntent(R.id.action_start_service, PendingIntent.getBroadcast(
                    context, requestCode, NotificationEventReceiver.createStartServiceIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setViewVisibility(R.id.action_start_service, View.VISIBLE);
        }

        remoteViews.setViewVisibility(R.id.action_stop, View.GONE);
        remoteViews.setViewVisibility(R.id.action_recording, View.GONE);

        // Photo gallery click
        if (AppSettings.showGalleryButton.getValue()) {
            int requestCode = requestCodeTime + 5;
            Intent actionIntent = PhotoViewerActivity.createInAppIntent(context)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            remoteViews.setOnClickPendingIntent(R.id.action_gallery,
                    PendingIntent.getActivity(
                            context, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setViewVisibility(R.id.action_gallery, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.action_gallery, View.GONE);
        }

        {
            int requestCode = requestCodeTime + 3;
            Intent actionIntent = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            remoteViews.setOnClickPendingIntent(R.id.action_settings, PendingIntent.getActivity(
                    context, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // On dismiss
        PendingIntent deleteIntent;
        {
            // Dismissing the notification broadcasts persistentOnDismiss; FLAG_CANCEL_CURRENT
            // replaces any earlier PendingIntent with this request code.
            int requestCode = requestCodeTime + 4;

            deleteIntent = PendingIntent.getBroadcast(context, requestCode,
                    new Intent(context, NotificationEventReceiver.class)
                            .putExtra("request", "persistentOnDismiss"),
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // App icon
        remoteViews.setOnClickPendingIntent(R.id.app_icon,
                PendingIntent.getBroadcast(context, requestCodeTime,
                        new Intent(context, NotificationEventReceiver.class)
                                .putExtra("request", "capture"),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // Button texts
        if (AppSettings.showButtonText.getValue()) {
            // Both branches write all six labels, matching the controller notification.
            remoteViews.setTextViewText(R.id.action_start_service, context.getString(R.string.start_service));
            remoteViews.setTextViewText(R.id.action_stop, context.getString(R.string.stop));
            remoteViews.setTextViewText(R.id.action_recording, context.getString(R.string.recording));
            remoteViews.setTextViewText(R.id.action_settings, context.getString(R.string.settings));
            remoteViews.setTextViewText(R.id.action_folder, context.getString(R.string.folder));
            remoteViews.setTextViewText(R.id.action_gallery, context.getString(R.string.viewer));
        } else {
            remoteViews.setTextViewText(R.id.action_start_service, "");
            remoteViews.setTextViewText(R.id.action_stop, "");
            remoteViews.setTextViewText(R.id.action_recording, "");
            remoteViews.setTextViewText(R.id.action_settings, "");
            remoteViews.setTextViewText(R.id.action_folder, "");
            remoteViews.setTextViewText(R.id.action_gallery, "");
        }

        // Posted with notify rather than as foreground, since the service is no longer running
        // when onDestroy calls this.
        NotificationCompat.Builder notificationBuilder = new NotificationBuilder(context)
                .setCustomContentView(remoteViews)
                .setSmallIcon(R.drawable.ic_camera_iris_white_48dp)
                .setContentTitle(appName)
                .setWhen(0L)
                .setPriority(AppSettings.getOverlayStatusBarMode())
                .setTicker(appName)
                .setContentText(appName)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDeleteIntent(deleteIntent)
                .setColor(Color.WHITE);
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(
                R.string.app_name, notificationBuilder.build());
    }

    /**
     * True from the end of onCreate until onDestroy.
     */
    public static boolean running;
    /**
     * From Android O on, overlay windows of ordinary apps must use TYPE_APPLICATION_OVERLAY; older
     * versions use TYPE_SYSTEM_ERROR.
     */
    public static final int overlayType =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
            : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    /**
     * FLAG_LAYOUT_IN_SCREEN is added only below Android O and nothing is added from O on.
     */
    public static final int overlayFlags =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : 0;
}
