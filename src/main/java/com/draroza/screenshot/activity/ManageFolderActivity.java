/*
 * Lets the user manage the folder names screenshots are saved under, plus a few related save
 * options. A FolderPicker built over the window's decor view shows the folder list. Three listener
 * fields handle its tap, long-press and delete actions, and rename and delete change the adapter's
 * items and then call saveFolders. Settings rows toggle the overlay folder and gallery hiding. The
 * custom save path row starts a directory picker whose result returns through onActivityResult
 * with request code 107. AppSettings is the shared store: handlers write to it, and updateViews
 * and onResume read it back into the rows.
 */
package com.draroza.screenshot.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.base.activity.SelectDirectoryActivity;
import com.draroza.base.view.CommonSettingsView;
import com.draroza.screenshottouch.R;

import app.base.BaseActivity;
import app.adapter.ItemAdapter;
import app.ui.dialog.Dialogs;
import app.ui.dialog.InputDialog;
import app.ui.FileUtils;
import app.screenshot.AppSettings;
import app.screenshot.ui.DirectoryNameListener;
import app.screenshot.ui.ManageFolderDialogListener;
import d.a.b.i.folders.FolderPicker;
import app.billing.BillingHelper;
import app.billing.RefundPolicy;

import app.util2.AppUtils;

import java.io.File;

/**
 * Manage screenshot directories.
 */
public class ManageFolderActivity extends BaseActivity {

    public CommonSettingsView showOverlayFolderView;
    public CommonSettingsView hideImageGalleryView;
    public CommonSettingsView customSavePathView;

    /**
     * Owns the folder list adapter, whose items are FolderItem entries compared by path; it is
     * created in onCreate and read by all three folder listeners.
     */
    public FolderPicker directoryListHelper;

    /**
     * When non-null, it receives results for BillingHelper.REQUEST_CODE, and its billing
     * connection is ended in onDestroy.
     */
    public BillingHelper activityResultHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_folder_cord);

        // The picker must exist before the rows are looked up, because the views below are found
        // through it rather than through the activity.
        directoryListHelper = new FolderPicker(true, getWindow().getDecorView());

        // The listeners are assigned here from field initializers, which have already run by the
        // time onCreate is called.
        directoryListHelper.itemClickListener = itemSaveListener;
        directoryListHelper.itemLongClickListener = renameItemListener;
        directoryListHelper.deleteClickListener = deleteItemListener;

        customSavePathView = (CommonSettingsView) directoryListHelper.findViewById(R.id.custom_save_path);

        showOverlayFolderView = (CommonSettingsView) directoryListHelper.findViewById(R.id.show_overlay_folder);

        hideImageGalleryView = (CommonSettingsView) directoryListHelper.findViewById(R.id.hide_image_android_gallery);
        hideImageGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of what is shown, so the row and the stored setting
                // flip together on each tap.
                boolean isChecked = !hideImageGalleryView.isChecked();
                hideImageGalleryView.setChecked(isChecked);
                AppSettings.hideImageAndroidGallery.setValue(isChecked);
            }
        });

        TextView textView = customSavePathView.getSubjectTextView();
        textView.setTextColor(getResources().getColor(R.color.primary_text));
        textView.setTextSize(16f);
        // The cast fails if the subject view's parent does not use margin layout params; the
        // exception is swallowed so only the margin reset is skipped.
        try {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            lp.leftMargin = 0;
            textView.setLayoutParams(lp);
        } catch (Exception e) {
        }

        customSavePathView.setOnClickListener(savePathClickListener);

        // Runs after the picker and rows exist, since updateViews writes into both.
        updateViews();

        showOverlayFolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showOverlayFolder = !showOverlayFolderView.isChecked();
                // Turning the option off takes effect at once, while turning it on waits for a
                // popup choice; dismissing the popup leaves the row unchecked and the setting
                // unchanged.
                if (!showOverlayFolder) {
                    showOverlayFolderView.setChecked(false);
                    AppSettings.showOverlayFolder.setValue(false);
                    // The broadcast tells listeners elsewhere in the app that notification-related
                    // settings changed.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
                } else {
                    // with icon / without icon
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    popup.getMenu().add(R.string.show_folder_with_icon)
                          .setOnMenuItemClickListener(item -> enableOverlayWithIcon(ManageFolderActivity.this, true));
                    popup.getMenu().add(R.string.show_folder_without_icon)
                          .setOnMenuItemClickListener(item -> enableOverlayWithIcon(ManageFolderActivity.this, false));
                    popup.show();
                }
            }
        });

        View addButton = findViewById(R.id.add);
        addButton.setOnClickListener(view -> {
            final int itemCount = directoryListHelper.adapter.getItemCount();
            boolean purchaseRequested = false;
            // Adding a fourth folder or more needs the remove-ads purchase: with 3 folders and the
            // setting false, the purchase dialog is shown and no name input opens.
            if (itemCount >= 3) {
                if (!RefundPolicy.hasRemovedAdsSetting.getValue()) {
                    purchaseRequested = true;

                    String inAppMsg = getString(R.string.inapp_purchase_msg)
                          + " "
                          + getString(R.string.inapp_purchase_benefit_cdata, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                                "WEBP/HEIF" :  "WEBP");

                    new AlertDialog.Builder(context)
                          .setMessage(Html.fromHtml(inAppMsg))
                          .setNegativeButton(R.string.cancel, null)
                          .setPositiveButton(R.string.purchase, new ManageFolderDialogListener(ManageFolderActivity.this))
                          .show();
                }
            }

            // The name dialog is shown only when no purchase prompt was raised, including every
            // case with fewer than 3 folders.
            if (!purchaseRequested) {
                InputDialog dialog = new InputDialog(ManageFolderActivity.this);
                dialog.setTitle(R.string.new_directory);
                dialog.maxLines = 1;
                dialog.onConfirmListener = new DirectoryNameListener(ManageFolderActivity.this);
                dialog.show();
            }

        });
    }

    @Override
    public void onDestroy() {
        if (activityResultHandler != null) {
            try {
                // Any failure while ending the connection is ignored so that super.onDestroy still
                // runs.
                activityResultHandler.billingClient.endConnection();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads both toggles from AppSettings each time the screen comes back to the
        // foreground, so the rows match the stored values.
        showOverlayFolderView.setChecked(AppSettings.showOverlayFolder.getValue());
        hideImageGalleryView.setChecked(AppSettings.hideImageAndroidGallery.getValue());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results go to the handler only when one exists; without it the code falls through
        // to super. 107 is the directory picker result.
        if (activityResultHandler != null
                && requestCode == BillingHelper.REQUEST_CODE) {
            activityResultHandler.handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 107) {
            // A cancelled pick or a missing intent leaves the previous save path in place.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String selectedPath = data.getStringExtra("path");
                AppSettings.savePath.setValue(selectedPath);
                updateViews();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shared by both popup items, so only withIcon differs; returning true marks the menu click as
     * handled.
     */
    public static boolean enableOverlayWithIcon(ManageFolderActivity activity, boolean withIcon) {
        activity.showOverlayFolderView.setChecked(true);
        AppSettings.showOverlayFolder.setValue(true);

        AppSettings.showFolderIcon.setValue(withIcon);

        LocalBroadcastManager.getInstance(activity.context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
        return true;
    }

    public final void updateViews() {
        // An empty or null stored path is shown as "not set", which is also how the empty string
        // written by the clear button appears.
        if (TextUtils.isEmpty(AppSettings.savePath.getValue())) {
            customSavePathView.setValueText(getString(R.string.not_set));
        } else {
            customSavePathView.setValueText(AppSettings.savePath.getValue());
        }

        TextView pageDesc = (TextView) directoryListHelper.findViewById(R.id.page_desc);
        // The description shows the parent directory of the path getShotPath returns for these
        // arguments, not that path itself.
        File ssPath = AppSettings.getShotPath(null, false);
        pageDesc.setText(Html.fromHtml(getResources().getString(R.string.directory_names_page_desc_cdata, ssPath.getParentFile().getAbsolutePath())));
    }


    public final View.OnClickListener savePathClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // NOTE: "mounted_ro" state is not supported.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // External storage not found.
                Dialogs.showMessage(context, R.string.err_external_storage_not_found);
                return;
            }

            // With no path set, the picker opens straight away; otherwise a dialog offers change,
            // clear or cancel.
            if (TextUtils.isEmpty(AppSettings.savePath.getValue())) {
                startActivityForResult(SelectDirectoryActivity.createIntent(context), 107);
            } else {
                new AlertDialog.Builder(context)
                      .setTitle(R.string.custom_save_path)
                      .setMessage(AppSettings.savePath.getValue())
                      .setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                              startActivityForResult(SelectDirectoryActivity.createIntent(context), 107);
                          }
                      })
                      .setNegativeButton(R.string.not_set, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                              AppSettings.savePath.setValue("");
                              refreshViews(ManageFolderActivity.this);
                          }
                      })
                      .setNeutralButton(R.string.cancel, null)
                      .show();
            }
        }
    };

    public final FolderPicker.FolderActionListener itemSaveListener = new FolderPicker.FolderActionListener() {
        @Override
        public void onFolderAction(int pos, final String value) {
            // Selecting a folder stores its name as the current directory, then redraws the list
            // so the selection marker moves.
            AppSettings.setDirectoryNameAndNotify(value);
            directoryListHelper.adapter.notifyDataSetChanged();
        }
    };

    public final FolderPicker.FolderActionListener renameItemListener = new FolderPicker.FolderActionListener() {
        @Override
        public void onFolderAction(final int pos, final String value) {
            InputDialog dialog = new InputDialog(context);
            dialog.setTitle(R.string.rename);
            dialog.maxLines = 1;
            dialog.text = value;
            dialog.onConfirmListener = new InputDialog.OnDialogInputListener() {
                @Override
                public void onConfirm(Dialog dialog, String newValue) {
                    // An empty name is ignored without a message.
                    if (newValue.isEmpty()) return;

                    // A name is accepted only if sanitizing leaves it unchanged, e.g. a name that
                    // sanitizeFileName would alter is rejected with a toast.
                    boolean sanitized = newValue.equals(FileUtils.sanitizeFileName(newValue));
                    if (!sanitized) {
                        AppUtils.showToastResource(R.string.input_value_filename);
                        return;
                    }

                    int existingPos = directoryListHelper.indexOfFolder(newValue);
                    // Finding the same name at the item's own position is allowed, so saving an
                    // unchanged name goes through.
                    if (existingPos != -1 && existingPos != pos) {
                        AppUtils.showToastResource(R.string.directory_name_duplicate);
                        return;
                    }

                    FolderPicker picker = directoryListHelper;
                    // keep the current directory selected under its new name
                    if (AppSettings.getDirectoryName().equals(((FolderPicker.FolderItem) picker.adapter.items.get(pos)).path)) {
                        AppSettings.setDirectoryNameAndNotify(newValue);
                    }
                    ItemAdapter adapter = picker.adapter;
                    FolderPicker.FolderItem renamed = new FolderPicker.FolderItem(newValue);
                    // The bounds check skips the replacement if the list shrank while the dialog
                    // was open; the list is still redrawn and saved.
                    if (pos >= 0 && pos < adapter.items.size()) {
                        adapter.items.set(pos, renamed);
                    }
                    picker.adapter.notifyDataSetChanged();
                    picker.saveFolders();
                    dialog.dismiss();
                }


            };

            dialog.show();
        }
    };

    public final FolderPicker.FolderActionListener deleteItemListener = new FolderPicker.FolderActionListener() {
        @Override
        public void onFolderAction(final int pos, String value) {
            Dialogs.showConfirm(context,
                    value,
                    getString(R.string.delete_folder_confirm),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FolderPicker picker = directoryListHelper;
                            int index = pos;
                            // Read before removing, because afterwards the index points at a
                            // different item.
                            boolean wasCurrent = AppSettings.getDirectoryName().equals(((FolderPicker.FolderItem) picker.adapter.items.get(index)).path);
                            picker.adapter.items.remove(index);
                            // A new current folder is chosen only when the deleted one was current
                            // and folders remain; trace for 3 items: deleting pos 2 selects new
                            // index 1, while deleting pos 0 turns index -1 into 0, which selects
                            // the former second item.
                            if (wasCurrent && picker.adapter.getItemCount() > 0) {
                                // select the previous folder, or the first one
                                if (--index < 0) {
                                    index++;
                                }
                                // Clamps the choice to the last remaining index.
                                int selected = index > picker.adapter.getItemCount() - 1 ? picker.adapter.getItemCount() - 1 : index;
                                AppSettings.setDirectoryNameAndNotify(((FolderPicker.FolderItem) picker.adapter.getItem(selected)).path);
                            }
                            picker.adapter.notifyDataSetChanged();
                            picker.saveFolders();
                        }
                    }).getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.delete);
        }
    };

    /**
     * Static entry used by the dialog callback to redraw the save path and description.
     */
    public static void refreshViews(ManageFolderActivity activity) {
        activity.updateViews();
    }






}
