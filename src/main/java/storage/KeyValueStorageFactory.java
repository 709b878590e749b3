package storage;

public class KeyValueStorageFactory {
}
