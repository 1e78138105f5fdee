/*
 * Base of every typed setting. Each instance is registered under its key in a shared static map
 * when constructed, and reads and writes through the SchemaDefinitions singleton. clearAll drops
 * every subclass cache so the next getValue rereads the table. applyAllDefaults rewrites defaults
 * for settings marked autoRestore. All registry access holds lock.
 */
package app.setting;

import app.base.SingletonFactory;
import app.base.StorageBackend;

import java.util.HashMap;

public abstract class Setting {
    public static final Object lock = new Object();

    public final static HashMap<String, Setting> registry = new HashMap<>();

    public final String key;
    public boolean autoRestore = false;

    public Setting(String key) {
        this.key = key;
        synchronized (lock) {
            // The first instance for a key wins; a later one with the same key is not registered,
            // so findByKey and the bulk methods never reach it.
            if (registry.containsKey(key) == false) {
                registry.put(key, this);
            }
        }
    }

    public abstract void clear();

    public abstract String asString();

    public static Setting findByKey(String key) {
        synchronized (lock) {
            return registry.get(key);
        }
    }

    /**
     * Queries the table directly and ignores any cached value.
     */
    public boolean exists() {
        SchemaDefinitions db = getStore();
        SettingRow row = db.queryRow(key, db.rowMapper);
        return row != null;
    }

    public static void clearAll() {
        synchronized (lock) {
            for (Setting s : registry.values()) {
                s.clear();
            }
        }
    }

    public abstract void applyDefault();

    public static void applyAllDefaults() {
        synchronized (lock) {
            for (Setting s : registry.values()) {
                s.applyDefault();
            }
        }
    }

    /**
     * Uses an existing instance from SingletonFactory.instances when one is present, otherwise
     * asks getInstance to supply one.
     */
    public SchemaDefinitions getStore() {
        StorageBackend backend = (StorageBackend) SingletonFactory.instances.get(SchemaDefinitions.class);
        return (SchemaDefinitions) (backend == null ? SingletonFactory.getInstance(SchemaDefinitions.class) : backend);
    }
}
