/*
 * Decodes reduced-size thumbnails off the UI thread, keeps them in an LRU memory cache and posts
 * each one to its ImageView. ThumbnailExecutor runs at most four jobs at a time on the shared
 * executor and keeps at most one waiting job per ImageView. Waiting jobs run newest first, and
 * each finished job starts the next one.
 */
package app.gallery;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.draroza.screenshottouch.R;

import app.debug.LegacyLogger;
import app.task.AppHandlers;
import app.ui.ImageUtils;

import app.util2.AppUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class ThumbnailLoader {

    public final LruCache<String, Bitmap> memoryCache;
    /**
     * 250 × 250 = 62500, passed on as the decode limit.
     */
    public long maxDecodeBytes = 250 * 250;
    
    public static ExecutorService executor = AppHandlers.executor;
    public static ThumbnailExecutor thumbnailExecutor = new ThumbnailExecutor();

    public ThumbnailLoader() {
        Application application = AppUtils.getApplication();
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        //noinspection ConstantConditions
        int memoryClass = activityManager.getMemoryClass(); // this value is in MB (megabytes).
        // One eighth of the memory class in bytes, for example 256 MB gives 33554432; sizeOf
        // counts bytes so the limits match.
        int cacheSize = memoryClass * 1048576 / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            public int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }


    public class ThumbnailRequest implements Runnable {
        public final String key;
        public final ImageView target;

        public Bitmap bitmap;

        public ThumbnailRequest(ImageView target, String key) {
            this.target = target;
            this.key = key;
        }

        @Override
        public void run() {
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(key, maxDecodeBytes);
            this.bitmap = bitmap;
            // A failed decode leaves the cache and the view unchanged.
            if (bitmap != null) {
                memoryCache.put(key, bitmap);
                AppHandlers.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is only set if the view's request_id tag still equals this
                        // key, so a view reused for another key keeps its newer image.
                        if (key.equals(target.getTag(R.id.request_id))) {
                            target.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }
    }


    /**
     * Not thread-confined; every method that touches the queues is synchronized on this executor.
     */
    public static class ThumbnailExecutor implements Executor {
        public final HashMap<ImageView, ThumbnailJob> pendingByView = new HashMap<>();
        public final LinkedList<ThumbnailJob> waitingQueue = new LinkedList<>();
        public final LinkedList<ThumbnailJob> runningQueue = new LinkedList<>();

        public class ThumbnailJob implements Runnable {
            public ImageView target;
            public ThumbnailRequest request;

            public ThumbnailJob(ImageView target, ThumbnailRequest request) {
                this.target = target;
                this.request = request;
            }

            @Override
            public void run() {
                try {
                    request.run();
                } catch (Throwable e) {
                    LegacyLogger.logExceptionWithMessage(e, "ThumbnailLoader");
                } finally {
                    // Runs even if the request throws, so a failure still frees its running slot
                    // and starts the next waiting job.
                    startNext(this);
                }
            }
        }

        public synchronized void startNext(ThumbnailJob done) {
            if (done != null) {
                runningQueue.remove(done);
            }
            ThumbnailJob job = waitingQueue.pollFirst();
            if (job != null) {
                // Once started, a job leaves pendingByView, so a newer request for the same view
                // cannot cancel it.
                pendingByView.remove(job.target);
                runningQueue.add(job);
                executor.execute(job);
            }
        }

        @Override
        public synchronized void execute(Runnable runnable) {
            // Only ThumbnailRequest is accepted; any other Runnable fails this cast.
            ThumbnailRequest request = (ThumbnailRequest) runnable;
            ImageView target = request.target;
            ThumbnailJob pending = pendingByView.get(target);
            if (pending != null) {
                // An older waiting job for the same view is dropped and replaced by this one.
                waitingQueue.remove(pending);
                pendingByView.remove(target);
            }

            ThumbnailJob job = new ThumbnailJob(target, request);
            pendingByView.put(target, job);
            // Added at the head, so the most recent requests, such as rows just scrolled into
            // view, run first.
            waitingQueue.addFirst(job);

            // just try start next
            if (runningQueue.size() < 4) {
                startNext(null);
            }
        }

        /**
         * Only waiting jobs are dropped; running jobs finish and still call startNext.
         */
        public synchronized void clear() {
            waitingQueue.clear();
            pendingByView.clear();
        }
    }

}
