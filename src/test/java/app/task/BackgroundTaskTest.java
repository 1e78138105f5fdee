/*
 * Checks that a BackgroundTask cancelled while still queued behind other work on
 * AppHandlers.executor still gets onCancelled and ends in FINISHED status. A latch keeps the
 * executor busy until the cancel has happened.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    @Test
    public void aTaskCancelledBeforeItRunsStillFinishes() throws Exception {
        // The shared executor is busy, so the task waits in its queue.
        final CountDownLatch busy = new CountDownLatch(1);
        // The blocker waits on the latch, so the task's work is queued behind it.
        Future<?> blocker = AppHandlers.executor.submit(() -> {
            busy.await();
            return null;
        });
        final boolean[] toldCancelled = new boolean[1];
        // start() returns the task itself, so it can be assigned in one expression.
        BackgroundTask.RunnableTask task = new BackgroundTask.RunnableTask() {
            @Override
            public Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            public void onCancelled() {
                toldCancelled[0] = true;
            }
        }.start();

        // cancel(false) does not interrupt a running task, and this task has not run yet anyway.
        task.cancel(false);
        busy.countDown();
        // Waiting for the blocker to finish frees the executor for the queued task.
        blocker.get();
        // Idling delivers onCancelled, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(toldCancelled[0]);
        assertEquals(AsyncTask.Status.FINISHED, task.status);
    }
}
