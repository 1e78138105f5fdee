/*
 * Builds the settings for one capture: its trigger, its start delay and its output path.
 */
package app.capture;

import app.screenshot.AppSettings;

public class CaptureConfig {

    public CaptureTrigger trigger;
    public int delayMs;
    public boolean recording;

    public String outputPath;

    public CaptureConfig(CaptureTrigger trigger) {
        this.trigger = trigger;
        this.delayMs = AppSettings.delayBeforeCapture.getValue();
        // Only NOTIFICATION turns a zero delay into 500 ms; other triggers keep the setting, zero
        // included.
        if (trigger == CaptureTrigger.NOTIFICATION && delayMs == 0) {
            delayMs = 500;
        }
    }

}
