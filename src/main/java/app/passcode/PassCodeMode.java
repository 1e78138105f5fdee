/*
 * Passcode screen modes; in Unlock mode a correct code also turns the passcode off.
 */
package app.passcode;

public enum PassCodeMode {
    Lock,
    Unlock,
    Confirm,
}
