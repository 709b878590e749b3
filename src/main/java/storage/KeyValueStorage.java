package storage;

/** A string store for small records. */
public interface KeyValueStorage {
    String getString(String key);

    void putString(String key, String value);

    void remove(String key);
}
