/*
 * Adapts ResultCallback so that results and errors reach deliverResult and deliverError on the
 * main thread: synchronously when already there, otherwise posted to AppHandlers.mainHandler.
 */
package app.task;

import android.os.Looper;

public abstract class CallbackAdapter<T> implements ResultCallback<T> {
    public abstract void deliverResult(T t);

    public abstract void deliverError(Exception exc);

    @Override
    public void onSuccess(final T result) {
        // On the main thread, delivery happens before onSuccess returns; from other threads it
        // happens later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverResult(result);
        } else {
            AppHandlers.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliverResult(result);
                }
            });
        }
    }

    @Override
    public void onError(final Exception error) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverError(error);
        } else {
            AppHandlers.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliverError(error);
                }
            });
        }
    }
}
