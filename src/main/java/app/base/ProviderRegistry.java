/*
 * Lazily obtains provider objects from BaseApplication.getProvider and caches them by each
 * ProviderType's numeric id, so later lookups of the same type return the stored object.
 * getDbHelper is a typed shortcut for the DbHelper entry.
 */
package app.base;

import app.database.BaseDatabaseHelper;

import java.util.HashMap;

public class ProviderRegistry {
    public enum ProviderType {
        DbHelper(1),
        ThemeDataMapperProvider(2),
        ;

        ProviderType(int id) {
            this.id = id;
        }

        public int id;
    }

    public static class SingletonHolder {
        public static final ProviderRegistry INSTANCE = new ProviderRegistry();
    }

    private ProviderRegistry() {
        cache = new HashMap<>();
    }

    public static BaseDatabaseHelper getDbHelper() {
        return (BaseDatabaseHelper) SingletonHolder.INSTANCE.getProvider(ProviderType.DbHelper);
    }

    public final Object getProvider(ProviderType providerType) {
        Object provider = cache.get(providerType.id);
        // A null result is stored too, but it still reads as a miss, so it is requested again on
        // the next call.
        if (provider == null) {
            provider = BaseApplication.instance.getProvider(providerType);
            cache.put(providerType.id, provider);
        }
        return provider;
    }

    @SuppressWarnings("UseSparseArrays")
    public HashMap<Integer, Object> cache;
}
