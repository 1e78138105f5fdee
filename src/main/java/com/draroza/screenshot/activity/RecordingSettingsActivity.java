/*
 * Shows and edits the screen recording settings kept in AppSettings. After the layout is set,
 * ViewInjector fills the @ViewById fields, and methods tagged @Click handle taps on the row with
 * the matching id. onResume copies every stored value into the rows. Each click handler either
 * flips a checkbox and writes the new value, or opens a single-choice dialog whose callback stores
 * the picked value and updates the row text. Audio recording also depends on the RECORD_AUDIO
 * permission, whose grant arrives through handlePermissionRequest. Some toggles broadcast
 * ACTION_NOTIFICATION_UPDATE so that other parts of the app can refresh.
 */
package com.draroza.screenshot.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.ViewById;
import com.draroza.base.view.CommonSettingsView;
import com.draroza.screenshottouch.R;

import app.base.BaseActivity;
import app.ui.dialog.ChoiceItems;
import app.ui.dialog.Dialogs;
import app.permission.PermissionResult;
import app.permission.PermissionUtils;
import app.ui.ActionLabelFormatter;
import app.ui.ViewHider;
import app.ui.ViewInjector;
import app.screenshot.AppSettings;
import app.capture.ResolutionHelper;
import app.capture.VideoBitrate;
import app.util.TextUtil;

import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen recording settings.
 */
public class RecordingSettingsActivity extends BaseActivity {

    @ViewById(R.id.enable_recording)
    public CommonSettingsView enableRecordingView;

    @ViewById(R.id.recording_by_long_click)
    public CommonSettingsView recordingByLongClickView;

    @ViewById(R.id.recording_by_os_default_recorder)
    public CommonSettingsView recordingByOsDefaultRecorderView;

    @ViewById(R.id.recording_resolution)
    public CommonSettingsView resolutionView;

    @ViewById(R.id.recording_frame_rate)
    public CommonSettingsView frameRateView;

    @ViewById(R.id.recording_bit_rate)
    public CommonSettingsView bitRateView;

    @ViewById(R.id.recording_audio)
    public CommonSettingsView recordingAudioView;

    @ViewById(R.id.stop_recording_by_shaking)
    public CommonSettingsView stopRecordingByShakingView;

    @ViewById(R.id.stop_recording_by_hidden_overlay)
    public CommonSettingsView stopRecordingByHiddenOverlayView;

    /**
     * Guide image and text are visible only while stopping by hidden overlay is enabled.
     */
    @ViewById(R.id.stop_recording_guide)
    public ImageView guideImageView;

    @ViewById(R.id.stop_recording_desc)
    public TextView guideTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recording_settings);

        // Must follow setContentView, because the injected views are taken from that layout.
        ViewInjector.inject(this);

        // From Android O (API 26) onward, a different guide image and description replace the
        // layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            guideImageView.setImageResource(R.drawable.stop_recoding_guide2);
            guideTextView.setText(R.string.click_to_stop_recording_desc2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        enableRecordingView.setChecked(AppSettings.enableRecordingScreen.getValue());
        recordingByLongClickView.setChecked(AppSettings.recordingByLongClick.getValue());
        recordingByOsDefaultRecorderView.setChecked(AppSettings.recordingByOsDefaultRecorder.getValue());
        // Passing 0 as the height makes formatResolution derive it from the real screen size.
        resolutionView.setValueText(formatResolution(AppSettings.recordingResolutionWidth.getValue(), 0));
        frameRateView.setValueText(String.valueOf(AppSettings.recordingFrameRate.getValue()));
        int savedBitRate = AppSettings.recordingBitRate.getValue();
        // Falls back to the 2.0 MB entry when the stored value matches no VideoBitrate's bytes, so
        // the row always shows a label.
        VideoBitrate bitrate = VideoBitrate.BITRATE_2_0MB;
        for (VideoBitrate each : VideoBitrate.values()) {
            if (each.bytes == savedBitRate) {
                bitrate = each;
                break;
            }
        }
        bitRateView.setValueText(bitrate.label);
        // Shown checked only when the setting is on and the permission is still held, so a
        // permission revoked later reads as off.
        recordingAudioView.setChecked(AppSettings.recordingAudio.getValue() && PermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO));
        stopRecordingByShakingView.setChecked(AppSettings.stopVideoRecordingByShaking.getValue());
        stopRecordingByHiddenOverlayView.setChecked(AppSettings.stopVideoRecordingByHiddenOverlay.getValue());

        boolean stopRecordingByHiddenOverlay = AppSettings.stopVideoRecordingByHiddenOverlay.getValue();
        ViewHider.setVisible(guideImageView, stopRecordingByHiddenOverlay);
        ViewHider.setVisible(guideTextView, stopRecordingByHiddenOverlay);
    }

    @Override
    public boolean handlePermissionRequest(PermissionResult result) {
        // Handles only a grant for this activity; a refusal, or a result for another activity,
        // returns false and leaves the audio setting unchanged.
        if (result.activity == this && result.granted) {
            recordingAudioView.setChecked(true);
            AppSettings.recordingAudio.setValue(true);
            return true;
        }
        return false;
    }

    @Click(R.id.recording_bit_rate)
    public void onClickRecordingBitRate() {
        final ArrayList<ActionLabelFormatter> bitRates = new ArrayList<>();
        for (VideoBitrate videoBitrate : VideoBitrate.values()) {
            // Each dialog item carries the VideoBitrate's bytes as its value, which is what gets
            // stored and matched against the saved setting.
            bitRates.add(new ActionLabelFormatter(videoBitrate.label, 0, videoBitrate.bytes));
        }
        final ChoiceItems bitrateChoiceItems = new ChoiceItems(bitRates);
        int savedBitRate = AppSettings.recordingBitRate.getValue();
        int bitrateIndex = bitrateChoiceItems.indexOfValue(savedBitRate);
        String title = getString(R.string.recording_bit_rate);
        Dialogs.showSingleChoice(this, title, bitrateChoiceItems.getItems(), bitrateIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int bitRate = bitrateChoiceItems.getValue(which);
                AppSettings.recordingBitRate.setValue(bitRate);
                bitRateView.setValueText(bitrateChoiceItems.getItems()[which]);
                dialog.dismiss();
            }
        });
    }

    @Click(R.id.enable_recording)
    public void onClickEnableRecording() {
        boolean enableRecordingScreen = !enableRecordingView.isChecked();
        enableRecordingView.setChecked(enableRecordingScreen);
        AppSettings.enableRecordingScreen.setValue(enableRecordingScreen);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
    }

    @Click(R.id.open_developer_settings)
    public void onClickOpenDeveloperSettings() {
        try {
            // Some devices have no screen for this intent, which raises ActivityNotFoundException.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException) {
                // no developer settings screen: offer a web search instead
                Dialogs.showAlert(this, R.string.how_to_enable_dev_options, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.google.com/search?q=How+to+enable+Developer+Options+on+your+Android")));
                        } catch (Exception ex) {
                            AppUtils.showToastResource(R.string.error_unknown);
                        }
                    }
                });
            } else {
                AppUtils.showToastResource(R.string.error_unknown);
            }
        }
    }

    @Click(R.id.recording_audio)
    public void onClickRecordingAudio() {
        boolean recordingAudio = !recordingAudioView.isChecked();
        if (recordingAudio) {
            // enable
            boolean granted = PermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO);
            // Without the permission, only the request is made and the row stays unchecked; it is
            // turned on later by handlePermissionRequest if the user grants access.
            if (!granted) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            }
            if (granted) {
                recordingAudioView.setChecked(true);
                AppSettings.recordingAudio.setValue(true);
            }
        } else {
            // Turning audio off needs no permission check.
            recordingAudioView.setChecked(false);
            AppSettings.recordingAudio.setValue(false);
        }
    }

    @Click(R.id.recording_by_long_click)
    public void onClickRecordingByLongClickView() {
        boolean recordingByLongClick = !recordingByLongClickView.isChecked();
        recordingByLongClickView.setChecked(recordingByLongClick);
        AppSettings.recordingByLongClick.setValue(recordingByLongClick);
        // Unlike the OS-recorder and shaking toggles, this one notifies listeners of the change.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
    }

    @Click(R.id.recording_by_os_default_recorder)
    public void onClickRecordingByOsDefaultRecorderView() {
        boolean recordingByOsDefaultRecorder = !recordingByOsDefaultRecorderView.isChecked();
        recordingByOsDefaultRecorderView.setChecked(recordingByOsDefaultRecorder);
        AppSettings.recordingByOsDefaultRecorder.setValue(recordingByOsDefaultRecorder);
    }

    @Click(R.id.recording_frame_rate)
    public void onClickRecordingFrameRate() {
        final ChoiceItems.ChoiceItemsBuilder builder = new ChoiceItems.ChoiceItemsBuilder();
        // Choices run from 60 down to 15 fps; the label and the stored value are always the same
        // number.
        builder.add("60", 60);
        builder.add("50", 50);
        builder.add("40", 40);
        builder.add("35", 35);
        builder.add("30", 30);
        builder.add("25", 25);
        builder.add("20", 20);
        builder.add("15", 15);
        final ChoiceItems frameRateChoiceItems = builder.build();
        int currentValue = AppSettings.recordingFrameRate.getValue();
        int index = frameRateChoiceItems.indexOfValue(currentValue);

        Dialogs.showSingleChoice(this, getString(R.string.recording_frame_rate), frameRateChoiceItems.getItems(), index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int frameRate = frameRateChoiceItems.getValue(which);
                AppSettings.recordingFrameRate.setValue(frameRate);
                frameRateView.setValueText(String.valueOf(frameRate));
                dialog.dismiss();
            }
        });
    }

    @Click(R.id.recording_resolution)
    public void onClickRecordingResolution() {
        final Point size = new Point();
        // The real screen size, not the window size, bounds the widths offered.
        AppUtils.getRealScreenSize(this, size);
        final ArrayList<ActionLabelFormatter> resolutions = new ArrayList<>();
        final int[] resolutionWidths = ResolutionHelper.RESOLUTIONS;
        for (int i = 0; i < resolutionWidths.length; i++) {
            int width = resolutionWidths[i];
            // Only widths no larger than the screen width are listed; on a screen 1080 pixels
            // wide, a listed width of 1440 would be left out.
            if (width <= size.x) {
                // Heights are derived from the screen's proportions for each width.
                int height = ResolutionHelper.computeScaledHeight(size, width);
                String item = formatResolution(width, height);
                resolutions.add(new ActionLabelFormatter(item, 0, width));
            }
        }
        final ChoiceItems choiceItems = new ChoiceItems(resolutions);
        int selectedWidth = AppSettings.recordingResolutionWidth.getValue();
        int selectedIndex = choiceItems.indexOfValue(selectedWidth);

        String title = getString(R.string.recording_resolution);
        Dialogs.showSingleChoice(context, title, choiceItems.getItems(), selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int pickedWidth = choiceItems.getValue(which);
                AppSettings.recordingResolutionWidth.setValue(pickedWidth);
                // The height is recomputed from the size captured when the dialog was built,
                // matching the label the user picked.
                resolutionView.setValueText(formatResolution(pickedWidth, ResolutionHelper.computeScaledHeight(size, pickedWidth)));
                dialog.dismiss();
            }
        });
    }

    @Click(R.id.stop_recording_by_hidden_overlay)
    public void onClickStopRecordingByHiddenOverlay() {
        boolean stopRecordingByHiddenOverlay = !stopRecordingByHiddenOverlayView.isChecked();
        stopRecordingByHiddenOverlayView.setChecked(stopRecordingByHiddenOverlay);
        AppSettings.stopVideoRecordingByHiddenOverlay.setValue(stopRecordingByHiddenOverlay);

        // Reads the setting back after writing it, and uses that value to show or hide the guide.
        stopRecordingByHiddenOverlay = AppSettings.stopVideoRecordingByHiddenOverlay.getValue();
        ViewHider.setVisible(guideImageView, stopRecordingByHiddenOverlay);
        ViewHider.setVisible(guideTextView, stopRecordingByHiddenOverlay);
    }

    @Click(R.id.stop_recording_by_shaking)
    public void onClickStopRecordingByShakingView() {
        boolean stopRecordingByShaking = !stopRecordingByShakingView.isChecked();
        stopRecordingByShakingView.setChecked(stopRecordingByShaking);
        AppSettings.stopVideoRecordingByShaking.setValue(stopRecordingByShaking);
    }

    /**
     * Builds the label shown for a resolution; a height of zero or less is replaced by one scaled
     * from the real screen size.
     */
    public final String formatResolution(int width, int height) {
        if (height <= 0) {
            Point size = new Point();
            AppUtils.getRealScreenSize(this, size);
            height = ResolutionHelper.computeScaledHeight(size, width);
        }
        // Locale.ROOT keeps the digits in the same form whatever the device language.
        final String resolutionString = String.format(Locale.ROOT, "%d x %d", width, height);
        final String title;
        // Only widths of exactly 720, 1080 and 1440 get a suffix, e.g. (1080, 2340) gives "1080 x
        // 2340 (FHD)", while 900 keeps just the bare size.
        switch (width) {
            case 720:
                title = TextUtil.concat(resolutionString, " (HD)");
                break;
            case 1080:
                title = TextUtil.concat(resolutionString, " (FHD)");
                break;
            case 1440:
                title = TextUtil.concat(resolutionString, " (QHD)");
                break;
            default:
                title = resolutionString;
                break;
        }
        return title;
    }


}
