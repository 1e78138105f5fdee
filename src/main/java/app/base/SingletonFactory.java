/*
 * Keeps one lazily created instance of each StorageBackend subclass in a shared map, building it
 * with the no-argument constructor on the first request.
 */
package app.base;

import app.debug.LegacyLogger;

import java.util.HashMap;

public abstract class SingletonFactory {
    @SuppressWarnings({"UseSparseArrays"})
    public static final HashMap<Class<?>, Object> instances = new HashMap<>();

    /**
     * Creates one instance per class and caches it.
     */
    public static synchronized <T extends StorageBackend> T getInstance(Class<T> objectClass) {
        // The whole method is synchronized on the class, so two threads cannot create two
        // instances. If construction fails, the error is logged, nothing is cached and null is
        // returned, so the next call tries again.
        T obj = (T) instances.get(objectClass);
        if (obj == null) {
            try {
                obj = objectClass.newInstance();
                instances.put(objectClass, obj);
            } catch (Exception e) {
                LegacyLogger.logException(e);
            }
        }
        return obj;
    }
}
