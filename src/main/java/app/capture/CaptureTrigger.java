/*
 * The ways a capture can be started.
 */
package app.capture;

public enum CaptureTrigger {

    NOTIFICATION,
    OVERLAY,
    SHAKING;

}
