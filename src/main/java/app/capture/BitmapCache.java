package app.capture;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class BitmapCache {

    public interface CacheListener {
        void onCacheUpdated(String path, boolean podItem);
    }

    public static class BitmapCacheHolder {
        /**
         * Holder class: INSTANCE is created on first access, under the JVM's thread-safe class
         * initialisation.
         */
        public static final BitmapCache INSTANCE = new BitmapCache();
    }

    public class CacheEntry {
        public boolean recyclable;
        public Bitmap bitmap;

        public CacheEntry(Bitmap bitmap, String path) {
            this.bitmap = bitmap;
        }
    }

    public final ArrayList<CacheListener> listeners = new ArrayList<>();
    public final HashSet<String> pendingPaths = new HashSet<>();
    public final HashMap<String, CacheEntry> entries = new HashMap<>();

    public void addListener(CacheListener listener) {
        // Duplicates are ignored, so each listener is notified once.
        if (listeners.indexOf(listener) < 0) {
            listeners.add(listener);
        }
    }

    public void removeListener(CacheListener listener) {
        // when the last listener goes away, release the cached bitmaps
        if (listeners.remove(listener) && listeners.isEmpty()) {
            for (CacheEntry entry : entries.values()) {
                if (entry.recyclable) {
                    entry.bitmap.recycle();
                }
            }
            entries.clear();
        }
    }

}
