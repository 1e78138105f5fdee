/*
 * Opens the image at the "path" extra, lets the user draw on it through CanvasView and writes the
 * result to disk. onCreate loads a size-limited bitmap, loads the drawing settings and hands that
 * same object to the canvas, so changes from the toolbar reach the next shape without copying.
 * onPause stores the settings again. Tool buttons go through selectTool, which sets the canvas
 * mode and remembers the shape tools. The colour, opacity, size, text and stamp dialogs edit the
 * settings or the canvas. Saving runs saveToFile, then saveDrawing, which renders the shapes on
 * the full image, writes the file and finishes with the path as result.
 */
package com.draroza.screenshot.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.android.graphics.CanvasView;
import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.ViewById;
import com.draroza.screenshottouch.R;

import app.adapter.GenericAdapter;
import app.base.BaseActivity;
import app.error.ImageWriter;
import app.screenshot.AppSettings;
import app.screenshot.ui.BlurRadiusDialogListener;
import app.screenshot.ui.DismissClickListener;
import app.screenshot.ui.DrawingActivityHolder;
import app.screenshot.ui.DrawingRedrawRunnable;
import app.screenshot.ui.DrawingToolbarTouchListener;
import app.screenshot.ui.SaveClickListener;
import app.screenshot.ui.SaveNameListener;
import app.screenshot.ui.SaveWithOverwriteClickListener;
import app.screenshot.ui.StampAdapterFactory;
import app.screenshot.ui.StampItemClickListener;
import app.screenshot.ui.StrokeWidthDialogListener;
import app.screenshot.ui.TextInputShowListener;
import app.screenshot.ui.TextSizeDialogListener;
import app.setting.BooleanPreference;
import app.ui.ActionLabelFormatter;
import app.ui.FileUtils;
import app.ui.ViewInjector;
import app.ui.dialog.ChoiceItems;
import app.ui.dialog.Dialogs;
import app.util2.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Draws on the image at the "path" extra and saves it over the file or under a new name in the
 * same folder. The tool settings are kept in AppSettings.drawingSettings.
 */
public class DrawingActivity extends BaseActivity {

    /**
     * The stamp grid lists these in order; auto increment steps to the next after each stamp.
     */
    public static final List<Integer> stampIds = Arrays.asList(
            R.drawable.stamp_1, R.drawable.stamp_2, R.drawable.stamp_3, R.drawable.stamp_4,
            R.drawable.stamp_5, R.drawable.stamp_6, R.drawable.stamp_7, R.drawable.stamp_8,
            R.drawable.stamp_9, R.drawable.stamp_10, R.drawable.stamp_11, R.drawable.stamp_12,
            R.drawable.stamp_13, R.drawable.stamp_14, R.drawable.stamp_15, R.drawable.stamp_16,
            R.drawable.stamp_17, R.drawable.stamp_18, R.drawable.stamp_19, R.drawable.stamp_20);

    /**
     * ViewInjector.inject fills these fields in onCreate, after setContentView. They are null
     * before that.
     */
    @ViewById(R.id.drawing_canvas)
    public CanvasView canvasView;
    @ViewById(R.id.drawing_toolbar)
    public View toolbarView;
    @ViewById(R.id.drawing_move)
    public View moveView;
    @ViewById(R.id.drawing_pen)
    public View penView;
    @ViewById(R.id.drawing_line)
    public ImageView lineView;
    @ViewById(R.id.drawing_rect)
    public ImageView rectView;
    @ViewById(R.id.drawing_circle)
    public ImageView circleView;
    @ViewById(R.id.drawing_text)
    public View textView;
    @ViewById(R.id.drawing_blur)
    public View blurView;
    @ViewById(R.id.drawing_stamp)
    public View stampView;
    @ViewById(R.id.drawing_fill)
    public ImageView fillView;
    @ViewById(R.id.drawing_color)
    public View colorView;
    @ViewById(R.id.drawing_undo)
    public View undoView;
    @ViewById(R.id.drawing_save)
    public View saveView;

    /**
     * The button marked as selected. selectView unmarks it before marking another, so only one
     * tool shows as selected.
     */
    public View selectedView;
    /**
     * The image file being edited. It is also the target of an overwrite save and gives the folder
     * for a new name.
     */
    public String path;
    /**
     * The same object as canvasView.settings, so edits here reach the canvas without copying.
     */
    public AppSettings.DrawingSettings settings;
    /**
     * The choice lists are built once per activity, value by value, in the constructor.
     */
    public final ChoiceItems strokeWidthOptions;
    public final ChoiceItems blurRadiusOptions;
    public final ChoiceItems textSizeOptions;
    public final ChoiceItems opacityOptions;

    public DrawingActivity() {
        ChoiceItems.ChoiceItemsBuilder builder = new ChoiceItems.ChoiceItemsBuilder();
        // Each label is the number itself. "10" maps to 10, and indexOfValue later finds the row
        // of the current setting.
        for (int width : new int[]{2, 5, 10, 15, 20, 30, 40}) {
            builder.add(String.valueOf(width), width);
        }
        strokeWidthOptions = builder.build();

        // RenderScript blurs with a radius of at most 25.
        builder = new ChoiceItems.ChoiceItemsBuilder();
        for (int radius : new int[]{5, 10, 15, 20, 25}) {
            builder.add(String.valueOf(radius), radius);
        }
        blurRadiusOptions = builder.build();

        builder = new ChoiceItems.ChoiceItemsBuilder();
        for (int size : new int[]{30, 40, 50, 70, 90, 120, 150}) {
            builder.add(String.valueOf(size), size);
        }
        textSizeOptions = builder.build();

        // Alpha values 0-255 shown as percent.
        builder = new ChoiceItems.ChoiceItemsBuilder();
        for (int alpha : new int[]{51, 102, 153, 204, 255}) {
            // 51 becomes 5100 / 255 = 20, labelled "20%". 153 becomes "60%", and 255 becomes
            // "100%".
            builder.add(Math.round(alpha * 100 / 255f) + "%", alpha);
        }
        opacityOptions = builder.build();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra may be missing, in which case path is null. The screen then closes below.
        path = getIntent().getStringExtra("path");
        // The settings must exist before selectTool and selectView run, since both write and read
        // them.
        settings = AppSettings.loadDrawingSettings();
        setContentView(R.layout.activity_drawing);
        // Injection runs after setContentView, because the views must exist before the fields can
        // be bound.
        ViewInjector.inject(this);

        // loadBitmap returns null for a file it can't read, and such a file closes the screen just
        // like a missing path does.
        Bitmap bitmap = (path != null) ? loadBitmap(path) : null;
        if (bitmap == null) {
            AppUtils.showToastResource(R.string.drawing_open_failed);
            // The return keeps the canvas setup below from running on a finishing activity.
            finish();
            return;
        }
        canvasView.setBitmap(bitmap);
        // The canvas reads this object whenever a shape starts, so it is set before any touch can
        // arrive.
        canvasView.settings = settings;
        canvasView.listener = new DrawingActivityHolder(this);
        canvasView.setPaintStrokeWidth(settings.thickness);
        canvasView.setBlurRadius(settings.blurRadius);
        canvasView.setTextSize(settings.textSize);
        // Stamps start from the first of the list each time the screen opens.
        canvasView.setStampResourceId(stampIds.get(0));

        // The last drawing tool comes back; text, blur and stamp are picked anew.
        View[] drawingTools = {penView, lineView, rectView, circleView};
        // Only a saved value from 0 to 3 is trusted, and anything else falls back to pen. For
        // example, 2 selects rectView with Mode.values()[2], which is RECTANGLE.
        if (settings.isDrawingMode && settings.drawingMethod >= 0 && settings.drawingMethod < 4) {
            selectTool(drawingTools[settings.drawingMethod], CanvasView.Mode.values()[settings.drawingMethod]);
        } else {
            selectTool(penView, CanvasView.Mode.PEN);
        }
        // The icons show the line, rectangle, circle and fill variants that were just loaded.
        updateToolIcons();

        // Dragging the move handle moves the whole toolbar.
        moveView.setOnTouchListener(new DrawingToolbarTouchListener(this));
        // The saved toolbar position needs the laid-out sizes.
        toolbarView.post(new DrawingRedrawRunnable(this));
        // Posted after the redraw runnable, so the tooltip comes once the toolbar has been placed.
        toolbarView.post(new Runnable() {
            @Override
            public void run() {
                showNextTooltip();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (settings != null) {
            // Saving on each pause keeps tool choices, colours and sizes for the next visit.
            AppSettings.saveDrawingSettings(settings);
        }
    }

    /**
     * Halves the size until it fits canvasMaxBitmapWidth/Height; null when the file can't be read.
     */
    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the size, not the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A non-positive size means the file could not be decoded as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Integer division with doubling. For a 4000×3000 image and limits of 1500, sample goes 1,
        // 2, 4, since 4000/2 = 2000 is still over and 4000/4 = 1000 fits. Powers of two are what
        // the decoder applies exactly.
        while (options.outWidth / sample > AppSettings.canvasMaxBitmapWidth.getValue()
                || options.outHeight / sample > AppSettings.canvasMaxBitmapHeight.getValue()) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // The second pass decodes the pixels at the chosen sample size.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Puts the toolbar at left, top in its parent. Outside the parent it stays put and gives
     * false, unless keepInside pulls it to the nearest place inside.
     */
    public static boolean moveToolbarTo(DrawingActivity activity, int left, int top, boolean keepInside) {
        View toolbar = activity.toolbarView;
        View parent = (View) toolbar.getParent();
        // For example, a parent 1080 wide and a toolbar 200 wide give maxLeft 880. A left of 950
        // becomes 880 when keepInside is set.
        int maxLeft = parent.getWidth() - toolbar.getWidth();
        int maxTop = parent.getHeight() - toolbar.getHeight();
        if (left < 0 || top < 0 || left > maxLeft || top > maxTop) {
            if (!keepInside) {
                return false;
            }
            left = Math.max(0, Math.min(left, maxLeft));
            top = Math.max(0, Math.min(top, maxTop));
        }
        // The cast needs the toolbar to sit in a FrameLayout, where the margins decide its place.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        toolbar.setLayoutParams(params);
        return true;
    }

    public void redraw(int left, int top, boolean keepInside) {
        // The result of moveToolbarTo is not used here.
        moveToolbarTo(this, left, top, keepInside);
    }

    /**
     * Marks the tool the canvas uses now.
     */
    public void selectView(View view) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        view.setSelected(true);
        // The colour button shows the text colour while the text tool is on.
        colorView.setBackgroundColor(canvasView.mode == CanvasView.Mode.TEXT ? settings.textColor : settings.color);
    }

    public void selectTool(View view, CanvasView.Mode mode) {
        canvasView.setMode(mode);
        // Only ordinals 0 to 3 (pen, line, rectangle and circle) are recorded, which is what
        // onCreate restores. Other tools leave drawingMethod as it was.
        if (mode.ordinal() < 4) {
            settings.isDrawingMode = true;
            settings.drawingMethod = mode.ordinal();
        }
        selectView(view);
    }

    public void updateToolIcons() {
        // Each icon shows the variant its flag selects. The flags are toggled by a second tap or
        // by the fill button.
        lineView.setImageResource(settings.isLineArrow ? R.drawable.ic_drawing_arrow : R.drawable.ic_drawing_line);
        rectView.setImageResource(settings.isRectRound ? R.drawable.ic_drawing_round : R.drawable.ic_drawing_rect);
        circleView.setImageResource(settings.isCircleEllipse ? R.drawable.ic_drawing_ellipse : R.drawable.ic_drawing_circle);
        fillView.setImageResource(settings.fillType ? R.drawable.ic_drawing_fill : R.drawable.ic_drawing_outline);
    }

    @Click(R.id.drawing_pen)
    public void onClickPen() {
        selectTool(penView, CanvasView.Mode.PEN);
    }

    // A second tap on the line, rectangle or circle tool switches its variant.
    @Click(R.id.drawing_line)
    public void onClickLine() {
        // mode is read before selectTool changes it, so the first tap on a tool only selects it
        // and does not switch its variant.
        if (canvasView.mode == CanvasView.Mode.LINE) {
            settings.isLineArrow = !settings.isLineArrow;
            updateToolIcons();
        }
        selectTool(lineView, CanvasView.Mode.LINE);
    }

    @Click(R.id.drawing_rect)
    public void onClickRect() {
        if (canvasView.mode == CanvasView.Mode.RECTANGLE) {
            settings.isRectRound = !settings.isRectRound;
            updateToolIcons();
        }
        selectTool(rectView, CanvasView.Mode.RECTANGLE);
    }

    @Click(R.id.drawing_circle)
    public void onClickCircle() {
        if (canvasView.mode == CanvasView.Mode.CIRCLE) {
            settings.isCircleEllipse = !settings.isCircleEllipse;
            updateToolIcons();
        }
        selectTool(circleView, CanvasView.Mode.CIRCLE);
    }

    @Click(R.id.drawing_blur)
    public void onClickBlur() {
        selectTool(blurView, CanvasView.Mode.BLUR);
    }

    @Click(R.id.drawing_fill)
    public void onClickFill() {
        // The canvas reads fillType when a shape starts, so only later rectangles and circles are
        // affected.
        settings.fillType = !settings.fillType;
        updateToolIcons();
    }

    @Click(R.id.drawing_undo)
    public void onClickUndo() {
        // The returned flag is ignored, so undo on an empty canvas does nothing.
        canvasView.undo();
    }

    /**
     * The text is asked first; then each touch places it under the finger.
     */
    @Click(R.id.drawing_text)
    public void onClickText() {
        // The field is prefilled with the last text, so the same label can be placed again.
        final EditText editText = new EditText(this);
        editText.setText(settings.text);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.drawing_text_title)
                .setView(editText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.text = editText.getText().toString();
                        // TEXT's ordinal is 4, so selectTool leaves this false. The next visit
                        // then opens with the pen.
                        settings.isDrawingMode = false;
                        // The tool switches only on OK. Cancel keeps the previous tool.
                        selectTool(textView, CanvasView.Mode.TEXT);
                    }
                })
                .create();
        dialog.setOnShowListener(new TextInputShowListener(this, editText));
        dialog.show();
    }

    @Click(R.id.drawing_stamp)
    public void onClickStamp() {
        View view = LayoutInflater.from(this).inflate(R.layout.stamp_dialog, null);
        GridView grid = view.findViewById(R.id.stamp_grid);
        CheckBox checkBox = view.findViewById(R.id.stamp_auto_increment);
        // The box starts from the stored setting. The item listener receives it together with the
        // dialog.
        checkBox.setChecked(settings.autoIncrement);
        GenericAdapter<Integer> adapter = new GenericAdapter<Integer>(this, new StampAdapterFactory(this));
        adapter.addAll(stampIds);
        grid.setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.drawing_stamp_title)
                .setView(view)
                .create();
        // The item listener needs the dialog, so it is set after create().
        grid.setOnItemClickListener(new StampItemClickListener(this, dialog, checkBox));
        dialog.show();
    }

    @Click(R.id.drawing_color)
    public void onClickColor() {
        Dialogs.showColorPicker(this, null, new Dialogs.ColorPickListener() {
            @Override
            public void onColorSelected(boolean ok, int color) {
                // Only a confirmed pick is kept. It goes to the text colour while the text tool is
                // on, otherwise to the shape colour.
                if (ok) {
                    if (canvasView.mode == CanvasView.Mode.TEXT) {
                        settings.textColor = color;
                    } else {
                        settings.color = color;
                    }
                    colorView.setBackgroundColor(color);
                }
            }
        });
    }

    @Click(R.id.drawing_opacity)
    public void onClickOpacity() {
        // The tool is captured when the dialog opens, so the choice goes to the paint that was
        // current then.
        final boolean text = canvasView.mode == CanvasView.Mode.TEXT;
        Dialogs.showSingleChoice(this, getString(R.string.drawing_opacity),
                opacityOptions.getItems(),
                opacityOptions.indexOfValue(text ? settings.textOpacity : settings.opacity),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (text) {
                            settings.textOpacity = opacityOptions.getValue(which);
                        } else {
                            settings.opacity = opacityOptions.getValue(which);
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The size of what the current tool draws: text size, blur radius or line width.
     */
    @Click(R.id.drawing_size)
    public void onClickSize() {
        // The canvas mode decides which setting the dialog offers and which listener stores the
        // choice.
        if (canvasView.mode == CanvasView.Mode.TEXT) {
            Dialogs.showSingleChoice(this, getString(R.string.drawing_text_size), textSizeOptions.getItems(),
                    textSizeOptions.indexOfValue(settings.textSize), new TextSizeDialogListener(this));
        } else if (canvasView.mode == CanvasView.Mode.BLUR) {
            Dialogs.showSingleChoice(this, getString(R.string.drawing_blur_radius), blurRadiusOptions.getItems(),
                    blurRadiusOptions.indexOfValue(settings.blurRadius), new BlurRadiusDialogListener(this));
        } else {
            Dialogs.showSingleChoice(this, getString(R.string.drawing_stroke_width), strokeWidthOptions.getItems(),
                    strokeWidthOptions.indexOfValue(settings.thickness), new StrokeWidthDialogListener(this));
        }
    }

    /**
     * Save over the file, or under the name in the field, in the same folder.
     */
    @Click(R.id.drawing_save)
    public void onClickSave() {
        File file = new File(path);
        ActionLabelFormatter fileInfo = FileUtils.createActionLabel(file);
        View view = LayoutInflater.from(this).inflate(R.layout.drawing_save_dialog, null);
        EditText editText = view.findViewById(R.id.save_name);
        // The field starts with the label that FileUtils builds for the file.
        editText.setText(fileInfo.label);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.drawing_save_title)
                .setMessage(file.getParent())
                .setView(view)
                .create();
        // The layout brings its own buttons, so the dialog has no standard ones and each button
        // gets its own listener.
        view.findViewById(R.id.save_as_new).setOnClickListener(
                new SaveClickListener(this, file, fileInfo, dialog, editText));
        view.findViewById(R.id.save_overwrite).setOnClickListener(
                new SaveWithOverwriteClickListener(this, file, fileInfo, dialog, editText));
        view.findViewById(R.id.save_cancel).setOnClickListener(new DismissClickListener(this, dialog));
        dialog.show();
    }

    /**
     * An empty name is refused here; SaveNameListener refuses the original and existing names.
     */
    public static void saveToFile(DrawingActivity activity, File file, ActionLabelFormatter fileInfo,
                                  AlertDialog dialog, EditText editText, boolean overwrite) {
        // Overwriting ignores the name field and closes the dialog before writing.
        if (overwrite) {
            dialog.dismiss();
            saveDrawing(activity, true, file.getAbsolutePath());
            return;
        }
        String name = editText.getText().toString();
        // An empty name keeps the dialog open with a toast, so the user can type one.
        if (TextUtils.isEmpty(name)) {
            AppUtils.showToastResource(R.string.input_value_empty);
        } else {
            new SaveNameListener(activity, fileInfo, file).onConfirm(dialog, name);
        }
    }

    /**
     * Writes the drawing to path, by its extension, and closes the screen with the path as result.
     */
    public static void saveDrawing(DrawingActivity activity, boolean overwrite, String path) {
        // The bitmap is rendered at the image's own size, with every shape drawn on it.
        Bitmap bitmap = activity.canvasView.getDrawnBitmap();
        try {
            // HEIF is written only on API 28 or later and only for a path ending in ".heif". Every
            // other case goes through AppUtils.saveBitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && path.endsWith(".heif")) {
                if (!ImageWriter.writeBitmap(bitmap, path, 100, 10000L)) {
                    // Turning the false result into an exception sends both writers to the same
                    // failure toast.
                    throw new IOException("HEIF not written: " + path);
                }
            } else {
                AppUtils.saveBitmap(bitmap, path, AppSettings.imagePngHasAlpha.getValue());
            }
        } catch (IOException e) {
            AppUtils.showToastResource(R.string.drawing_save_failed);
            // On failure the screen stays open with the drawing intact, so saving can be tried
            // again.
            return;
        }

        // The media scanner is told only when gallery hiding is off.
        if (!AppSettings.hideImageAndroidGallery.getValue()) {
            // The scan request carries a file Uri of the written path.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            activity.sendBroadcast(intent);
        }
        AppUtils.showToastResource(overwrite ? R.string.drawing_saved : R.string.drawing_saved_as_new);
        // The caller gets the written path, which differs from the input when a new name was used.
        activity.setResult(RESULT_OK, new Intent().putExtra("path", path));
        activity.finish();
    }

    /**
     * One hint a visit, each only once: colour, undo, save, then fill.
     */
    public void showNextTooltip() {
        // Three arrays kept in step by index. Their order sets which hint comes first.
        BooleanPreference[] shown = {AppSettings.colorTooltipShown, AppSettings.undoTooltipShown,
                AppSettings.saveTooltipShown, AppSettings.fillTypeTooltipShown};
        View[] anchors = {colorView, undoView, saveView, fillView};
        int[] texts = {R.string.drawing_tooltip_color, R.string.drawing_tooltip_undo,
                R.string.drawing_tooltip_save, R.string.drawing_tooltip_fill};
        for (int i = 0; i < shown.length; i++) {
            if (!shown[i].getValue()) {
                // The hint is marked as shown before it appears, so it never comes back even if
                // the screen closes at once.
                shown[i].setValue(true);
                AppUtils.showTooltip(this, anchors[i], 0, 0, texts[i], true);
                // The return limits each visit to one hint. Once all four are marked, nothing is
                // shown.
                return;
            }
        }
    }
}
