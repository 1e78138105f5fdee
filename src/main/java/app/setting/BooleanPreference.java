/*
 * Boolean setting, cached in value after the first read and stored as the text "true" or "false".
 */
package app.setting;

import app.util2.AppUtils;

public class BooleanPreference extends Setting {
    public Boolean value;
    public boolean defaultValue;

    public BooleanPreference(String key, boolean def) {
        super(key);
        defaultValue = def;
    }

    /**
     * An empty or missing stored string gives defaultValue. Any other text goes through
     * Boolean.valueOf, so only a case-insensitive "true" reads as true, and "yes" reads as false.
     */
    public boolean getValue() {
        if (value == null) {
            String stored = getStore().getString(key, "");
            if (AppUtils.isEmpty(stored)) {
                value = defaultValue;
            } else {
                try {
                    value = Boolean.valueOf(stored);
                } catch (Exception e) {
                    value = defaultValue;
                }
            }
        }

        return value;
    }

    /**
     * Writes only when the cache is empty or holds a different value, so repeated equal sets queue
     * no database task.
     */
    public void setValue(boolean value) {
        if (this.value == null || this.value != value) {
            this.value = value;
            getStore().putString(key, String.valueOf(this.value));
        }
    }

    @Override
    public String asString() {
        return String.valueOf(getValue());
    }

    @Override
    public void applyDefault() {
        if (autoRestore) {
            setValue(defaultValue);
        }
    }

    @Override
    public void clear() {
        value = null;
    }
}
