/*
 * Unchecked Error that keeps a message and its cause.
 */
package app.debug;

public class LoggedError extends Error {
    public LoggedError(String message, Throwable ex) {
        super(message, ex);
    }
}
