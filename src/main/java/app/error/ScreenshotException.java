/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package app.error;

public class ScreenshotException
        extends RuntimeException
{
    public ScreenshotException(String message)
    {
        super(message);
    }
}
