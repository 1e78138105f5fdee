/*
 * Long setting with the same lazy cache and write-on-change rule as the integer counter.
 */
package app.setting;

public class LongSetting extends Setting {
    public Long value;
    public final long defaultValue;

    public LongSetting(String key, long def) {
        super(key);
        defaultValue = def;
    }

    /**
     * Missing or unparseable text, such as "" or "1.5", yields defaultValue, which is cached so
     * later calls skip the store until clear().
     */
    public long getValue() {
        if (value == null) {
            String stored = getStore().getString(key, "");
            try {
                value = Long.valueOf(stored);
            } catch (Exception e) {
                value = defaultValue;
            }
        }

        return value;
    }

    /**
     * The comparison unboxes the cached Long, so an equal number skips the write.
     */
    public void setValue(long value) {
        if ((this.value == null) || (this.value != value)) {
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
