package app.ui.util;

import androidx.core.util.Pools;

public class StringBuilderPool {
    public final static Pools.SynchronizedPool<StringBuilder> pool = new Pools.SynchronizedPool<>(10);

    public static StringBuilder obtain() {
        StringBuilder sb = pool.acquire();
        // A new builder of capacity 80 is made whenever acquire() returns null.
        return sb != null ? sb : new StringBuilder(80);
    }

    /**
     * The builder is emptied and handed back, so the caller must not touch sb afterwards.
     */
    public static String recycle(StringBuilder sb) {
        String ret = sb.toString();
        sb.setLength(0);
        pool.release(sb);
        return ret;
    }
}
