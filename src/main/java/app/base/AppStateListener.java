/*
 * Callback pair that BaseApplication calls when the app moves between foreground and background.
 */
package app.base;

public interface AppStateListener {
    void onForeground();
    void onBackground();
}
