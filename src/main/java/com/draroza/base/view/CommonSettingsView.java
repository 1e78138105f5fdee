/*
 * Settings row built from the common_settings_view layout and set up from settings_custom XML
 * attributes. These cover title, subject, value and description texts, an optional arrow and
 * checkbox, an action name with its parameters, a row key, and a linked Setting looked up by name.
 * A click forwards the key, the linked setting, the row itself and the action to the action
 * handler of the hosting context, when that context is a SettingActionHandler.HandlerFactory. The
 * constructor finishes by styling child views from the settings theme group whenever a theme is
 * active. Callers change the row afterwards through the setters, and setChecked and setValueText
 * reveal their views as they write.
 */
package com.draroza.base.view;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.LegacyLogger;
import app.setting.BooleanPreference;
import app.setting.Setting;
import app.tableview.SettingActionHandler;
import app.theme.apply.ThemeGroup;
import app.theme.apply.ThemeManager;
import app.theme.apply.ThemeUtils;
import app.theme.apply.ViewThemer;
import app.theme.style.DrawableLoader;
import app.ui.ViewHider;

import app.util2.AppUtils;


public class CommonSettingsView extends FrameLayout implements View.OnClickListener {

    /**
     * Row identifier handed to the action handler on click; null when the XML gives none.
     */
    public String key;
    public TextView titleView;
    public TextView subjectTextView;
    public TextView valueTextView;
    public TextView descriptionView;
    public ImageView arrowIconView;
    public CheckBox checkBox;

    /**
     * These action fields stay null, or 0 for the layout, unless the XML attribute or a setter
     * supplies a value.
     */
    public String action;
    public String actionParamTitle;
    public String actionParamUrl;
    public String actionParamExtra;
    public int actionParamLayout;

    public CommonSettingsView(final Context context) {
        // Delegates with null attributes, so no XML values reach the row and only theming and
        // later setters shape it.
        this(context, null);
    }

    public boolean isChecked() {
        // Reads the checkbox state even while the checkbox is hidden.
        return checkBox.isChecked();
    }

    public String getActionParamExtra() {
        return actionParamExtra;
    }

    public int getActionParamLayout() {
        return actionParamLayout;
    }

    public String getActionParamTitle() {
        return actionParamTitle;
    }

    public String getActionParamUrl() {
        return actionParamUrl;
    }

    public ImageView getArrowIconView() {
        return arrowIconView;
    }

    public CheckBox getCheckBoxView() {
        return checkBox;
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    public TextView getSubjectTextView() {
        return subjectTextView;
    }

    public String getValueText() {
        // Converts the displayed CharSequence, so an empty value view gives an empty string.
        return valueTextView.getText().toString();
    }

    public TextView getValueTextView() {
        return valueTextView;
    }

    @Override
    public void onClick(final View v) {
        // When the context is not a HandlerFactory the click is ignored.
        if (getContext() instanceof SettingActionHandler.HandlerFactory) {
            ((SettingActionHandler.HandlerFactory) getContext()).getActionHandler().handleAction(key, setting, this, action);
        }
    }

    public void setActionParamExtra(final String actionParamExtra) {
        this.actionParamExtra = actionParamExtra;
    }

    public void setActionParamLayout(final int actionParamLayout) {
        this.actionParamLayout = actionParamLayout;
    }

    public void setActionParamTitle(final String actionParamTitle) {
        this.actionParamTitle = actionParamTitle;
    }

    public void setActionParamUrl(final String actionParamUrl) {
        this.actionParamUrl = actionParamUrl;
    }

    public void setChecked(final boolean checked) {
        // A checkbox hidden in XML is shown the first time a value is set.
        if (checkBox.getVisibility() != View.VISIBLE) {
            checkBox.setVisibility(View.VISIBLE);
        }
        checkBox.setChecked(checked);
    }

    public void setValueText(final String value) {
        // Like setChecked, a hidden value view becomes visible on the first write.
        if (valueTextView.getVisibility() != View.VISIBLE) {
            valueTextView.setVisibility(View.VISIBLE);
        }
        valueTextView.setText(value);
    }

    /**
     * Null when no settingKey attribute was given or when its lookup threw.
     */
    public Setting setting;

    public CommonSettingsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The child views looked up below exist only after this inflate into the row itself.
        inflate(getContext(), R.layout.common_settings_view, this);
        titleView = (TextView) findViewById(R.id.title);
        subjectTextView = (TextView) findViewById(R.id.subject_text);
        valueTextView = (TextView) findViewById(R.id.value_text);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        arrowIconView = (ImageView) findViewById(R.id.arrow_icon);
        descriptionView = (TextView) findViewById(R.id.description);

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.settings_custom);
        if (array != null) {
            String text = array.getString(R.styleable.settings_custom_titleText);
            if (AppUtils.isNotEmpty(text)) {
                ViewHider.show(findViewById(R.id.title_layout));
                titleView.setText(text);
            }

            // The title color changes only when the attribute is present; otherwise the layout's
            // own color stays.
            if (array.hasValue(R.styleable.settings_custom_titleColor)) {
                int textColor = array.getColor(R.styleable.settings_custom_titleColor, 0xFF333333);
                titleView.setTextColor(textColor);
            }

            text = array.getString(R.styleable.settings_custom_subjectText);
            if (AppUtils.isNotEmpty(text)) {
                ViewHider.show(findViewById(R.id.subject_layout));
                subjectTextView.setText(text);
            }

            text = array.getString(R.styleable.settings_custom_valueText);
            if (AppUtils.isNotEmpty(text)) {
                ViewHider.show(valueTextView);
                valueTextView.setText(text);
            }

            // Both flags default to false, so the arrow and checkbox remain as the layout defines
            // them unless the XML asks for them.
            if (array.getBoolean(R.styleable.settings_custom_visibleArrow, false)) {
                ViewHider.show(arrowIconView);
            }
            if (array.getBoolean(R.styleable.settings_custom_visibleCheck, false)) {
                ViewHider.show(checkBox);
            }

            text = array.getString(R.styleable.settings_custom_description);
            if (AppUtils.isNotEmpty(text)) {
                ViewHider.show(descriptionView);
                descriptionView.setText(text);
            }

            // An empty attribute string is treated like an absent one, so these fields never take
            // an empty string from XML.
            text = array.getString(R.styleable.settings_custom_action);
            if (AppUtils.isNotEmpty(text)) {
                action = text;
            }

            text = array.getString(R.styleable.settings_custom_actionParamTitle);
            if (AppUtils.isNotEmpty(text)) {
                actionParamTitle = text;
            }

            text = array.getString(R.styleable.settings_custom_actionParamUrl);
            if (AppUtils.isNotEmpty(text)) {
                actionParamUrl = text;
            }

            text = array.getString(R.styleable.settings_custom_actionParamExtra);
            if (AppUtils.isNotEmpty(text)) {
                actionParamExtra = text;
            }

            // A resource id of 0 means the attribute is absent, so actionParamLayout keeps 0.
            int layoutId = array.getResourceId(R.styleable.settings_custom_actionParamLayout, 0);
            if (layoutId != 0) {
                actionParamLayout = layoutId;
            }

            text = array.getString(R.styleable.settings_custom_key);
            if (AppUtils.isNotEmpty(text)) {
                key = text;
            }

            // text now holds the settingKey value, and the clickability test below reads it again.
            text =  array.getString(R.styleable.settings_custom_settingKey);
            if (AppUtils.isNotEmpty(text)) {
                try {
                    // A failed lookup is logged and not rethrown, so the row still builds with
                    // setting left null.
                    setting = Setting.findByKey(text);
                } catch (Exception e) {
                    LegacyLogger.logException(e);
                }
            }

            // A row is clickable when it has an action, a settingKey string or a key. The test
            // reads the raw settingKey text, so a row whose lookup failed is still clickable and
            // sends a null setting. For example, with only settingKey set and Setting.findByKey
            // throwing, key, setting and action are all null, yet the listener is attached.
            if (action != null || AppUtils.isNotEmpty(text) || key != null) {
                setOnClickListener(this);
            } else {
                setClickable(false);
            }

            // show the current value of the linked setting
            if (context instanceof SettingActionHandler.HandlerFactory) {
                // A BooleanPreference drives the checkbox through setChecked, which shows it; any
                // other setting is shown as text through setValueText.
                if (setting != null) {
                    if (setting instanceof BooleanPreference) {
                        setChecked(((BooleanPreference) setting).getValue());
                    } else {
                        setValueText(setting.asString());
                    }
                }
            }

            // Recycled only after every attribute read, since a TypedArray must not be used once
            // recycled.
            array.recycle();
        }

        // Theming runs only when the active theme id is above 0. EMPTY is compared by
        // identity as the no-group marker.
        if (ThemeManager.getInstance().themeId > 0) {
            ThemeManager themeManager = ThemeManager.InstanceHolder.INSTANCE;
            ThemeGroup themeGroup = themeManager.getGroup(ThemeUtils.settingsThemes);
            if (themeGroup != ThemeManager.EMPTY && themeGroup.hasOverrides) {
                Context themeContext = themeManager.context;
                DrawableLoader drawableLoader = themeManager.cache;
                // ids and styles are parallel arrays: style i applies to the child with id ids[i].
                // Entries with a null style, or whose id is not in this row, are skipped. For
                // example, with three ids and styles[1] null, only ids[0] and ids[2] are styled.
                int i = 0;
                while (true) {
                    int[] themeIds = themeGroup.ids;
                    if (i >= themeIds.length) {
                        // This return ends the constructor itself. It works only because the loop
                        // is the constructor's final step, so any code added after the loop would
                        // be skipped.
                        return;
                    }
                    if (themeGroup.styles[i] != null) {
                        View themeView = findViewById(themeIds[i]);
                        if (themeView != null) {
                            ViewThemer viewThemer = themeGroup.styles[i];
                            boolean usesBase = themeGroup.usesBase;

                            try {
                                // With usesBase set, only the night values are applied. Otherwise
                                // every entry is applied with the shared drawable loader first,
                                // and the normal values are applied afterwards.
                                if (usesBase) {
                                    viewThemer.applyAttributes(themeContext, themeView, viewThemer.nightValues);
                                } else {
                                    for (int entryIndex = 0; entryIndex < viewThemer.entries.size(); entryIndex++) {
                                        viewThemer.entries.valueAt(entryIndex).apply(themeContext, themeView, drawableLoader);
                                    }
                                    viewThemer.applyAttributes(themeContext, themeView, viewThemer.normalValues);
                                }
                            } catch (Exception exception) {
                                // a view that cannot be themed keeps its default look
                            }
                        }
                    }
                    i += 1;
                }
            }
        }
    }
}
