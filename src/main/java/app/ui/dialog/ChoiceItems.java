package app.ui.dialog;

import android.content.Context;

import app.ui.ActionLabelFormatter;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of labelled int values for choice dialogs. The dialog works with positions,
 * the settings store values: this maps one to the other. Lists are often built in field
 * initialisers, before any activity exists, so resource labels are resolved only when read,
 * through the application context.
 */
public class ChoiceItems {
    public final List<ActionLabelFormatter> items;

    public ChoiceItems(List<ActionLabelFormatter> items) {
        this.items = items;
    }

    /**
     * The labels in list order, as the dialogs take them.
     */
    public String[] getItems() {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getItem(i);
        }
        return labels;
    }

    /**
     * The label at a position.
     */
    public String getItem(int index) {
        ActionLabelFormatter item = items.get(index);
        if (item.label != null) {
            return item.label;
        }
        Context context = AppUtils.getApplication();
        return context.getString(item.labelRes);
    }

    /**
     * The value at a position.
     */
    public int getValue(int index) {
        return items.get(index).value;
    }

    /**
     * The position of the first item with this value, or -1 (no row checked) when none has it.
     */
    public int indexOfValue(int value) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null when no item has this value.
     */
    public String getLabelForValue(int value) {
        int index = indexOfValue(value);
        return index < 0 ? null : getItem(index);
    }

    public static class ChoiceItemsBuilder {
        public final List<ActionLabelFormatter> items = new ArrayList<ActionLabelFormatter>();

        /**
         * A choice labelled by a string resource.
         */
        public void add(int labelRes, int value) {
            items.add(new ActionLabelFormatter(null, labelRes, value));
        }

        /**
         * A choice labelled by text.
         */
        public void add(String label, int value) {
            items.add(new ActionLabelFormatter(label, 0, value));
        }

        public ChoiceItems build() {
            return new ChoiceItems(items);
        }
    }

    /**
     * Receives the value of the chosen item.
     */
    public interface ChoiceListener {
        void onChoiceSelected(int value);
    }
}
