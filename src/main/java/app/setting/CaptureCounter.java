/*
 * Integer setting that caches the parsed value after the first read and writes it back as decimal
 * text.
 */
package app.setting;

public class CaptureCounter extends Setting {
    public Integer value;
    public final int defaultValue;

    public CaptureCounter(String key, int def) {
        super(key);
        defaultValue = def;
    }

    /**
     * A missing row gives the empty string, which Integer.valueOf rejects, so it and any
     * non-numeric text such as "12a" fall back to defaultValue, which is then cached.
     */
    public int getValue() {
        if (value == null) {
            String stored = getStore().getString(key, "");
            try {
                value = Integer.valueOf(stored);
            } catch (Exception e) {
                value = defaultValue;
            }
        }

        return value;
    }

    public void setValue(int value) {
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
