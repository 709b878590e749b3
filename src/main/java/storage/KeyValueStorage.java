package storage;

public class KeyValueStorage {
}
