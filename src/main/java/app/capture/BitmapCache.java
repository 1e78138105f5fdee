package app.capture;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class BitmapCache {

    public interface CacheListener {
        void onCacheUpdated(String path, boolean saved);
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

    public static BitmapCache getInstance() {
        return BitmapCacheHolder.INSTANCE;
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

    /**
     * Holds a captured bitmap under its output path until the file is written. The cache owns it
     * and recycles it when it is released.
     */
    public void setBitmapCache(String path, Bitmap bitmap) {
        CacheEntry entry = new CacheEntry(bitmap, path);
        entry.recyclable = true;
        entries.put(path, entry);
    }

    /**
     * True when the path was deleted in the viewer before its file was written.
     */
    public boolean isInPending(String path) {
        return pendingPaths.contains(path);
    }

    /**
     * Called once the file is written (saved) or has failed. A file deleted while pending goes now.
     * The bitmap is released at once when no screen shows it, else when the last listener goes.
     */
    public void removeLater(String path, boolean saved) {
        if (pendingPaths.remove(path)) {
            new File(path).delete();
            saved = false;
        }
        for (CacheListener listener : new ArrayList<>(listeners)) {
            listener.onCacheUpdated(path, saved);
        }
        if (listeners.isEmpty()) {
            CacheEntry entry = entries.remove(path);
            if (entry != null && entry.recyclable) {
                entry.bitmap.recycle();
            }
        }
    }
}
