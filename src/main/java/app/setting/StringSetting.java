/*
 * Text setting read lazily from the settings table and cached.
 */
package app.setting;

public class StringSetting extends Setting {
    public String value;
    public final String defaultValue;

    public StringSetting(String key, String defaultValue) {
        super(key);
        this.defaultValue = defaultValue;
    }

    /**
     * With a null default and no row, the cache stays null, so every call queries the table again.
     */
    public String getValue() {
        if (value == null) {
            value = getStore().getString(key, defaultValue);
        }
        return value;
    }

    /**
     * Null is stored as "", and the equals test against the cache skips writes of an unchanged
     * string; a null cache always leads to a write.
     */
    public void setValue(String value) {
        if (value == null) {
            value = "";
        }
        if (value.equals(this.value) == false) {
            this.value = value;
            getStore().putString(key, this.value);
        }
    }

    @Override
    public String asString() {
        return getValue();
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
