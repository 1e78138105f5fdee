package app.debug;

import android.util.Log;

/**
 * The levels a log is sent at. level is android.util.Log's priority, so Fatal is Log.ASSERT.
 */
public enum LogLevel {
    Debug(Log.DEBUG),
    Warning(Log.WARN),
    Error(Log.ERROR),
    Fatal(Log.ASSERT);

    public final int level;

    LogLevel(int level) {
        this.level = level;
    }
}
