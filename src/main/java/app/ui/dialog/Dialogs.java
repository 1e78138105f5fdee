package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.screenshottouch.R;

import app.setting.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's standard dialogs. Each show method returns the dialog already shown, so callers can
 * restyle its buttons (getButton) or make it non-cancelable. Button listeners come negative
 * first, then positive; a null listener just closes the dialog.
 */
public class Dialogs {
    /**
     * The colour picker's palette. AppConfig's extra colours follow it.
     */
    public static final int[] PICKER_COLORS = {
            0xFF000000, 0xFF808080, 0xFFFFFFFF, 0xFFF44336, 0xFFFF9800,
            0xFFFFEB3B, 0xFF4CAF50, 0xFF00BCD4, 0xFF2196F3, 0xFF9C27B0,
    };

    public static AlertDialog showConfirm(Context context, int messageId,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
        return showConfirm(context, null, context.getString(messageId), negative, positive);
    }

    public static AlertDialog showConfirm(Context context, String message,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
        return showConfirm(context, null, message, negative, positive);
    }

    public static AlertDialog showConfirm(Context context, int titleId, int messageId,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
        return showConfirm(context, context.getString(titleId), context.getString(messageId), negative, positive);
    }

    /**
     * A null title shows none.
     */
    public static AlertDialog showConfirm(Context context, String title, String message,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
        return confirmBuilder(context, title, negative, positive).setMessage(message).show();
    }

    static AlertDialog.Builder confirmBuilder(Context context, String title,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setNegativeButton(R.string.cancel, negative)
                .setPositiveButton(R.string.ok, positive);
    }

    /**
     * The same dialog as showConfirm.
     */
    public static AlertDialog showAlert(Context context, int messageId,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
        return showConfirm(context, messageId, negative, positive);
    }

    public static AlertDialog showMessage(Context context, int messageId) {
        return showMessage(context, context.getString(messageId), null);
    }

    public static AlertDialog showMessage(Context context, String message) {
        return showMessage(context, message, null);
    }

    public static AlertDialog showMessage(Context context, int messageId, DialogInterface.OnClickListener listener) {
        return showMessage(context, context.getString(messageId), listener);
    }

    /**
     * A message with one OK button, which runs the listener.
     */
    public static AlertDialog showMessage(Context context, String message, DialogInterface.OnClickListener listener) {
        return showMessageWithTitle(context, null, message, listener);
    }

    public static AlertDialog showMessageWithTitle(Context context, String title, String message,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Radio rows with the checked one marked (-1 marks none). A tap does not close the dialog:
     * the listener gets the dialog and the position and dismisses it.
     */
    public static AlertDialog showSingleChoice(Context context, String title, String[] items, int checkedIndex,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedIndex, listener)
                .show();
    }

    public static AlertDialog showItems(Context context, String[] items, DialogInterface.OnClickListener listener) {
        return showItems(context, null, items, listener);
    }

    /**
     * A plain list; a tap runs the listener with the position and closes the dialog.
     */
    public static AlertDialog showItems(Context context, String title, String[] items,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, listener)
                .show();
    }

    /**
     * A confirmation whose content is the given view.
     */
    public static AlertDialog showConfirmWithView(Context context, String title, View view,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
        return confirmBuilder(context, title, negative, positive).setView(view).show();
    }

    /**
     * A progress dialog, not yet shown. The bar spins until ProgressViews makes it count up to
     * max. With a cancel listener the dialog has a cancel button that runs it.
     */
    public static AlertDialog createProgressDialog(Context context, String message,
            DialogInterface.OnClickListener cancelListener, int max) {
        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        ProgressBar progressBar = view.findViewById(R.id.dialog_progress);
        progressBar.setMax(max);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setView(view);
        if (cancelListener != null) {
            builder.setNegativeButton(R.string.cancel, cancelListener);
        }
        return builder.create();
    }

    public static AlertDialog showProgress(Context context, String message,
            DialogInterface.OnClickListener cancelListener, int max) {
        AlertDialog dialog = createProgressDialog(context, message, cancelListener, max);
        dialog.show();
        return dialog;
    }

    /**
     * The views of a shown progress dialog.
     */
    public static class ProgressViews {
        public final ProgressBar progressBar;
        /**
         * A line under the bar for the current step, e.g. "Saving".
         */
        public final TextView subMessage;

        public ProgressViews(Dialog dialog, boolean determinate) {
            progressBar = dialog.findViewById(R.id.dialog_progress);
            subMessage = dialog.findViewById(R.id.dialog_sub_message);
            progressBar.setIndeterminate(!determinate);
        }

        public void setProgress(int progress) {
            progressBar.setProgress(progress);
        }
    }

    public interface ColorPickListener {
        /**
         * ok is true with the tapped colour, false (and color 0) when the picker was cancelled.
         */
        void onColorSelected(boolean ok, int color);
    }

    /**
     * A grid of colour swatches: the palette, then AppConfig's extra colours. A null title shows
     * none.
     */
    public static AlertDialog showColorPicker(Context context, String title, final ColorPickListener listener) {
        List<Integer> colors = new ArrayList<Integer>();
        for (int color : PICKER_COLORS) {
            colors.add(color);
        }
        colors.addAll(AppConfig.getExtraColors());

        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (40 * density);
        int margin = (int) (4 * density);
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin * 4, margin * 4, margin * 4, 0);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(grid)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onColorSelected(false, 0);
                    }
                })
                .create();

        LinearLayout row = null;
        for (int i = 0; i < colors.size(); i++) {
            // five swatches a row
            if (i % 5 == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            final int color = colors.get(i);
            // The grey outline keeps white swatches visible on a white dialog.
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(color);
            swatch.setStroke(Math.max(1, (int) density), 0xFF888888);
            View swatchView = new View(context);
            swatchView.setBackground(swatch);
            swatchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onColorSelected(true, color);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatchView, params);
        }
        dialog.show();
        return dialog;
    }
}
