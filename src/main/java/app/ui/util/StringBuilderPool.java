package app.ui.util;

public class StringBuilderPool {
    public final static f.h.k.e_2<StringBuilder> pool = new f.h.k.e_2<>(10);

    public static StringBuilder obtain() {
        StringBuilder sb = pool.a();
        // A new builder of capacity 80 is made whenever a() returns null.
        return sb != null ? sb : new StringBuilder(80);
    }

    /**
     * The builder is emptied and handed back, so the caller must not touch sb afterwards.
     */
    public static String recycle(StringBuilder sb) {
        String ret = sb.toString();
        sb.setLength(0);
        pool.a(sb);
        return ret;
    }
}
