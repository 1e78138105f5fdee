/*
 * Lazily built single instance whose leaveTime is 0 if the passcode setting is on at creation,
 * else Long.MAX_VALUE.
 */
package app.passcode;

import app.setting.AppConfig;

public class PassCodeManager {
    public static class SingletonHolder {
        public final static PassCodeManager INSTANCE = new PassCodeManager();
    }

    public long leaveTime = Long.MAX_VALUE;

    private PassCodeManager() {
        if (AppConfig.enabledPasscode.getValue()) {
            leaveTime = 0L;
        }
    }
}
