package app.base;

/**
 * A store that SingletonFactory keeps one instance of, such as the settings table.
 */
public interface StorageBackend {
}
