package app.screenshot;

/**
 * Carries a checked exception (the storage is full) out of methods without a throws clause.
 */
public class WrappedException extends RuntimeException {

    public WrappedException(Exception cause) {
        super(cause);
    }
}
