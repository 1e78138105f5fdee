package app.billing;

import app.setting.BooleanPreference;
import app.setting.LongSetting;

/**
 * The remove-ads purchase as the app last heard it from the store, and when to ask the store
 * again (a refunded purchase is taken back at the next check).
 */
public class RefundPolicy {
    // Set and cleared only by BillingHelper, from a verified answer of the store.
    public static final BooleanPreference hasRemovedAdsSetting = new BooleanPreference("has_removed_ads", false);

    // 86400000 ms is one day.
    public static final long CHECK_INTERVAL_MILLIS = 86400000L;

    /**
     * True when the store last answered a day ago or more. Math.abs also asks again when the
     * stored time lies in the future, for example after the clock was set back.
     */
    public static boolean shouldCheckRefund() {
        return Math.abs(System.currentTimeMillis() - Preferences.lastCheckTime.getValue()) >= CHECK_INTERVAL_MILLIS;
    }

    public static class Preferences {
        public static final LongSetting lastCheckTime = new LongSetting("last_refund_check_time", 0);

        // 0 makes the next start ask the store.
        public static void setTime(long time) {
            lastCheckTime.setValue(time);
        }
    }
}
