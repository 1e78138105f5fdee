package app.screenshot;

/**
 * No place to save a capture could be prepared. Unchecked, so the save path methods throw it
 * without a throws clause.
 */
public class AppException extends RuntimeException {

    public AppException(String message) {
        super(message);
    }
}
