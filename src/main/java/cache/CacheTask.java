package cache;

public class CacheTask {
}
