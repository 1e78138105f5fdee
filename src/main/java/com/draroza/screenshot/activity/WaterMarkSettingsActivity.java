/*
 * Edits the watermark look held in the shared ScreenshotTextSettings instance and saves it when
 * the screen pauses. Each row click opens a single-choice list, color picker or text input; the
 * callback writes the chosen value into the settings object and updates that row's label or
 * swatch. onResume fills every row from the settings object, and onPause writes nine of its fields
 * as one JSON string to AppSettings.waterMarkSettings. The master switch is the exception: it goes
 * to AppSettings.enableWaterMark at once and is not in the JSON. The ChoiceItems tables map stored
 * values to labels for display, and list indexes to values for selection.
 */
package com.draroza.screenshot.activity;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.ViewById;
import com.draroza.base.view.CommonSettingsView;
import com.draroza.screenshottouch.R;

import app.base.BaseActivity;
import app.ui.dialog.ChoiceItems;
import app.ui.dialog.Dialogs;
import app.ui.dialog.InputDialog;
import app.ui.ActionLabelFormatter;
import app.ui.ViewInjector;
import app.screenshot.AppSettings;
import app.screenshot.ScreenshotTextSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WaterMarkSettingsActivity extends BaseActivity {

    /**
     * Each view field is filled by ViewInjector.inject from its id and stays null until onCreate
     * runs it.
     */
    @ViewById(R.id.water_mark_position)
    public CommonSettingsView positionView;
    @ViewById(R.id.water_mark_enable_bg)
    public CommonSettingsView enableBgView;
    @ViewById(R.id.water_mark_bg_color)
    public CommonSettingsView bgColorView;
    @ViewById(R.id.water_mark_bg_alpha)
    public CommonSettingsView bgAlphaView;
    @ViewById(R.id.water_mark_text)
    public CommonSettingsView textView;
    @ViewById(R.id.water_mark_text_align)
    public CommonSettingsView textAlignView;
    @ViewById(R.id.water_mark_text_size)
    public CommonSettingsView textSizeView;
    @ViewById(R.id.water_mark_text_color)
    public CommonSettingsView textColorView;
    @ViewById(R.id.water_mark_text_alpha)
    public CommonSettingsView textAlphaView;
    @ViewById(R.id.enable_water_mark)
    public CommonSettingsView enableWaterMarkView;

    /**
     * A shared instance, so code that reads INSTANCE sees every edit at once, even before onPause
     * saves it.
     */
    public final ScreenshotTextSettings settings = ScreenshotTextSettings.INSTANCE;
    /**
     * Position choices in display order: three top, center, three bottom. The stored code is the
     * second argument, so picking the fourth row, center, stores 0, and a stored 5 shows as
     * center-top.
     */
    public final ChoiceItems positionOptions;
    {
        ChoiceItems.ChoiceItemsBuilder builder = new ChoiceItems.ChoiceItemsBuilder();
        builder.add(R.string.water_mark_position_left_top, 1);
        builder.add(R.string.water_mark_position_center_top, 5);
        builder.add(R.string.water_mark_position_right_top, 3);
        builder.add(R.string.water_mark_position_center, 0);
        builder.add(R.string.water_mark_position_left_bottom, 2);
        builder.add(R.string.water_mark_position_center_bottom, 6);
        builder.add(R.string.water_mark_position_right_bottom, 4);
        positionOptions = builder.build();
    }
    /**
     * Opacity labels mapped to 0–255 alpha. Each value is that percentage of 255 rounded half up:
     * 50% is 127.5 → 128, 90% is 229.5 → 230, 5% is 12.75 → 13.
     */
    public final ChoiceItems bgAlphaOptions;
    {
        ChoiceItems.ChoiceItemsBuilder builder = new ChoiceItems.ChoiceItemsBuilder();
        builder.add("100%", 0xFF);
        builder.add("90%", 230);
        builder.add("80%", 204);
        builder.add("70%", 179);
        builder.add("60%", 153);
        builder.add("50%", 128);
        builder.add("40%", 102);
        builder.add("30%", 77);
        builder.add("20%", 51);
        builder.add("10%", 26);
        builder.add("5%", 13);
        bgAlphaOptions = builder.build();
    }
    /**
     * Alignment choices are stored as 0, 1 and 2 for left, center and right.
     */
    public final ChoiceItems textAlignOptions;
    {
        List<ActionLabelFormatter> formatterList = new ArrayList<>();
        formatterList.add(new ActionLabelFormatter(null, R.string.water_mark_text_align_left, 0));
        formatterList.add(new ActionLabelFormatter(null, R.string.water_mark_text_align_center, 1));
        formatterList.add(new ActionLabelFormatter(null, R.string.water_mark_text_align_right, 2));
        textAlignOptions = new ChoiceItems(formatterList);
    }
    /**
     * Size labels map to the numbers 14, 24, 34 and 50 that are saved as textSize; only these four
     * can be chosen on this screen.
     */
    public final ChoiceItems textSizeOptions;
    {
        List<ActionLabelFormatter> formatterList = new ArrayList<>();
        formatterList.add(new ActionLabelFormatter(null, R.string.water_mark_text_size_small, 14));
        formatterList.add(new ActionLabelFormatter(null, R.string.water_mark_text_size_medium, 24));
        formatterList.add(new ActionLabelFormatter(null, R.string.water_mark_text_size_large, 34));
        formatterList.add(new ActionLabelFormatter(null, R.string.water_mark_text_size_extra_large, 50));
        textSizeOptions = new ChoiceItems(formatterList);
    }
    /**
     * The same table as the background alpha, kept separately for text opacity.
     */
    public final ChoiceItems textAlphaOptions;
    {
        ChoiceItems.ChoiceItemsBuilder builder = new ChoiceItems.ChoiceItemsBuilder();
        builder.add("100%", 0xFF);
        builder.add("90%", 230);
        builder.add("80%", 204);
        builder.add("70%", 179);
        builder.add("60%", 153);
        builder.add("50%", 128);
        builder.add("40%", 102);
        builder.add("30%", 77);
        builder.add("20%", 51);
        builder.add("10%", 26);
        builder.add("5%", 13);
        textAlphaOptions = builder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.water_mark_settings);

        // Must follow setContentView so the annotated views can be found, and precede every use of
        // those fields below.
        ViewInjector.inject(this);

        // Sets the master switch row's subject text to size 15 and bold.
        enableWaterMarkView.getSubjectTextView().setTextSize(15);
        enableWaterMarkView.getSubjectTextView().setTypeface(null, Typeface.BOLD);

        {
            LinearLayout.LayoutParams valueTextViewLayoutParams = (LinearLayout.LayoutParams) bgColorView.getValueTextView().getLayoutParams();
            valueTextViewLayoutParams.weight = 0;
            // With weight 0 the value view takes only its content width
            // instead of sharing leftover space, which keeps the color swatch compact.
            valueTextViewLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        {
            // The text color swatch gets the same compact sizing.
            LinearLayout.LayoutParams valueTextViewLayoutParams = (LinearLayout.LayoutParams) textColorView.getValueTextView().getLayoutParams();
            valueTextViewLayoutParams.weight = 0;
            valueTextViewLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Saves on every pause, so all edits made while the screen was visible are stored when the
     * user leaves it. The JSON keys match the field names.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            JSONObject json = new JSONObject();
            // The raw text field is saved, while the row shows getText().
            json.put("text", settings.text);
            json.put("isBackgroundColor", settings.isBackgroundColor);
            json.put("backgroundColor", settings.backgroundColor);
            json.put("backgroundAlpha", settings.backgroundAlpha);
            json.put("textColor", settings.textColor);
            json.put("textSize", settings.textSize);
            json.put("position", settings.position);
            json.put("textAlign", settings.textAlign);
            json.put("textAlpha", settings.textAlpha);
            AppSettings.waterMarkSettings.setValue(json.toString());
        } catch (Exception e) {
            // 저장 실패는 무시
        }
    }

    /**
     * Reloads every row from the settings, so values changed elsewhere while the screen was paused
     * appear on return. Labels are looked up by stored value in the same tables the dialogs use.
     */
    @Override
    public void onResume() {
        super.onResume();
        enableWaterMarkView.setChecked(AppSettings.enableWaterMark.getValue());
        positionView.setValueText(positionOptions.getLabelForValue(settings.position));
        enableBgView.setChecked(settings.isBackgroundColor);
        bgColorView.getValueTextView().setBackgroundColor(settings.backgroundColor);
        bgAlphaView.setValueText(bgAlphaOptions.getLabelForValue(settings.backgroundAlpha));
        textView.getDescriptionView().setText(settings.getText());
        textAlignView.setValueText(textAlignOptions.getLabelForValue(settings.textAlign));
        textSizeView.setValueText(textSizeOptions.getLabelForValue(settings.textSize));
        textColorView.getValueTextView().setBackgroundColor(settings.textColor);
        textAlphaView.setValueText(textAlphaOptions.getLabelForValue(settings.textAlpha));

        // Runs last, after enableBgView has been checked from the settings, because it reads the
        // checkbox and not the setting.
        updateBgVisibility();
    }

    /**
     * The background color and alpha rows show only while the background toggle is checked; GONE
     * also frees their space.
     */
    public final void updateBgVisibility() {
        boolean enable = enableBgView.isChecked();

        bgColorView.setVisibility(enable ? View.VISIBLE : View.GONE);
        bgAlphaView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips the switch and writes AppSettings at once, unlike the other rows, which wait for
     * onPause.
     */
    @Click(R.id.enable_water_mark)
    public void onClickEnableWaterMark() {
        boolean checked = !enableWaterMarkView.isChecked();
        enableWaterMarkView.setChecked(checked);
        AppSettings.enableWaterMark.setValue(checked);

    }

    /**
     * Preselects the current position by its index. The tapped index takes both value and label
     * from the same table, so they stay paired: index 0 stores 1 and shows the left-top label.
     */
    @Click(R.id.water_mark_position)
    public void onClickPosition() {
        Dialogs.showSingleChoice(this, getResources().getString(R.string.water_mark_position),
                positionOptions.getItems(), positionOptions.indexOfValue(settings.position), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        settings.position = positionOptions.getValue(index);
                        positionView.setValueText(positionOptions.getItems()[index]);
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Both updates depend on the checkbox state set first here.
     */
    @Click(R.id.water_mark_enable_bg)
    public void onClickEnableBg() {
        boolean checked = !enableBgView.isChecked();
        enableBgView.setChecked(checked);
        settings.isBackgroundColor = checked;
        updateBgVisibility();
    }

    /**
     * Only the setting and the swatch change here; saving waits for onPause.
     */
    @Click(R.id.water_mark_bg_color)
    public void onClickBackgroundColor() {
        Dialogs.showColorPicker(this, null, new Dialogs.ColorPickListener() {

            @Override
            public void onColorSelected(boolean ok, int color) {
                // The choice is applied only when ok is true and the color is non-zero;
                // otherwise the previous color and swatch stay. Color 0 therefore can never be set
                // here.
                if (ok && color != 0) {
                    settings.backgroundColor = color;
                    bgColorView.getValueTextView().setBackgroundColor(settings.backgroundColor);
                }
            }
        });
    }

    /**
     * Works like onClickPosition over the alpha table; picking 70% stores 179.
     */
    @Click(R.id.water_mark_bg_alpha)
    public void onClickBgAlpha() {
        Dialogs.showSingleChoice(this, getResources().getString(R.string.water_mark_bg_alpha),
                bgAlphaOptions.getItems(), bgAlphaOptions.indexOfValue(settings.backgroundAlpha), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        settings.backgroundAlpha = bgAlphaOptions.getValue(index);
                        bgAlphaView.setValueText(bgAlphaOptions.getItems()[index]);
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * The input opens prefilled with getText(). The returned text is stored unchanged in the text
     * field, and the row shows getText() of it again.
     */
    @Click(R.id.water_mark_text)
    public void onClickText() {
        InputDialog dialog = new InputDialog(this);
        dialog.text = settings.getText();
        dialog.onValueListener = new InputDialog.OnValueListener() {

            @Override
            public void onValue(String text) {
                settings.text = text;
                textView.getDescriptionView().setText(settings.getText());
            }
        };
        dialog.show();
    }

    /**
     * Picking the third item stores 2, right alignment.
     */
    @Click(R.id.water_mark_text_align)
    public void onClickTextAlign() {
        Dialogs.showSingleChoice(this, getResources().getString(R.string.water_mark_text_align),
                textAlignOptions.getItems(), textAlignOptions.indexOfValue(settings.textAlign), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        settings.textAlign = textAlignOptions.getValue(index);
                        textAlignView.setValueText(textAlignOptions.getItems()[index]);
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Picking large stores 34 as textSize.
     */
    @Click(R.id.water_mark_text_size)
    public void onClickTextSize() {
        Dialogs.showSingleChoice(this, getResources().getString(R.string.water_mark_text_size),
                textSizeOptions.getItems(), textSizeOptions.indexOfValue(settings.textSize), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        settings.textSize = textSizeOptions.getValue(index);
                        textSizeView.setValueText(textSizeOptions.getItems()[index]);
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * The swatch and textColor change together; nothing is saved until onPause.
     */
    @Click(R.id.water_mark_text_color)
    public void onClickTextColor() {
        Dialogs.showColorPicker(this, null, new Dialogs.ColorPickListener() {

            @Override
            public void onColorSelected(boolean ok, int color) {
                // Same rule as the background color: the choice is ignored unless ok is
                // true and the color is non-zero.
                if (ok && color != 0) {
                    settings.textColor = color;
                    textColorView.getValueTextView().setBackgroundColor(settings.textColor);
                }
            }
        });
    }

    /**
     * Uses the text opacity table and title; picking 20% stores 51.
     */
    @Click(R.id.water_mark_text_alpha)
    public void onClickTextAlpha() {
        Dialogs.showSingleChoice(this, getResources().getString(R.string.text_opacity),
                textAlphaOptions.getItems(), textAlphaOptions.indexOfValue(settings.textAlpha), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        settings.textAlpha = textAlphaOptions.getValue(index);
                        textAlphaView.setValueText(textAlphaOptions.getItems()[index]);
                        dialogInterface.dismiss();
                    }
                }).show();
    }
}
