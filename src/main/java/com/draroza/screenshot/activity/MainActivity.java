/*
 * Runs the main settings screen of the screenshot app. It builds the option lists, wires every
 * setting row to a click handler, and copies the stored AppSettings values into those rows on each
 * resume. Starting capture follows a fixed chain: storage permission, then overlay permission,
 * then a media-projection consent. The consent result is cached in CaptureManager before
 * CaptureService is started and bound. handlePermissionRequest and onActivityResult route each
 * answer back into that chain by request code. The start button follows the service through local
 * broadcasts, and a minimize flag plus a dependency map decide which rows are visible.
 */
package com.draroza.screenshot.activity;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.ViewById;
import com.draroza.base.view.CommonSettingsView;
import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshottouch.R;
import com.squareup.otto.Subscribe;

import app.base.BaseActivity;
import app.ui.dialog.ChoiceItems;
import app.ui.dialog.Dialogs;
import app.ui.dialog.InputDialog;
import app.ui.dialog.ToastDurationClickListener;
import app.debug.LegacyLogger;
import app.debug.LogService;
import app.permission.PermissionResult;
import app.permission.PermissionUtils;
import app.setting.AppConfig;
import app.task.AppHandlers;
import app.core.base.runtime.BusProvider;
import app.ui.util.StringBuilderPool;
import app.update.UpdateCheckCallback;
import app.ui.ActionLabelFormatter;
import app.ui.DeviceUtil;
import app.ui.ImageUtils;
import app.ui.ViewHider;
import app.ui.ViewInjector;
import app.core.base.widget.AutoSizeTextView;
import app.tableview.SettingActionHandler;
import app.screenshot.AppSettings;
import app.ads.AdController;
import app.drive.backup.DriveBackupManager;
import app.drive.backup.OpenAppSettingsListener;
import app.capture.CaptureManager;
import app.control.CaptureConnection;
import app.screenshot.ui.ActionAfterCaptureClickListener;
import app.screenshot.ui.CaptureToggleClickListener;
import app.screenshot.ui.DelayBeforeCaptureClickListener;
import app.screenshot.ui.FeedbackSubmitListener;
import app.screenshot.ui.FilenamePrefixClickListener;
import app.screenshot.ui.ImageFileTypeClickListener;
import app.screenshot.ui.ImageQualityClickListener;
import app.screenshot.ui.LicensesClickListener;
import app.screenshot.ui.ManageFolderClickListener;
import app.screenshot.ui.OverlayIconAlphaClickListener;
import app.screenshot.ui.OverlayIconSizeClickListener;
import app.screenshot.ui.OverlayIconToggleListener;
import app.core.screenshot.ui.RatePromptCancelListener;
import app.core.screenshot.ui.RatePromptConfirmListener;
import app.screenshot.ui.RemoveAdsClickListener;
import app.core.screenshot.ui.RemoveAdsPromptCancelListener;
import app.screenshot.ui.ResetAllSettingsClickListener;
import app.screenshot.ui.ScreenshotFileCreator;
import app.screenshot.ui.ShakeCaptureClickListener;
import app.screenshot.ui.RateAppClickListener;
import app.screenshot.ui.VibrateWhenCaptureClickListener;
import app.core.screenshot.ui.main.HideStatusBarIconAction;
import app.core.screenshot.ui.main.MainActivityHolder;
import app.core.screenshot.ui.main.SliderLabelUpdater;
import app.core.screenshot.ui.main.StatusIconController;
import app.core.screenshot.ui.main.StorageSettingsClickListener;
import app.core.screenshot.ui.main.ViewClickListener;
import app.billing.BillingHelper;
import app.store.billing.PurchaseItemCompletedEvent;
import app.billing.RefundPolicy;

import app.util2.AppUtils;

import io.apptik.widget.MultiSlider;

import shared.ui.widget.tooltip.TooltipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Fields marked ViewById stay null until ViewInjector.inject runs in onCreate, so no code may
 * touch them before that call.
 */
public class MainActivity extends BaseActivity {

	@ViewById({ R.id.start_service })
	public TextView startServiceView;

	@ViewById({ R.id.show_overlay_icon })
	public CommonSettingsView showOverlayIconView;
	@ViewById({ R.id.overlay_icon_size })
	public CommonSettingsView overlayIconSizeView;
	@ViewById({ R.id.overlay_icon_alpha })
	public CommonSettingsView overlayIconAlphaView;

	@ViewById({ R.id.filename_prefix })
	public CommonSettingsView filenamePrefixView;
	@ViewById({ R.id.directory_name })
	public CommonSettingsView directoryNameView;

	@ViewById({ R.id.image_file_type })
	public CommonSettingsView imageFileTypeView;
	@ViewById({ R.id.image_file_quality })
	public CommonSettingsView imageFileQualityView;

	@ViewById({ R.id.capture_by_shaking })
	public CommonSettingsView captureByShakingView;

	@ViewById({ R.id.delay_before_capture })
	public CommonSettingsView delayBeforeCaptureView;

	@ViewById({ R.id.vibrate_when_capture })
	public CommonSettingsView vibrateWhenCaptureView;
	@ViewById({ R.id.action_after_capture })
	public CommonSettingsView actionAfterCaptureView;

	@ViewById({ R.id.app_rating })
	public CommonSettingsView appRatingView;
	@ViewById({ R.id.open_source })
	public CommonSettingsView openSourceView;

	@ViewById({ R.id.show_notification_screenshot })
	public CommonSettingsView showNotificationScreenshotView;
	@ViewById({ R.id.start_service_on_bootup })
	public CommonSettingsView startServiceOnBootupView;
	@ViewById({ R.id.exclude_status_bar })
	public CommonSettingsView excludeStatusBarView;

	@ViewById({ R.id.png_has_alpha })
	public CommonSettingsView pngHasAlphaView;
	@ViewById({ R.id.image_resize })
	public CommonSettingsView imageResizeView;

	@ViewById({ R.id.shaking_sensitivity })
	public CommonSettingsView shakingSensitivityView;
	@ViewById({ R.id.lock_overlay_icon })
	public CommonSettingsView lockOverlayIconView;

	@ViewById({ R.id.toast_duration })
	public CommonSettingsView toastDurationView;
	@ViewById({ R.id.show_overlay_folder })
	public CommonSettingsView showOverlayFolderView;

	@ViewById({ R.id.show_photoviewer_icon_below_overlay })
	public CommonSettingsView showPhotoviewerIconBelowOverlayView;
	@ViewById({ R.id.show_confirm_when_hardware_shortcut })
	public CommonSettingsView showConfirmWhenHardwareShortcutView;

	@ViewById({ R.id.home_button_long_press_settings })
	public CommonSettingsView homeButtonLongPressSettingsView;
	@ViewById({ R.id.create_shortcut })
	public CommonSettingsView createShortcutView;

	@ViewById({ R.id.remove_ads })
	public CommonSettingsView removeAdsView;
	@ViewById({ R.id.donate_paypal })
	public CommonSettingsView donatePaypalView;

	@ViewById({ R.id.developer_other_apps })
	public CommonSettingsView developerAnotherAppsView;

	@ViewById({ R.id.control_notification_options })
	public CommonSettingsView controlNotificationOptionsView;

	/* low storage view */
	@ViewById({ R.id.low_storage_warning })
	public CommonSettingsView lowStorageWarningView;

	/**
	 * Each list pairs a label with the number stored in a setting. Dialogs show the labels, and
	 * rows show getLabelForValue of the saved number, so a stored value missing from a list has no
	 * matching label.
	 */
	public final ChoiceItems afterCaptureOptions;
	public final ChoiceItems delayOptions;
	/**
	 * These two lists are not final because they depend on the screen size and the navigation-bar
	 * check, which are only known in onCreate.
	 */
	public ChoiceItems resizeOptions;
	public ChoiceItems excludeOptions;
	public final ChoiceItems toastDurationOptions;
	public final ChoiceItems shakingSensitivityOptions;

	public final ChoiceItems iconSizeOptions;

	/**
	 * True when the default locale's language is one of the translated ones;
	 * updateSettingsVisibility and onCreateOptionsMenu then hide the translate row and menu item.
	 */
	public boolean isLocalizedLanguage;

	/**
	 * Builds only the lists that need neither the window nor the display; the exclusion and resize
	 * lists wait for onCreate.
	 */
	public MainActivity() {
		ArrayList<ActionLabelFormatter> items = new ArrayList<ActionLabelFormatter>();
		// Values 0 to 3 are stored in AppSettings.actionAfterCapture, and updateDependentVisibility
		// treats 1 specially.
		items.add(new ActionLabelFormatter(null, R.string.action_none, 0));
		items.add(new ActionLabelFormatter(null, R.string.action_toast_preview, 1));
		items.add(new ActionLabelFormatter(null, R.string.action_in_app_viewer, 2));
		items.add(new ActionLabelFormatter(null, R.string.action_default_viewer, 3));
		afterCaptureOptions = new ChoiceItems(items);

		ChoiceItems.ChoiceItemsBuilder choiceItemsBuilder = new ChoiceItems.ChoiceItemsBuilder();
		// Delays are in milliseconds, listed from longest to shortest; the values are what
		// AppSettings.delayBeforeCapture stores.
		choiceItemsBuilder.add(R.string.three_second, 3000);
		choiceItemsBuilder.add(R.string.two_second, 2000);
		choiceItemsBuilder.add(R.string.one_half_second, 1500);
		choiceItemsBuilder.add(R.string.one_second, 1000);
		choiceItemsBuilder.add(R.string.half_second, 500);
		choiceItemsBuilder.add(R.string.no_delay, 0);
		delayOptions = choiceItemsBuilder.build();

		choiceItemsBuilder = new ChoiceItems.ChoiceItemsBuilder();
		// The order here is the display order only; the numbers are the values stored in
		// AppSettings.iconSizeType. Do not renumber them, or saved settings will show the wrong
		// label.
		choiceItemsBuilder.add(R.string.icon_size_large, 2);
		choiceItemsBuilder.add(R.string.icon_size_medium, 1);
		choiceItemsBuilder.add(R.string.icon_size_small, 0);
		choiceItemsBuilder.add(R.string.icon_size_very_small, 3);
		choiceItemsBuilder.add(R.string.icon_size_extremely_small, 4);
		iconSizeOptions = choiceItemsBuilder.build();

		// languages that already have a translation
		String[] localizedLanguages = { "en", "ko", "tr" };
		// The language is read once, when the activity object is built. For example, a default
		// locale of "fr" matches no entry and leaves isLocalizedLanguage false, while "ko" sets it
		// true.
		String language = Locale.getDefault().getLanguage();
		boolean localized = false;
		for (int i = 0; i < localizedLanguages.length; i++) {
			if (TextUtils.equals(localizedLanguages[i], language)) {
				localized = true;
				break;
			}
		}
		isLocalizedLanguage = localized;

		items = new ArrayList<ActionLabelFormatter>();
		// These values are stored in AppSettings.shakingSensitivity, and labels are looked up by
		// value, not by position.
		items.add(new ActionLabelFormatter(null, R.string.hard, 12));
		items.add(new ActionLabelFormatter(null, R.string.medium, 11));
		items.add(new ActionLabelFormatter(null, R.string.light, 10));
		shakingSensitivityOptions = new ChoiceItems(items);

		// Durations are in milliseconds and are stored in AppSettings.toastDurationMillis; rows
		// and dialogs find them by value, as with the lists above.
		items = new ArrayList<ActionLabelFormatter>();
		items.add(new ActionLabelFormatter(null, R.string.two_second, 2000));
		items.add(new ActionLabelFormatter(null, R.string.one_second, 1000));
		items.add(new ActionLabelFormatter(null, R.string.half_second, 500));
		items.add(new ActionLabelFormatter(null, R.string.dot_two_second, 200));
		toastDurationOptions = new ChoiceItems(items);
	}

	/**
	 * True only when a navigation bar is reported and its height is above zero, so a bar of height
	 * 0 counts as absent.
	 */
	public boolean hasNavigationBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasNavigationBar = AppUtils.hasNavigationBar(this) && AppUtils.getNavigationBarHeight(this) > 0;

		// Values 0 and 1 are always offered; 2 and 3 are added only with a navigation bar. On a
		// device without one the dialog shows two choices.
		ArrayList<ActionLabelFormatter> items = new ArrayList<ActionLabelFormatter>();
		items.add(new ActionLabelFormatter(null, R.string.exclude_none, 0));
		items.add(new ActionLabelFormatter(null, R.string.exclude_status_bar, 1));
		if (hasNavigationBar) {
			items.add(new ActionLabelFormatter(null, R.string.exclude_navigation_bar, 2));
		}
		if (hasNavigationBar) {
			items.add(new ActionLabelFormatter(null, R.string.exclude_status_navigation_bar, 3));
		}
		excludeOptions = new ChoiceItems(items);

		// Registration lets the bus deliver PurchaseItemCompletedEvent to onPurchaseItemCompleted;
		// onDestroy unregisters the same instance.
		BusProvider.bus.register(this);

		setContentView(R.layout.activity_main);
		// Injection must follow setContentView, because the views are looked up in the inflated
		// layout, and must precede every setOnClickListener below.
		ViewInjector.inject(this);

		// Math.abs also triggers a check when the stored time lies in the
		// future, for example after the clock was set back.
		boolean needCyclicUpdateCheck = Math.abs(System.currentTimeMillis() - AppConfig.lastVersionCheckTime.getValue()) >= DateUtils.DAY_IN_MILLIS; // 일일단위로 업데이트 체크를 한다.
		// Once a day at most, the version is fetched. Otherwise the short-circuit order means
		// showUpdateDialog runs only when showMinVersionAlert returns false, and the reminder only
		// when both return false.
		if (needCyclicUpdateCheck) {
			LogService.getInstance().checkVersion(new UpdateCheckCallback(this));
		} else if (!AppUtils.showMinVersionAlert(this)
				&& !AppUtils.showUpdateDialog(this)) {
			AppUtils.showUpdateReminder(this);
		}

		// Each listener receives the activity so it can read and update the rows and call back
		// into methods such as startCapture.
		startServiceView.setOnClickListener(new CaptureToggleClickListener(this));
		showOverlayIconView.setOnClickListener(new OverlayIconToggleListener(this));
		overlayIconSizeView.setOnClickListener(new OverlayIconSizeClickListener(this));
		overlayIconAlphaView.setOnClickListener(new OverlayIconAlphaClickListener(this));

		filenamePrefixView.setOnClickListener(new FilenamePrefixClickListener(this));
		directoryNameView.setOnClickListener(new ManageFolderClickListener(this));
		imageFileTypeView.setOnClickListener(new ImageFileTypeClickListener(this));
		String webpFormatName;
		// On P and later the quality title also names HEIF; the same split decides the format
		// names in showPurchaseDialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			webpFormatName = "JPEG/WEBP/HEIF";
		} else {
			webpFormatName = "JPEG/WEBP";
		}
		String imageFileQualityTitle = getString(R.string.image_file_quality_fmt, webpFormatName);
		imageFileQualityView.getSubjectTextView().setText(imageFileQualityTitle);
		imageFileQualityView.setOnClickListener(new ImageQualityClickListener(this));
		captureByShakingView.setOnClickListener(new ShakeCaptureClickListener(this));
		delayBeforeCaptureView.setOnClickListener(new DelayBeforeCaptureClickListener(this));
		vibrateWhenCaptureView.setOnClickListener(new VibrateWhenCaptureClickListener(this));
		actionAfterCaptureView.getValueTextView().setTextSize(13f);
		actionAfterCaptureView.setOnClickListener(new ActionAfterCaptureClickListener(this));

		openSourceView.setOnClickListener(new LicensesClickListener(this));
		appRatingView.setOnClickListener(new RateAppClickListener(this));

		if (hasNavigationBar) {
			excludeStatusBarView.getValueTextView().setTextSize(13f);
		}

		// The real screen size feeds the resize labels. Each resize value equals its position (0
		// to 7), because onResume and onClickImageResize use the stored value directly as a list
		// index.
		Point size = new Point();
		AppUtils.getRealScreenSize(this, size);
		ChoiceItems.ChoiceItemsBuilder choiceItemsBuilder = new ChoiceItems.ChoiceItemsBuilder();
		choiceItemsBuilder.add(R.string.resize_none, 0);
		// With a 1080 x 1920 screen and ratio 0.75 this yields "75% (810 x 1440)"; ratio 1.0/3
		// gives a percent of 33, since the cast truncates.
		choiceItemsBuilder.add(formatResizeOption(size, 0.75), 1);
		choiceItemsBuilder.add(formatResizeOption(size, 2.0 / 3), 2);
		choiceItemsBuilder.add(formatResizeOption(size, 0.5), 3);
		choiceItemsBuilder.add(formatResizeOption(size, 1.0 / 3), 4);
		choiceItemsBuilder.add(formatResizeOption(size, 0.25), 5);
		choiceItemsBuilder.add(formatResizeOption(size, 0.15), 6);
		choiceItemsBuilder.add(formatResizeOption(size, 0.1), 7);
		resizeOptions = choiceItemsBuilder.build();

		controlNotificationOptionsView.getSubjectTextView().setTextSize(16f);
		controlNotificationOptionsView.getSubjectTextView().setTextColor(0xFF333333);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The battery row exists only from M on, where the ignore-optimization request exists;
			// it is also added to settingsViews only there, so expanding settings never shows it
			// on older releases.
			findViewById(R.id.set_ignore_battery_optimization).setVisibility(View.VISIBLE);
		}

		// service init
		updateServiceButton(CaptureService.running);
		// Binding right away fills serviceConnection.service when the service already runs, which
		// onClickShakingSensitivity needs in order to update the sensor live.
		serviceConnection.bind(null);

		// The action strings must match what the service broadcasts; serviceStateReceiver is
		// unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter("ACTION_SERVICE_ON_CREATE");
		intentFilter.addAction("ACTION_SERVICE_ON_DESTROY");
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceStateReceiver, intentFilter);

		// An intent carrying callCamera opens the camera at once; storage permission is still
		// requested first inside launchCameraCapture.
		if (getIntent().getBooleanExtra("callCamera", false)) {
			launchCameraCapture();
		}

		if (getIntent() != null && getIntent().getBooleanExtra(AUTO_ACTIVATE_KEY, false)) {
			// The flag is set before the permission request, so a grant arriving later still knows
			// the launch was automatic. requestPermissions returning true means the permissions
			// are already held and capture starts now; otherwise handlePermissionRequest starts
			// capture on a grant.
			autoActivated = true;
			if (PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, PERMISSION_REQUEST_CODE_MEDIA_STORAGE)) {
				startCapture();
			}
		}

		if (!autoActivated) {
			// An automatic launch skips the overlay resume broadcast and, through autoActivated,
			// the beginner guide too.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_OVERLAY_ICON_RESUME"));
		}

		// ads banner
		adBanner = new AdController(this, true);
		// The contains check keeps the banner from being added twice to adHolders.
		if (!adHolders.contains(adBanner)) {
			adHolders.add(adBanner);
		}
		// A stored ad-removal purchase hides the remove-ads row and never starts the banner.
		if (RefundPolicy.hasRemovedAdsSetting.getValue()) {
			removeAdsView.setVisibility(View.GONE);
		} else {
			adBanner.showAds(true);
		}

		if (RefundPolicy.shouldCheckRefund()) {
			// false is passed here, while the restore button in showPurchaseDialog passes true for
			// the same check.
			getBillingHelper().checkRefundPurchase(false);
		}


		// 광고 제거 프로모션 키
		if (!RefundPolicy.hasRemovedAdsSetting.getValue()) {
			// The long-click only feeds showPromotionKeyDialog, which ignores the first two
			// long-clicks.
			removeAdsView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showPromotionKeyDialog(MainActivity.this);
					return true;
				}
			});
		}

		// dependent view map
		{
			// Each key is a toggle row and each value holds the rows that
			// updateDependentVisibility shows or hides with it.
			HashSet<CommonSettingsView> parent = new HashSet<CommonSettingsView>();
			parent.add(overlayIconSizeView);
			parent.add(overlayIconAlphaView);
			parent.add(lockOverlayIconView);
			parent.add(showOverlayFolderView);
			parent.add(showPhotoviewerIconBelowOverlayView);
			dependentViews.put(showOverlayIconView, parent);

			parent = new HashSet<CommonSettingsView>();
			// The set stays empty because updateDependentVisibility handles the image type case on
			// its own, showing the quality and alpha rows by file type.
			dependentViews.put(imageFileTypeView, parent);

			parent = new HashSet<CommonSettingsView>();
			parent.add(shakingSensitivityView);
			dependentViews.put(captureByShakingView, parent);

			parent = new HashSet<CommonSettingsView>();
			parent.add(toastDurationView);
			dependentViews.put(actionAfterCaptureView, parent);
		}

		// hide/show group initialize
		{
			// Every view in this set is hidden while settings are minimized;
			// updateSettingsVisibility walks it on each resume and each toggle.
			settingsViews.add(overlayIconSizeView);
			settingsViews.add(overlayIconAlphaView);
			settingsViews.add(lockOverlayIconView);
			settingsViews.add(showOverlayFolderView);
			settingsViews.add(showPhotoviewerIconBelowOverlayView);

			settingsViews.add(findViewById(R.id.shake_delay_title));
			settingsViews.add(shakingSensitivityView);
			settingsViews.add(delayBeforeCaptureView);

			settingsViews.add(findViewById(R.id.directory_filename_title));
			settingsViews.add(directoryNameView);
			settingsViews.add(filenamePrefixView);

			settingsViews.add(findViewById(R.id.action_after_title));
			settingsViews.add(vibrateWhenCaptureView);
			settingsViews.add(showNotificationScreenshotView);
			settingsViews.add(findViewById(R.id.water_mark_settings));
			settingsViews.add(toastDurationView);

			settingsViews.add(findViewById(R.id.general_title));
			settingsViews.add(findViewById(R.id.start_service_on_bootup));
			settingsViews.add(findViewById(R.id.backup_restore_settings));
			settingsViews.add(createShortcutView);
			settingsViews.add(imageResizeView);
			settingsViews.add(showConfirmWhenHardwareShortcutView);
			settingsViews.add(homeButtonLongPressSettingsView);

			settingsViews.add(lowStorageWarningView);
			settingsViews.add(findViewById(R.id.open_source));
			settingsViews.add(findViewById(R.id.developer_other_apps));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				settingsViews.add(findViewById(R.id.set_ignore_battery_optimization));
			}
		}

		// Posting runs the guide and prompts after onCreate returns, and the
		// isFinishingOrDestroyed checks skip them if the activity is already closing.
		AppHandlers.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showBeginnerGuide(false);

				if (isFinishingOrDestroyed()) {
					return;
				}

				// 앱 평가 프롬프트
				if (AppSettings.screenCaptureCount.getValue() > 100
						&& !AppSettings.appRatingDialogShown.getValue()) {
					Dialogs.showConfirm(context
							, R.string.please_rate_it
							, new RatePromptCancelListener(MainActivity.this)
							, new RatePromptConfirmListener(MainActivity.this))
							.setCancelable(false);

				} else if (AppSettings.screenCaptureCount.getValue() > 200
						&& !AppSettings.removeAdsDialogShown.getValue()
						&& !RefundPolicy.hasRemovedAdsSetting.getValue()
						&& !DeviceUtil.isExcludedDevice()) {
					Dialogs.showConfirm(context
							, R.string.please_remove_ads
							, new RemoveAdsPromptCancelListener(MainActivity.this)
							, new RemoveAdsClickListener(MainActivity.this))
							.setCancelable(false);
				}
			}
		});

		// With the service stopped and the control notification enabled, an idle notification is
		// posted unless one is already active.
		if (!CaptureService.running && AppSettings.isControlNotificationIcon()) {
			boolean hasNotification = false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
				if (activeNotifications != null) {

					for (StatusBarNotification activeNotification : activeNotifications) {
						// The notification id is the app_name resource id, so the search looks for
						// that number; below M nothing is searched and the idle notification is
						// always posted.
						if (activeNotification.getId() == R.string.app_name) {
							hasNotification = true;
							break;
						}
					}
				}

			}

			if (!hasNotification) {
				CaptureService.showIdleNotification(this);
			}
		}

		// A custom view replaces the default title. Text starts at 20dp and is capped at that
		// size, so long names shrink instead of wrapping.
		AutoSizeTextView title = new AutoSizeTextView(context);
		title.setMaxTextSize(AppUtils.dpToPx(context, 20.0F));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		title.setSingleLine();
		title.setText(R.string.app_name);
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(title);

		// MATCH_PARENT in both directions, so the title fills the action bar.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(layout, params);

		AppUtils.selectEncoderAsync();
	}

	@Override
	public void onResume() {
		// Every row is reloaded from AppSettings on each resume, so changes saved in other screens
		// or by the service show up when the user returns.
		super.onResume();
		showOverlayIconView.setChecked(AppSettings.showOverlayIcon.getValue());
		overlayIconSizeView.setValueText(iconSizeOptions.getLabelForValue(AppSettings.iconSizeType.getValue()));
		overlayIconAlphaView.setValueText(AppSettings.iconAlpha.getValue() + "%");

		directoryNameView.setValueText(".../" + AppSettings.getDirectoryName());
		updateFilenamePrefix(AppSettings.filenamePrefix.getValue());
		imageFileTypeView.setValueText(AppSettings.getImageFormatName(AppSettings.getImageFileType()));
		imageFileQualityView.setValueText(AppSettings.jpegFileQuality.getValue() + "%");

		captureByShakingView.setChecked(AppSettings.captureByShaking.getValue());
		delayBeforeCaptureView.setValueText(delayOptions.getLabelForValue(AppSettings.delayBeforeCapture.getValue()));

		vibrateWhenCaptureView.setChecked(AppSettings.vibrateWhenCapture.getValue());
		actionAfterCaptureView.setValueText(afterCaptureOptions.getLabelForValue(AppSettings.actionAfterCapture.getValue()));

		String versionName;
		try {
			// The package always looks up itself, so NameNotFoundException is turned into an
			// unchecked exception instead of being handled.
			versionName = AppUtils.getApplication().getPackageManager().getPackageInfo(AppUtils.getApplication().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("getVersionName failed");
		}
		appRatingView.setValueText(versionName);

		{
			// A fixed millisecond timestamp is formatted in the default locale's date style, so
			// the shown date does not depend on when the app was installed.
			String updatedAt = SimpleDateFormat.getDateInstance().format(new Date(1584258294130L));
			appRatingView.getDescriptionView().setVisibility(View.VISIBLE);
			appRatingView.getDescriptionView().setText(getString(R.string.updated_at_fmt, updatedAt));
		}

		showNotificationScreenshotView.setChecked(AppSettings.showNotificationScreenshot.getValue());
		startServiceOnBootupView.setChecked(AppSettings.activateStartUp.getValue());
		excludeStatusBarView.setValueText(excludeOptions.getLabelForValue(AppSettings.excludeStatusNaviBar.getValue()));
		lockOverlayIconView.setChecked(AppSettings.lockOverlayIcon.getValue());

		shakingSensitivityView.setValueText(shakingSensitivityOptions.getLabelForValue(AppSettings.shakingSensitivity.getValue()));
		toastDurationView.setValueText(toastDurationOptions.getLabelForValue(AppSettings.toastDurationMillis.getValue()));
		showOverlayFolderView.setChecked(AppSettings.showOverlayFolder.getValue());

		// getItem takes the stored value as a position, which works only because the resize values
		// equal their positions.
		imageResizeView.setValueText(resizeOptions.getItem(AppSettings.imageResizeType.getValue()));
		pngHasAlphaView.setChecked(AppSettings.imagePngHasAlpha.getValue());
		showPhotoviewerIconBelowOverlayView.setChecked(AppSettings.showPhotoviewerBelowOverlay.getValue());

		showConfirmWhenHardwareShortcutView.setChecked(AppSettings.showConfirmWhenHardwareShortcut.getValue());
		// Visibility is applied last so that rows just refreshed are shown or hidden under the
		// current minimize flag.
		updateSettingsVisibility();
	}

	/* google backup api */
	static final int REQUEST_CODE_GOOGLE_SIGN_IN = 1000;
	public DriveBackupManager driveBackupHelper;

	/* camera capture */
	static final int REQUEST_IMAGE_CAPTURE = 1;
	/**
	 * Kept after the camera launch so onActivityResult can read currentPhotoPath.
	 */
	public ScreenshotFileCreator photoCapture;

	/**
	 * autoActivated comes from the intent extra and changes the start flow. keepOpen is read only
	 * in startCaptureService, where false lets an automatic start close the activity.
	 */
	public boolean autoActivated;
	public boolean keepOpen;

	/* for intent params */
	public static final String AUTO_ACTIVATE_KEY = "auto_activate";

	/**
	 * The codes must stay distinct from each other and from the other request codes, because
	 * onActivityResult and handlePermissionRequest pick a branch by code alone.
	 */
	private static final int PERMISSION_REQUEST_CODE_MEDIA_STORAGE = 103;
	private static final int PERMISSION_REQUEST_CODE_OVERLAY_DRAW = 102;
	private static final int PERMISSION_REQUEST_CODE_START_CAPTURE = 101;
	private static final int REQUEST_PERMISSION_SETTING = 104;
	private static final int PERMISSION_REQUEST_CODE_CAMERA_CAPTURE = 105;
	private static final int PERMISSION_REQUEST_CODE_PICK_IMAGE = 106;
	private static final int PERMISSION_REQUEST_CODE_CONTACTS = 107;

	/**
	 * Returns false when the result is for another activity, or when it belongs to none of this
	 * activity's codes while a Drive helper exists. Each branch shows a settings shortcut on a
	 * permanent denial and a plain message otherwise.
	 */
	@Override
	public boolean handlePermissionRequest(PermissionResult result) {
		if (result.activity != this) {
			return false;
		}

		if (result.requestCode == PERMISSION_REQUEST_CODE_MEDIA_STORAGE) {
			if (result.granted) {
				// This resumes the capture chain that onCreate's auto-activation or a
				// permission-settings return began.
				startCapture();
			} else {
				if (result.permanentlyDenied) {
					Dialogs.showConfirm(context
							, R.string.permission_need_external_storage
							, null
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PermissionUtils.openAppSettings(MainActivity.this, REQUEST_PERMISSION_SETTING);
								}
							})
							.setCancelable(false);
				} else {
					Dialogs.showMessage(context, R.string.permission_need_external_storage)
							.setCancelable(false);
				}
			}
			return true;
		} else if (result.requestCode == PERMISSION_REQUEST_CODE_CAMERA_CAPTURE
				|| result.requestCode == PERMISSION_REQUEST_CODE_PICK_IMAGE) {

			if (result.granted) {
				// Camera and gallery share the denial handling; on a grant each re-enters the
				// method that asked, which now finds the permission held.
				if (result.requestCode == PERMISSION_REQUEST_CODE_CAMERA_CAPTURE) {
					launchCameraCapture();
				} else {
					openGallery();
				}

			} else {
				if (result.permanentlyDenied) {
					Dialogs.showConfirm(context
							, R.string.permission_need_external_storage
							, null
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Request code 0 means the return from settings matches no
									// branch of onActivityResult, unlike the storage branch, whose
									// REQUEST_PERMISSION_SETTING return restarts capture.
									PermissionUtils.openAppSettings(MainActivity.this, 0);
								}
							})
							.setCancelable(false);
				} else {
					Dialogs.showMessage(context, R.string.permission_need_external_storage)
							.setCancelable(false);
				}
			}
			return true;
		} else if (result.requestCode == PERMISSION_REQUEST_CODE_CONTACTS) {

			// A grant needs no follow-up step here; only a denial shows a dialog.
			if (!result.granted) {
				if (result.permanentlyDenied) {
					Dialogs.showConfirm(context
							, R.string.permission_need_external_storage
							, null
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PermissionUtils.openAppSettings(MainActivity.this, REQUEST_PERMISSION_SETTING);
								}
							})
							.setCancelable(false);
				} else {
					Dialogs.showMessage(context, R.string.permission_need_external_storage)
							.setCancelable(false);
				}
			}
			return true;
		} else if (driveBackupHelper != null) {

			// Only request code 1003 coming from the Drive helper's activity is handled; a grant
			// resumes the sync that requested it.
			if (result.isFrom(driveBackupHelper.activity)
					&& result.requestCode == 1003) {
				if (result.granted) {
					driveBackupHelper.startSync();
				} else if (result.permanentlyDenied) {
					Dialogs.showConfirm(driveBackupHelper.context, R.string.need_contacts_permission
							, null
							, new OpenAppSettingsListener(driveBackupHelper));
				}
				return true;
			}

			return false;
		}

		// Reached only when no Drive helper exists, so any unknown code counts as handled.
		return true;
	}

	/**
	 * One connection serves the whole activity: bound in onCreate and startCaptureService, unbound
	 * in onDestroy through its own context.
	 */
	public final CaptureConnection serviceConnection = new CaptureConnection(this);
	public final SettingActionHandler settingActionHandler = new SettingActionHandler(this);

	public AlertDialog purchaseDialog;
	public BillingHelper billingHelper;
	public int promotionPromptCount;
	public AdController adBanner;

	/**
	 * The running state sets three things together: a red background, white text and the stop
	 * label versus the default background, dark text and the start label.
	 */
	public final void updateServiceButton(boolean started) {
		startServiceView.setBackgroundResource(started ? R.drawable.button_red : R.drawable.button_default);
		startServiceView.setText(started ? R.string.stop_monitoring : R.string.start_monitoring_capture_action);
		startServiceView.setTextColor(started ? 0xFFFFFFFF : 0xFF444444);
	}

	public final void updateFilenamePrefix(String value) {
		// Trimming first means a prefix of only spaces, such as "   ", counts as empty and shows
		// the not-set label.
		value = value != null ? value.trim() : null;
		if (TextUtils.isEmpty(value)) {
			filenamePrefixView.setValueText(getString(R.string.not_set));

		} else {
			filenamePrefixView.setValueText(value);
		}
	}

	@Click({ R.id.remove_ads })
	public void onClickRemoveAds() {
		showPurchaseDialog(true);
	}

	@Click({ R.id.donate_paypal })
	public void onClickDonatePaypal() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
			// The chooser lets the user pick a browser, and any exception while starting it is
			// shown as a toast with its message.
			startActivity(Intent.createChooser(intent, getString(R.string.donate_paypal)));
		} catch (Exception e) {
			AppUtils.showToast(e.getMessage(), false, Gravity.NO_GRAVITY);
		}
	}

	/* -- in app purchase -- */
	@Subscribe
	public void onPurchaseItemCompleted(PurchaseItemCompletedEvent event) {
		// Ads stop at once, without waiting for a restart, and the remove-ads row goes away.
		adBanner.adSlot.setVisible(false);
		removeAdsView.setVisibility(View.GONE);

		// The dialog may already be gone, so dismiss failures are ignored; the field is cleared
		// either way.
		if (purchaseDialog != null) {
			try {
				purchaseDialog.dismiss();
			} catch (Exception e) {
			}
			purchaseDialog = null;
		}
	}

	/**
	 * alertOnly true shows only the benefits text; false puts the purchase message in front, as
	 * the backup options do when the purchase is missing.
	 */
	public final void showPurchaseDialog(boolean alertOnly) {

		String webpName;
		if (Build.VERSION.SDK_INT >= 28) {
			webpName = "WEBP/HEIF";
		} else {
			webpName = "WEBP";
		}

		String msg = getString(R.string.inapp_purchase_benefit_cdata, webpName);
		if (!alertOnly) {
			msg = getString(R.string.inapp_purchase_msg) + " " + msg;
		}

		// The field lets onPurchaseItemCompleted close this dialog, and the dismiss listener
		// clears it so the field never points at a closed dialog.
		purchaseDialog = new AlertDialog.Builder(context)
				.setMessage(Html.fromHtml(msg))
				.setNeutralButton(R.string.cancel, null)
				.setPositiveButton(R.string.purchase, (di, w) -> getBillingHelper().requestPurchase(MainActivity.this))
				.setNegativeButton(R.string.restore_purchase, (di, w) -> getBillingHelper().checkRefundPurchase(true))
				.setOnDismissListener(di -> purchaseDialog = null)
				.show();

	}

	/* -- key promotion -- */

	public static void showPromotionKeyDialog(MainActivity activity) {
		// Does nothing once ads are removed.
		if (RefundPolicy.hasRemovedAdsSetting.getValue()) {
			return;
		}

		// The counter is never reset, so the first two calls return early and the third and every
		// later call opens the key dialog.
		activity.promotionPromptCount++;
		if (activity.promotionPromptCount < 3) {
			return;
		}

		InputDialog dialog = new InputDialog(activity);
		dialog.title = "Enter Promotion Key";
		dialog.maxLines = 1;
		dialog.onConfirmListener = new FeedbackSubmitListener(activity);
		dialog.show();
	}


	/**
	 * Shows the dependents of one toggle row. The action-after-capture row counts as on only for
	 * action value 1, while the others use their checked state.
	 */
	public final void updateDependentVisibility(CommonSettingsView checkedSetting) {
		boolean settingsMinimized = AppSettings.minimizeSettings.getValue();
		boolean visible;
		if (checkedSetting == actionAfterCaptureView) {
			visible = AppSettings.actionAfterCapture.getValue() == 1;
		} else {
			visible = checkedSetting.isChecked();
		}

		Set<CommonSettingsView> dependentViewSet = dependentViews.get(checkedSetting);
		if (dependentViewSet != null) {
			for (CommonSettingsView element : dependentViewSet) {
				// When settings are minimized, any dependent also in settingsViews is hidden even
				// if its toggle is on; with the sets built in onCreate every dependent is in
				// settingsViews.
				if (visible && settingsMinimized && settingsViews.contains(element)) {
					visible = false;
				}

				int visibility = visible ? View.VISIBLE : View.GONE;
				// setVisibility is called only on a real change, which avoids needless layout
				// passes.
				if (visibility != element.getVisibility()) {
					element.setVisibility(visibility);
				}
			}
		}

		if (checkedSetting == imageFileTypeView) {
			// Quality applies to file types 1, 2 and 3 and shows even when minimized; the alpha
			// row applies to type 0 and is hidden when minimized.
			int visibility = AppSettings.getImageFileType() == 1
					|| AppSettings.getImageFileType() == 2
					|| AppSettings.getImageFileType() == 3 ? View.VISIBLE : View.GONE;
			if (visibility != (imageFileQualityView.getVisibility())) {
				imageFileQualityView.setVisibility(visibility);
			}

			visibility = View.GONE;
			if (!settingsMinimized) {
				visibility = AppSettings.getImageFileType() == 0 ? View.VISIBLE : View.GONE;
			}

			if (visibility != (pngHasAlphaView.getVisibility())) {
				pngHasAlphaView.setVisibility(visibility);
			}

		}
	}

	// group
	public HashMap<CommonSettingsView, HashSet<CommonSettingsView>> dependentViews = new HashMap<CommonSettingsView, HashSet<CommonSettingsView>>();
	/**
	 * dependentViews maps each toggle row to the rows that depend on it, and settingsViews holds
	 * every view hidden while settings are minimized. Both are filled once in onCreate.
	 */
	public HashSet<View> settingsViews = new HashSet<View>();

	public final String formatResizeOption(Point size, double ratio) {
		// Locale.ROOT keeps the digits ASCII whatever the user's locale is. Percent and sizes are
		// truncated, so ratio 0.15 on a 1080 x 1920 screen gives "15% (162 x 288)".
		return String.format(Locale.ROOT, "%d%% (%d x %d)", ((int) (100 * ratio)), (int) (size.x * ratio), (int) (size.y * ratio));
	}

	/**
	 * First applies the minimize flag to every grouped view, then lets each dependency key reapply
	 * its own rule, so the dependent rules run last.
	 */
	public final void updateSettingsVisibility() {
		boolean settingsMinimized = AppSettings.minimizeSettings.getValue();
		for (View view : settingsViews) {
			int visibility = settingsMinimized ? View.GONE : View.VISIBLE;
			if (visibility != view.getVisibility()) {
				view.setVisibility(visibility);
			}
		}

		for (CommonSettingsView checkedSetting : dependentViews.keySet()) {
			updateDependentVisibility(checkedSetting);
		}


		if (isLocalizedLanguage) {
			findViewById(R.id.translate_app).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// The guide item appears only before the first capture and before the guide flag reaches
		// 2, which startCaptureService sets. Otherwise the update item appears while the stored
		// notice version is below 180, the number that confirming the notice stores.
		if (AppSettings.screenCaptureCount.getValue() == 0 && AppSettings.guideForBeginnerFlag.getValue() < 2) {
			guideItem = menu.findItem(R.id.action_guide_for_beginner);
			guideItem.setVisible(true);
		} else if (AppSettings.updateNoticeVersion.getValue() < 180) {
			updateInfoItem = menu.findItem(R.id.action_update_info);
			updateInfoItem.setVisible(true);
		}

		// The title shows the action the tap will take: expand while minimized, minimize
		// otherwise.
		toggleSettingsItem = menu.findItem(R.id.action_toggle_settings);
		toggleSettingsItem.setTitle(AppSettings.minimizeSettings.getValue() ? R.string.expand_settings_item : R.string.minimize_settings_item);

		if (isLocalizedLanguage) {
			MenuItem translateAppItem = menu.findItem(R.id.action_translate_app);
			translateAppItem.setVisible(false);
		}

		// An item with an action view receives no menu clicks of its own, so the view forwards
		// taps to onOptionsItemSelected. The red dot shows until the stored version reaches 2,
		// which a tap writes.
		MenuItem recordingSettingsItem = menu.findItem(R.id.action_recording_settings);
		if (recordingSettingsItem != null) {
			final View actionView = recordingSettingsItem.getActionView();
			if (actionView != null) {
				actionView.setOnClickListener(view -> onOptionsItemSelected(recordingSettingsItem));
				if (AppSettings.recordingSettingsRedDotVersion.getValue() < 2) {
					final View redDot = actionView.findViewById(R.id.red_dot);
					redDot.setVisibility(View.VISIBLE);
				}
				TooltipUtils.setTooltip(actionView, getString(R.string.recording_settings));
			}
		}

		return true;
	}

	public MenuItem guideItem;
	public MenuItem updateInfoItem;
	public MenuItem toggleSettingsItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These first branches return true directly; the later ones fall through to the super call
		// at the end.
		if (item.getItemId() == R.id.action_update_info) {
			onClickUpdateNotice(null);
			return true;
		}

		if (item.getItemId() == R.id.action_guide_for_beginner) {
			showBeginnerGuide(true);
			return true;
		}

		if (item.getItemId() == R.id.action_camera) {
			launchCameraCapture();
			return true;
		}

		if (item.getItemId() == R.id.action_gallery) {
			openGallery();
			return true;
		}

		if (item.getItemId() == R.id.action_recording_settings) {
			startActivity(new Intent(this, RecordingSettingsActivity.class));

			final View actionView = item.getActionView();
			// The dot is cleared and version 2 is stored only if it was still showing, so later
			// taps write nothing.
			final View redDot = actionView != null ? actionView.findViewById(R.id.red_dot) : null;
			if (redDot != null && redDot.getVisibility() == View.VISIBLE) {
				AppSettings.recordingSettingsRedDotVersion.setValue(2);
				redDot.setVisibility(View.GONE);
			}

			return true;
		}

		if (item.getItemId() == R.id.action_web_browser) {
			startActivity(new Intent(this, WebBrowserActivity.class));
			return true;
		}

		if (item.getItemId() == R.id.action_toggle_settings) {
			// The flag is flipped and saved first, because updateSettingsVisibility reads it from
			// AppSettings. The menu title is refreshed 200 ms later from the saved value.
			boolean settingsMinimized = !AppSettings.minimizeSettings.getValue();
			AppSettings.minimizeSettings.setValue(settingsMinimized);
			updateSettingsVisibility();
			AppHandlers.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					toggleSettingsItem.setTitle(AppSettings.minimizeSettings.getValue() ? R.string.expand_settings_item : R.string.minimize_settings_item);
				}
			}, 200);

		} else if (item.getItemId() == R.id.action_in_app_viewer) {
			startActivity(PhotoViewerActivity.createInAppIntent(this));

		} else if (item.getItemId() == R.id.action_recommend_app) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.download_this_app_fmt, getPackageName()));
				intent.setType("text/plain");
				startActivity(intent);
			} catch (Exception e) {
				AppUtils.showToastResource(R.string.activity_not_found_message);
			}
		} else if (item.getItemId() == R.id.action_app_rating) {
			if (!AppUtils.openMarket(this)) {
				AppUtils.showToastResource(R.string.activity_not_found_message);
			}
		} else if (item.getItemId() != R.id.action_download_translation
				&& item.getItemId() != R.id.action_change_language
				&& item.getItemId() == R.id.action_translate_app) {
			// Only action_translate_app reaches this call; the two inequality checks hold whenever
			// it matches.
			onClickTranslateApp();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the start button in step with the service when it is started or stopped from
	 * elsewhere, such as a notification or shortcut.
	 */
	public BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACTION_SERVICE_ON_CREATE".equals(intent.getAction())) {
				updateServiceButton(true);

			} else if ("ACTION_SERVICE_ON_DESTROY".equals(intent.getAction())) {
				updateServiceButton(false);
			}
		}
	};

	@Override
	public void onDestroy() {
		// Each step undoes one registration made in onCreate: the service binding, the local
		// receiver and the bus.
		serviceConnection.context.unbindService(serviceConnection);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceStateReceiver);

		BusProvider.bus.unregister(this);

		if (billingHelper != null) {
			try {
				// The billing connection exists only if getBillingHelper was ever called; failures
				// while closing it are ignored.
				billingHelper.billingClient.endConnection();
			} catch (Exception e) {
			}
		}

		super.onDestroy();
	}


	public void showBeginnerGuide(boolean forceShow) {
		if (isFinishingOrDestroyed()) {
			return;
		}

		// Without forceShow the guide appears only on a manual launch, while the flag is 0 and
		// nothing has been captured yet. The menu item passes true to skip those checks.
		if (forceShow || (!autoActivated && AppSettings.guideForBeginnerFlag.getValue() == 0 && AppSettings.screenCaptureCount.getValue() == 0)) {
			View view = LayoutInflater.from(context).inflate(R.layout.guide_for_beginner, null);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// Below M the guide rows about runtime permissions do not apply, so they are
				// hidden.
				ViewHider.hide(view.findViewById(R.id.guide_hide_r1));
				ViewHider.hide(view.findViewById(R.id.guide_hide_r2));
				ViewHider.hide(view.findViewById(R.id.guide_hide_r3));
				ViewHider.hide(view.findViewById(R.id.guide_hide_r4));
			}

			new AlertDialog.Builder(context).setTitle(R.string.guide_for_beginner)
					.setView(view)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK stores 1, which hides the unforced guide from then on;
							// startCaptureService later raises it to 2, which also removes the
							// menu item.
							AppSettings.guideForBeginnerFlag.setValue(1);
						}
					})
					.show();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (adBanner != null) {
			// The banner is rebuilt for the new configuration, for example after rotation; it can
			// be null only before onCreate has created it.
			adBanner.refreshAd();
		}
	}

	@Click({ R.id.developer_other_apps })
	public void onClickDeveloperAnotherApps(View view) {
		// The row's own key, setting and action fields tell the shared handler what to do.
		settingActionHandler.handleAction(developerAnotherAppsView.key, developerAnotherAppsView.setting, developerAnotherAppsView, developerAnotherAppsView.action);
	}

	@Click({ R.id.shaking_sensitivity })
	public void onClickShakingSensitivity() {
		// The current choice is checked by finding the saved value's position, since the list
		// order differs from the stored numbers.
		Dialogs.showSingleChoice(this, getString(R.string.shaking_sensitivity), shakingSensitivityOptions.getItems(), shakingSensitivityOptions.indexOfValue(AppSettings.shakingSensitivity.getValue()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				int sensitivityType = shakingSensitivityOptions.getValue(which);
				shakingSensitivityView.setValueText(shakingSensitivityOptions.getLabelForValue(sensitivityType));
				AppSettings.shakingSensitivity.setValue(sensitivityType);

				// service is null while unbound; then the new sensitivity is only saved, and the
				// service reads it when it starts.
				CaptureService service = serviceConnection.service;
				if (service != null) {
					service.updateShakeSensor();
				}
				dialog.dismiss();
			}
		});

	}

	@Click({ R.id.exclude_status_bar })
	public void onClickExcludeStatusBar() {

		Dialogs.showSingleChoice(this, getString(R.string.exclude_status_bar)
				, excludeOptions.getItems()
				, excludeOptions.indexOfValue(AppSettings.excludeStatusNaviBar.getValue())
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// excludeOptions.getValue maps the position back to 0 to 3; without a
						// navigation bar only positions 0 and 1 exist.
						int value = excludeOptions.getValue(which);
						excludeStatusBarView.setValueText(excludeOptions.getLabelForValue(value));
						AppSettings.excludeStatusNaviBar.setValue(value);
						dialog.dismiss();
					}
				});
	}

	@Click({ R.id.lock_overlay_icon })
	public void onClickLockOverlayIcon() {
		boolean value = !lockOverlayIconView.isChecked();
		lockOverlayIconView.setChecked(value);
		// The value is saved before the broadcast, so receivers of ACTION_NOTIFICATION_UPDATE read
		// the new state.
		AppSettings.lockOverlayIcon.setValue(value);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
	}

	@Click({ R.id.show_overlay_folder })
	public void onClickShowOverlayFolderView() {
		boolean value = !showOverlayFolderView.isChecked();
		showOverlayFolderView.setChecked(value);
		AppSettings.showOverlayFolder.setValue(value);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
	}

	@Click({ R.id.low_storage_warning })
	public void onClickLowStorageWarningView() {
		// The holder gives the slider listener access to the activity for formatting labels as the
		// thumbs move.
		MainActivityHolder holder = new MainActivityHolder(this);
		View view = LayoutInflater.from(holder.activity).inflate(R.layout.low_storage_warning, null);
		MultiSlider slider = (MultiSlider) view.findViewById(R.id.range_slider);
		TextView blockSizeView = (TextView) view.findViewById(R.id.block_size);
		TextView warningSizeView = (TextView) view.findViewById(R.id.warning_size);
		CommonSettingsView blockStorageLowView = (CommonSettingsView) view.findViewById(R.id.block_capture_when_low_storage);
		CommonSettingsView warningStorageLowView = (CommonSettingsView) view.findViewById(R.id.warning_capture_when_low_storage);

		blockStorageLowView.setChecked(AppSettings.blockCapturingWhenStorageLow.getValue());
		// Both checkboxes here only flip on screen; nothing is stored until Save.
		blockStorageLowView.setOnClickListener(v -> blockStorageLowView.setChecked(!blockStorageLowView.isChecked()));
		blockSizeView.setText(holder.activity.getString(R.string.block_size_fmt, AppSettings.blockCapturingStorageSize.getValue()));

		warningStorageLowView.setChecked(AppSettings.warningWhenStorageLow.getValue());
		warningStorageLowView.setOnClickListener(v -> warningStorageLowView.setChecked(!warningStorageLowView.isChecked()));
		warningSizeView.setText(holder.activity.getString(R.string.warning_size_fmt, AppSettings.warningStorageSize.getValue()));

		// The slider runs from 1 to 1024. Thumb 0 holds the block size and is drawn red, thumb 1
		// holds the warning size and is drawn orange.
		slider.setMin(1);
		slider.setMax(1024);
		MultiSlider.Thumb warningThumb = slider.getThumb(1);
		warningThumb.setValue(AppSettings.warningStorageSize.getValue());
		MultiSlider.Thumb blockThumb = slider.getThumb(0);
		blockThumb.setValue(AppSettings.blockCapturingStorageSize.getValue());
		slider.getThumb(0).setRange(new ColorDrawable(Color.RED));
		slider.getThumb(1).setRange(new ColorDrawable(0xFFFFA500));
		slider.setOnThumbValueChangeListener(new SliderLabelUpdater(holder, blockSizeView, warningSizeView));

		// Save hands the checkboxes and slider to StorageSettingsClickListener, which writes the
		// settings. Cancel discards the dialog and every change made in it.
		new AlertDialog.Builder(holder.activity).setTitle(R.string.low_storage_warning_settings)
				.setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.save, new StorageSettingsClickListener(blockStorageLowView, slider, warningStorageLowView))
				.show();
	}

	/* make shortcut */
	@Click({ R.id.create_shortcut })
	public void onClickCreateShortcut() {
		ChoiceItems.ChoiceItemsBuilder choiceItemsBuilder = new ChoiceItems.ChoiceItemsBuilder();
		// Each value is the label's own resource id, so the click handler can identify an option
		// by value whatever its position.
		choiceItemsBuilder.add(R.string.shortcut_start_service, R.string.shortcut_start_service);
		choiceItemsBuilder.add(R.string.shortcut_start_stop_service, R.string.shortcut_start_stop_service);
		choiceItemsBuilder.add(R.string.shortcut_stop_service, R.string.shortcut_stop_service);
		choiceItemsBuilder.add(R.string.shortcut_capture_screen, R.string.shortcut_capture_screen);
		choiceItemsBuilder.add(R.string.shortcut_start_stop_recording_screen, R.string.shortcut_start_stop_recording_screen);

		ChoiceItems items = choiceItemsBuilder.build();
		Dialogs.showItems(this, items.getItems(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int value = items.getValue(which);
				if (value == R.string.shortcut_start_service) {
					Intent intent = ShortcutReceiverActivity.ShortcutIntents.startServiceIntent(context);
					// The string ids passed to pinShortcut, such as startService, name each pinned
					// shortcut and are kept separate per action.
					AppUtils.pinShortcut(context, "startService", getString(R.string.start_service), intent, R.drawable.icon_start_service);

				} else if (value == R.string.shortcut_start_stop_service) {
					Intent intent = ShortcutReceiverActivity.ShortcutIntents.startStopServiceIntent(context);
					AppUtils.pinShortcut(context, "startStopService", getString(R.string.start_stop_service), intent, R.drawable.icon_start_service);

				} else if (value == R.string.shortcut_stop_service) {
					Intent intent = ShortcutReceiverActivity.ShortcutIntents.stopServiceIntent(context);
					AppUtils.pinShortcut(context, "stopService", getString(R.string.stop_service), intent, R.drawable.icon_stop_service);

				} else if (value == R.string.shortcut_capture_screen) {
					Intent intent = ShortcutReceiverActivity.ShortcutIntents.captureScreenIntent(context);
					AppUtils.pinShortcut(context, "captureScreen", getString(R.string.capture), intent, R.drawable.icon_capture_screen);

				} else if (value == R.string.shortcut_start_stop_recording_screen) {
					Intent intent = ShortcutReceiverActivity.createRecordingScreenIntent(context);
					AppUtils.pinShortcut(context, "recordingScreen", getString(R.string.recording), intent, R.drawable.icon_capture_screen);
				}
			}
		});

	}

	/* hardware shortcut */
	@Click({ R.id.show_confirm_when_hardware_shortcut })
	public void onClickShowConfirmWhenHardwareShortcutView() {
		boolean value = !showConfirmWhenHardwareShortcutView.isChecked();
		showConfirmWhenHardwareShortcutView.setChecked(value);
		AppSettings.showConfirmWhenHardwareShortcut.setValue(value);
	}

	@Click({ R.id.home_button_long_press_settings })
	public void onClickHomeButtonLongPressSettingsView() {
		try {
			// Long-press of the home button is configured through the system voice input settings;
			// devices without that screen get a toast.
			startActivity(new Intent(android.provider.Settings.ACTION_VOICE_INPUT_SETTINGS));
		} catch (ActivityNotFoundException e) {
			AppUtils.showToastResource(R.string.activity_not_found_message);
		}
	}

	@Click({ R.id.show_notification_screenshot })
	public void onClickShowNotificationScreenshot(View view) {
		boolean value = !showNotificationScreenshotView.isChecked();
		showNotificationScreenshotView.setChecked(value);
		AppSettings.showNotificationScreenshot.setValue(value);
	}

	@Click({ R.id.toast_duration })
	public void onClickToastDuration() {
		// ToastDurationClickListener translates the tapped position into a duration and hands it
		// to the listener, which saves it and updates the row.
		int currentValue = AppSettings.toastDurationMillis.getValue();
		ChoiceItems.ChoiceListener listener = new ChoiceItems.ChoiceListener() {
			@Override
			public void onChoiceSelected(int value) {
				AppSettings.toastDurationMillis.setValue(value);
				toastDurationView.setValueText(toastDurationOptions.getLabelForValue(value));
			}
		};
		Dialogs.showSingleChoice(context, context.getString(R.string.toast_preview_duration), toastDurationOptions.getItems(), toastDurationOptions.indexOfValue(currentValue), new ToastDurationClickListener(toastDurationOptions, listener));
	}

	@Click({ R.id.image_resize })
	public void onClickImageResize() {
		// The stored value serves directly as the checked position and the chosen position's value
		// is saved, which relies on resize values matching positions.
		Dialogs.showSingleChoice(this, getString(R.string.image_resize), resizeOptions.getItems(), AppSettings.imageResizeType.getValue(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppSettings.imageResizeType.setValue(resizeOptions.getValue(which));
				imageResizeView.setValueText(resizeOptions.getItems()[which]);
				dialog.dismiss();
			}
		});
	}

	@Click({ R.id.png_has_alpha })
	public void onClickPngHasAlphaView() {
		boolean newValue = !pngHasAlphaView.isChecked();
		pngHasAlphaView.setChecked(newValue);
		AppSettings.imagePngHasAlpha.setValue(newValue);
	}

	@Click({ R.id.show_photoviewer_icon_below_overlay })
	public void onClickShowPhotoviewerIconBelowOverlayView() {
		boolean newValue = !showPhotoviewerIconBelowOverlayView.isChecked();
		showPhotoviewerIconBelowOverlayView.setChecked(newValue);
		AppSettings.showPhotoviewerBelowOverlay.setValue(newValue);
	}

	@Click({ R.id.translate_app })
	public void onClickTranslateApp() {
		new AlertDialog.Builder(this).setMessage(getString(R.string.translate_app_msg))
				.setPositiveButton(R.string.close, null)
				.show();
	}

	@Click({ R.id.start_service_on_bootup })
	public void onClickActivateStartUp(View view) {
		boolean value = !startServiceOnBootupView.isChecked();
		startServiceOnBootupView.setChecked(value);
		AppSettings.activateStartUp.setValue(value);
	}

	@Click({ R.id.backup_restore_settings })
	public void onClickBackRestoreSettings() {
		// Option 0 resets settings for everyone; options 1 to 3 need the ad-removal purchase and
		// otherwise open the full purchase dialog.
		Dialogs.showItems(this, new String[] {
						getString(R.string.reset_all_settings_to_default),
						getString(R.string.backup_data_file),
						getString(R.string.restore_backup_file),
						getString(R.string.reset_google_drive_account_name),
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							confirmResetSettings(MainActivity.this);

						} else if (which == 1) {

							if (!isPurchased(MainActivity.this)) {
								showPurchaseDialog(false);
								return;
							}

							DriveBackupManager driverBackupHelper = getDriveBackupHelper(MainActivity.this);
							// The same helper does both directions, and backup chooses between
							// them: true uploads, false restores.
							driverBackupHelper.backup = true;
							driverBackupHelper.startSync();

						} else if (which == 2) {

							if (!isPurchased(MainActivity.this)) {
								showPurchaseDialog(false);
								return;
							}

							DriveBackupManager driverBackupHelper = getDriveBackupHelper(MainActivity.this);
							driverBackupHelper.backup = false;
							driverBackupHelper.startSync();

						} else if (which == 3) {

							if (!isPurchased(MainActivity.this)) {
								showPurchaseDialog(false);
								return;
							}

							DriveBackupManager driverBackupHelper = getDriveBackupHelper(MainActivity.this);
							// Clearing both the saved account name and the credential's selection
							// leaves the helper with no chosen account until one is picked again.
							SharedPreferences sharedPreferences = driverBackupHelper.activity.getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("accountName", null);
							editor.apply();
							driverBackupHelper.credential.setSelectedAccountName(null);
							AppUtils.showToastResource(R.string.done);
						}
					}
				});
	}


	/**
	 * The result depends only on the stored ad-removal flag, so removing ads also unlocks backup
	 * and restore.
	 */
	public static boolean isPurchased(MainActivity activity) {
		return RefundPolicy.hasRemovedAdsSetting.getValue();
	}

	/**
	 * Created on first use and kept on the activity; until then the Drive branches in
	 * handlePermissionRequest and onActivityResult are skipped.
	 */
	public static DriveBackupManager getDriveBackupHelper(MainActivity activity) {
		if (activity.driveBackupHelper == null) {
			activity.driveBackupHelper = new DriveBackupManager(activity);
		}
		return activity.driveBackupHelper;
	}

	/**
	 * Created on first use; onActivityResult and onDestroy check the field for null instead of
	 * calling this.
	 */
	public final BillingHelper getBillingHelper() {
		if (billingHelper == null) {
			billingHelper = new BillingHelper();
		}
		return billingHelper;
	}

	@Click({ R.id.set_ignore_battery_optimization })
	public void onClickIgnoreBatteryOptimization() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
			// If the app is already exempt, a done toast is shown; otherwise the system asks the
			// user to exempt this package.
			if (pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
				AppUtils.showToastResource(R.string.done);

			} else {
				try {
					Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + context.getPackageName()));
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					AppUtils.showToastResource(R.string.activity_not_found_message);
				}
			}
		}
	}

	public static void confirmResetSettings(MainActivity activity) {
		AlertDialog dialog = Dialogs.showConfirm(activity, R.string.reset_all_settings_to_default_alert, null, new ResetAllSettingsClickListener(activity));
		// The buttons exist only after the dialog is shown, which showConfirm does before
		// returning. The positive button is relabeled and colored red to mark the reset as
		// destructive.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.reset);
	}

	@Click({ R.id.control_notification_options })
	public void onClickManageNoti() {
		// Every toggle in this dialog saves at once and asks the controller to refresh the
		// notification; closing the dialog saves nothing more.
		StatusIconController controller = new StatusIconController(this);
		View view = LayoutInflater.from(controller.activity).inflate(R.layout.manage_noti, null);

		CommonSettingsView showGalleryButtonView = (CommonSettingsView) view.findViewById(R.id.show_gallery_button);
		CommonSettingsView showRecordingButtonView = (CommonSettingsView) view.findViewById(R.id.show_recording_button);
		CommonSettingsView showButtonTextView = (CommonSettingsView) view.findViewById(R.id.show_button_text);
		CommonSettingsView showFolderButtonView = (CommonSettingsView) view.findViewById(R.id.show_folder_button);
		showGalleryButtonView.setChecked(AppSettings.showGalleryButton.getValue());
		showRecordingButtonView.setChecked(AppSettings.enableRecordingScreen.getValue());
		showButtonTextView.setChecked(AppSettings.showButtonText.getValue());
		showFolderButtonView.setChecked(AppSettings.showFolderButton.getValue());
		showGalleryButtonView.setOnClickListener(v -> {
			boolean checked = !showGalleryButtonView.isChecked();
			showGalleryButtonView.setChecked(checked);
			AppSettings.showGalleryButton.setValue(checked);
			controller.sendNotificationUpdate();
		});
		showRecordingButtonView.setOnClickListener(v -> {
			boolean checked = !showRecordingButtonView.isChecked();
			showRecordingButtonView.setChecked(checked);
			AppSettings.enableRecordingScreen.setValue(checked);
			controller.sendNotificationUpdate();
		});
		showButtonTextView.setOnClickListener(v -> {
			boolean checked = !showButtonTextView.isChecked();
			showButtonTextView.setChecked(checked);
			AppSettings.showButtonText.setValue(checked);
			controller.sendNotificationUpdate();
		});
		showFolderButtonView.setOnClickListener(v -> {
			boolean checked = !showFolderButtonView.isChecked();
			showFolderButtonView.setChecked(checked);
			AppSettings.showFolderButton.setValue(checked);
			controller.sendNotificationUpdate();
		});

		CommonSettingsView hideStatusIconView = (CommonSettingsView) view.findViewById(R.id.hide_status_bar_icon);
		controller.hideStatusIconView = hideStatusIconView;
		// The hide-status-icon option exists only in the controller's legacy notification mode and
		// is removed otherwise. On O exactly, a warning text is added below it.
		if (controller.legacyNotifications) {
			HideStatusBarIconAction hideAction = new HideStatusBarIconAction(controller);
			hideStatusIconView.setOnClickListener(new ViewClickListener(hideAction));
			controller.hideStatusIconView.setChecked(AppSettings.hideStatusBarIcon.getValue());
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
				TextView descriptionView = controller.hideStatusIconView.getDescriptionView();
				descriptionView.setVisibility(View.VISIBLE);
				controller.hideStatusIconView.getDescriptionView().setText(controller.activity.getString(R.string.hide_status_bar_icon_alert));
			}
		} else {
			hideStatusIconView.setVisibility(View.GONE);
		}

		RadioButton controlAlwaysView = (RadioButton) view.findViewById(R.id.show_control_always);
		RadioButton controlOnlyServiceView = (RadioButton) view.findViewById(R.id.show_control_only_service);
		RadioButton controlNoneView = (RadioButton) view.findViewById(R.id.show_control_none);
		controlAlwaysView.setOnClickListener(v -> {
			// Stored types: 1 means always shown, 0 only while the service runs, 2 never. From O
			// on the never option is hidden.
			AppSettings.controlNotificationType.setValue(1);
			controller.sendNotificationUpdate();
		});
		controlOnlyServiceView.setOnClickListener(v -> {
			AppSettings.controlNotificationType.setValue(0);
			controller.sendNotificationUpdate();
		});
		controlNoneView.setOnClickListener(v -> {
			AppSettings.controlNotificationType.setValue(2);
			controller.sendNotificationUpdate();
		});
		if (AppSettings.getControlNotificationType() == 1) {
			controlAlwaysView.setChecked(true);
		} else if (AppSettings.getControlNotificationType() == 0) {
			controlOnlyServiceView.setChecked(true);
		} else if (AppSettings.getControlNotificationType() == 2) {
			controlNoneView.setChecked(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			controlNoneView.setVisibility(View.GONE);
		}

		new AlertDialog.Builder(controller.activity).setTitle(R.string.control_notification_options)
				.setView(view)
				.setPositiveButton(R.string.close, null)
				.show();
	}

	@Click({ R.id.update_notice })
	public void onClickUpdateNotice(View view) {
		BufferedReader reader = null;
		String msg = null;
		try {
			// The notice text is read as UTF-8 from the asset file, one line at a time, with a
			// newline after each line.
			reader = new BufferedReader(new InputStreamReader(AppUtils.getApplication().getAssets().open("update_notice.txt"), "UTF-8"));
			String line = reader.readLine();
			StringBuilder builder = StringBuilderPool.obtain();
			while (line != null) {
				builder.append(line).append("\n");
				line = reader.readLine();
			}
			// The builder goes back to the pool and its text is returned. On any read error msg
			// stays null and the dialog shows no body.
			msg = StringBuilderPool.recycle(builder);

		} catch (Exception e) {
			LegacyLogger.logException(e);

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}

		// A row tap passes a view and only shows the notice. The menu path passes null and offers
		// a confirm button that stores 180 and hides the menu item, so onCreateOptionsMenu stops
		// offering it.
		if (view != null) {
			Dialogs.showMessageWithTitle(context, getString(R.string.update_info), msg, null);
		} else {
			AlertDialog dialog = Dialogs.showConfirm(context, getString(R.string.update_info), msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppSettings.updateNoticeVersion.setValue(180);
					if (updateInfoItem != null) {
						updateInfoItem.setVisible(false);
					}
				}
			}, null);

			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.hide_new);
		}
	}

	@Click({ R.id.water_mark_settings })
	public void onClickWaterMarkSettings() {
		Intent intent = new Intent(this, WaterMarkSettingsActivity.class);
		startActivity(intent);
	}

	public final void requestMediaProjection() {
		// A cached projection intent skips the consent screen and starts the service directly; a
		// denial in onActivityResult clears it, so the next start asks again.
		if (CaptureManager.getInstance(context).projectionIntent != null) {
			startCaptureService();
		} else {
			MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			try {
				startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), PERMISSION_REQUEST_CODE_START_CAPTURE);
			} catch (ActivityNotFoundException e) {
				Dialogs.showMessage(context, R.string.err_media_projection_unsupported_operation);
			}
		}
	}

	public final boolean checkOverlayPermission(boolean topRequest) {
		// From M on, returns whether overlays are allowed. With topRequest true and permission
		// missing it also opens the permission screen, whose result reaches onActivityResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean canDrawOverlays = android.provider.Settings.canDrawOverlays(this);
			if (!canDrawOverlays && topRequest) {
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				try {
					startActivityForResult(intent, PERMISSION_REQUEST_CODE_OVERLAY_DRAW);
				} catch (Exception e) {
					AppUtils.showToastResource(R.string.error_unknown);
				}
			}
			return canDrawOverlays;
		}

		// Before M, drawing overlays is granted at install time, so the check always passes.
		return true;
	}

	public final void startCapture() {
		// If the overlay permission is missing, the chain pauses here and resumes in
		// onActivityResult through requestOverlayThenCapture.
		if (checkOverlayPermission(true)) {
			requestMediaProjection();
		}
	}

	public final void startCaptureService() {
		// The overlay is unpaused before the service starts, so it shows right away.
		AppSettings.overlayPaused.setValue(false);

		Intent serviceIntent = new Intent(serviceConnection.context, CaptureService.class);
		serviceConnection.context.startService(serviceIntent);
		serviceConnection.bind(null);
		// The button is set at once instead of waiting for the service's create broadcast.
		updateServiceButton(true);

		AppSettings.userStartedService.setValue(true);
		// An automatic launch has done its job once the service runs, so the activity closes
		// unless keepOpen was set.
		if (autoActivated && !keepOpen) {
			finish();
		}

		// Starting the service moves the guide flag from 1 to 2, which hides the guide menu item;
		// a flag of 0 stays unchanged.
		if (AppSettings.guideForBeginnerFlag.getValue() == 1) {
			AppSettings.guideForBeginnerFlag.setValue(2);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches are tried in a fixed order: capture consent, overlay settings, permission
		// settings, billing, camera, Drive codes, and finally a picked image.
		if (requestCode == PERMISSION_REQUEST_CODE_START_CAPTURE) {
			if (resultCode == RESULT_OK) {
				// The result intent is copied and cached so later starts can reuse it through
				// requestMediaProjection.
				CaptureManager.getInstance(context).projectionIntent = (Intent) data.clone();
				startCaptureService();
			} else {
				CaptureManager.getInstance(context).projectionIntent = null;
				Dialogs.showMessage(context, R.string.permission_need_media_projection).setCancelable(false);
			}
			return;

		} else if (requestCode == PERMISSION_REQUEST_CODE_OVERLAY_DRAW) {
			// From O on the overlay permission is checked again after one second instead of at
			// once. Either way it is checked with topRequest false, so a refusal shows a message
			// instead of reopening settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AppHandlers.mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isFinishingOrDestroyed()) {
							return;
						}

						requestOverlayThenCapture();
					}
				}, 1000);
			} else {
				requestOverlayThenCapture();
			}

			return;

		} else if (requestCode == REQUEST_PERMISSION_SETTING) {
			// Back from the app settings screen, capture restarts only if storage permission is
			// now held.
			if (PermissionUtils.hasPermissions(PermissionUtils.storagePermissions)) {
				startCapture();
			} else {
				Dialogs.showMessage(context, R.string.permission_need_external_storage).setCancelable(false);
			}
			return;
		}

		if (billingHelper != null && requestCode == BillingHelper.REQUEST_CODE) {
			billingHelper.handleActivityResult(requestCode, resultCode, data);
			return;
		}

		// Camera results count only while photoCapture exists, and a viewer opens only for
		// RESULT_OK with a known photo path.
		if (photoCapture != null && requestCode == REQUEST_IMAGE_CAPTURE) {
			String photoPath = null;
			if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && !TextUtils.isEmpty(photoCapture.currentPhotoPath)) {
				photoPath = photoCapture.currentPhotoPath;
			}
			if (!TextUtils.isEmpty(photoPath)) {
				startActivity(PhotoViewerActivity.startViewer(this, photoPath, false, true));
			}
			return;
		}

		// Drive codes are handled only while the helper exists. A picked account is saved to the
		// activity's preferences and set on the credential before the sync resumes.
		if (driveBackupHelper != null) {
			boolean handled;
			switch (requestCode) {
				case REQUEST_CODE_GOOGLE_SIGN_IN:
					if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
						String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
						if (accountName != null) {
							SharedPreferences.Editor editor = driveBackupHelper.activity.getPreferences(Context.MODE_PRIVATE).edit();
							editor.putString("accountName", accountName);
							editor.apply();
							driveBackupHelper.credential.setSelectedAccountName(accountName);
							driveBackupHelper.startSync();
						}
					}
					handled = true;
					break;
				case 1001:
					if (resultCode == RESULT_OK) {
						driveBackupHelper.startSync();
					}
					handled = true;
					break;
				case 1002:
					if (resultCode != RESULT_OK) {
						Dialogs.showMessage(driveBackupHelper.activity,
								"This app requires Google Play Services. Please install Google Play Services on your device and relaunch this app.");
					} else {
						driveBackupHelper.startSync();
					}
					handled = true;
					break;
				default:
					handled = false;
					break;
			}
			if (handled) {
				return;
			}
		}

		// Results no branch claimed are checked for a picked image; a URI that resolves to a file
		// path opens in the viewer, otherwise nothing happens.
		Uri imageUri = ImageUtils.getPickedUri(requestCode, resultCode, data);
		if (imageUri != null) {
			String pathFromUri = ImageUtils.getFilePathFromUri(this, imageUri);
			if (pathFromUri != null) {
				Intent intent = PhotoViewerActivity.startViewer(this, pathFromUri, false, true);
				startActivity(intent);
			}
		}
	}

	public final void requestOverlayThenCapture() {
		// With topRequest false the settings screen is not reopened, so a refused overlay
		// permission ends the chain with a message. Failures while showing that message are
		// ignored.
		if (checkOverlayPermission(false)) {
			requestMediaProjection();

		} else {
			try {
				Dialogs.showMessage(context, R.string.permission_need_overlay_draw).setCancelable(false);
			} catch (Exception e) {
			}
		}
	}

	public final void launchCameraCapture() {
		// This storage request uses PERMISSION_REQUEST_CODE_CAMERA_CAPTURE. On a grant,
		// handlePermissionRequest calls launchCameraCapture again, so the code must not be changed
		// on one side only.
		if (PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, PERMISSION_REQUEST_CODE_CAMERA_CAPTURE)) {
			// A new creator is made on every launch, replacing the path from any earlier attempt.
			photoCapture = new ScreenshotFileCreator(this);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ComponentName cameraActivity = intent.resolveActivity(photoCapture.activity.getPackageManager());
			boolean started = false;
			if (cameraActivity != null) {
				File photoFile = null;
				try {
					photoFile = photoCapture.createImageFile();
				} catch (IOException e) {
				}
				if (photoFile != null) {
					// The camera app writes to a FileProvider URI for the new file, and its
					// authority must match the provider the app declares.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(photoCapture.activity, "com.draroza.screenshot.fileprovider", photoFile));
					started = true;
					photoCapture.activity.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
				}
			}
			// The toast covers both a missing camera app and a file that could not be created.
			if (!started) {
				AppUtils.showToastResource(R.string.error_unknown);
			}
		}
	}

	public final void openGallery() {
		// On a grant, handlePermissionRequest calls openGallery again through
		// PERMISSION_REQUEST_CODE_PICK_IMAGE.
		if (PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, PERMISSION_REQUEST_CODE_PICK_IMAGE)) {
			// pickImage returning false means no picker could start; the chosen image comes back
			// through the last step of onActivityResult.
			if (!ImageUtils.pickImage(this)) {
				AppUtils.showToastResource(R.string.error_unknown);
			}
		}
	}
}
