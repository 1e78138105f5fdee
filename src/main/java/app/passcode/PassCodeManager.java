package app.passcode;

import app.setting.AppConfig;

public class PassCodeManager {
    public static class InstanceHolder {
        public final static PassCodeManager instance = new PassCodeManager();
    }

    /**
     * Becomes 0 only if the passcode is enabled when the singleton is first built.
     */
    public long lockDeadline = Long.MAX_VALUE;

    private PassCodeManager() {
        if (AppConfig.enabledPasscode.getValue()) {
            lockDeadline = 0L;
        }
    }
}
