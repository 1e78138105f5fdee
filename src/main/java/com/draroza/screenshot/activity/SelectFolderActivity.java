/*
 * Shows a folder chooser as a dialog over an otherwise empty activity, and ends that activity once
 * the user picks, manages or dismisses. The activity only creates and shows SelectFolderDialog.
 * The dialog wraps its inflated layout in a FolderPicker and gives it four listeners: tap, long
 * tap, capture tap and capture long tap. Each listener stores the chosen folder through
 * AppSettings and then finishes the activity; the two capture listeners then start a capture
 * request with the notification trigger.
 */
package com.draroza.screenshot.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import app.util2.AppUtils;

import com.draroza.base.view.CommonSettingsView;
import com.draroza.screenshot.service.NotificationEventReceiver;
import com.draroza.screenshottouch.R;

import app.base.BaseActivity;
import app.ui.dialog.Dialogs;
import app.task.AppHandlers;
import app.ui.ViewHider;
import app.screenshot.AppSettings;
import app.capture.CaptureConfig;
import app.capture.CaptureManager;
import app.capture.CaptureTrigger;
import d.a.b.i.folders.FolderPicker;

public class SelectFolderActivity extends BaseActivity {

    public static class SelectFolderDialog extends DialogFragment {

        /**
         * Replaced with a new picker each time onCreateView runs; the child views below are looked
         * up through it.
         */
        public FolderPicker folderList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Theme 0 keeps the default dialog theme for this no-title style.
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View contentView = inflater.inflate(R.layout.select_folder, container, false);

            folderList = new FolderPicker(false, contentView);
            // Plain tap makes the tapped folder current and closes, without starting a capture.
            folderList.itemClickListener = new FolderPicker.FolderActionListener() {
                @Override
                public void onFolderAction(int action, String folderPickerTag) {
                    AppSettings.setDirectoryNameAndNotify(folderPickerTag);
                    SelectFolderDialog.this.getActivity().finish();
                }
            };

            // Capture tap switches the folder, then requests a capture. finish() only schedules
            // teardown, so getActivity() on the following line still returns the activity.
            folderList.captureClickListener = new FolderPicker.FolderActionListener() {
                @Override
                public void onFolderAction(int action, String folderPickerTag) {
                    AppSettings.setDirectoryNameAndNotify(folderPickerTag);
                    SelectFolderDialog.this.getActivity().finish();
                    CaptureManager.getInstance(SelectFolderDialog.this.getActivity()).beginRequest(new CaptureConfig(CaptureTrigger.NOTIFICATION));
                }
            };

            // Long tap also refreshes the notification and toasts the folder name. The message is
            // resolved into a local before finish(), and the toast is posted 1000 ms later on the
            // shared handler, so it appears after the activity has closed without needing it.
            folderList.itemLongClickListener = new FolderPicker.FolderActionListener() {
                @Override
                public void onFolderAction(int action, final String folderPickerTag) {
                    AppSettings.setDirectoryNameAndNotify(folderPickerTag);

                    NotificationEventReceiver.updateNotification(SelectFolderDialog.this.getActivity());

                    final String toast = getActivity().getString(R.string.select_folder_long_tap_toast, folderPickerTag);
                    AppHandlers.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(toast, false, Gravity.NO_GRAVITY);
                        }
                    }, 1000);

                    SelectFolderDialog.this.getActivity().finish();
                }
            };

            // The current folder is saved to directoryNameForRestore only when the tapped folder
            // differs. Example: if A is current, tapping B saves A and selects B; tapping A saves
            // nothing and changes nothing.
            folderList.captureLongClickListener = (action, folderPickerTag) -> {
                if (!TextUtils.equals(folderPickerTag, AppSettings.getDirectoryName())) {
                    AppSettings.directoryNameForRestore.setValue(AppSettings.getDirectoryName());
                    AppSettings.setDirectoryNameAndNotify(folderPickerTag);
                }
                SelectFolderDialog.this.getActivity().finish();
                CaptureManager.getInstance(SelectFolderDialog.this.getActivity()).beginRequest(new CaptureConfig(CaptureTrigger.NOTIFICATION));
            };

            // - 폴더 관리 버튼 추가
            View manageFolder = folderList.findViewById(R.id.manage_folder);
            // The button is shown and wired only when the picker's layout provides it.
            if (manageFolder != null) {
                manageFolder.setVisibility(View.VISIBLE);
                manageFolder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The manage screen is started from the activity after finish(), which
                        // still works because the activity is not detached at once.
                        SelectFolderDialog.this.getActivity().finish();
                        SelectFolderDialog.this.getActivity().startActivity(new Intent(SelectFolderDialog.this.getActivity(), ManageFolderActivity.class));
                    }
                });
            }

            ViewHider.show(folderList.findViewById(R.id.app_name));

            // help 버튼 추가
            View help = folderList.findViewById(R.id.help);
            if (help != null) {
                help.setVisibility(View.VISIBLE);
                help.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Dialogs.showMessage(getActivity(), R.string.select_folder_long_tap_alert, null);
                    }
                });
            }

            // The subject text loses its left margin, and the root gets 5 dp of left padding while
            // keeping its other paddings.
            CommonSettingsView hideImageAndroidGalleryToggle = (CommonSettingsView) folderList.findViewById(R.id.hide_image_android_gallery);
            ViewHider.show(hideImageAndroidGalleryToggle);
            ((LinearLayout.LayoutParams) hideImageAndroidGalleryToggle.getSubjectTextView().getLayoutParams()).leftMargin = 0;
            View toggleRoot = hideImageAndroidGalleryToggle.findViewById(R.id.root_view);
            toggleRoot.setPadding(AppUtils.dpToPx(getContext(), 5), toggleRoot.getPaddingTop(), toggleRoot.getPaddingRight(), toggleRoot.getPaddingBottom());
            hideImageAndroidGalleryToggle.setChecked(AppSettings.hideImageAndroidGallery.getValue());
            hideImageAndroidGalleryToggle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Flips the shown state and saves the new value at once, so the view and the
                    // setting stay equal.
                    boolean isChecked = !hideImageAndroidGalleryToggle.isChecked();
                    hideImageAndroidGalleryToggle.setChecked(isChecked);
                    AppSettings.hideImageAndroidGallery.setValue(isChecked);
                }
            });

            return contentView;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // getActivity() is null if the dismissal arrives after the fragment has been detached.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar transparent for this dialog-only screen.
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // A recreated screen gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            SelectFolderDialog dialog = new SelectFolderDialog();
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }
}
