/*
 * Callback pair for either a success value or an exception.
 */
package app.task;

public interface ResultCallback<T> {
    void onSuccess(T t);

    void onError(Exception exc);
}
