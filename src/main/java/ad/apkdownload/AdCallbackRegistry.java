/*
 * Process-wide map from integer keys to ad show, close and error callbacks; registering a key
 * replaces its previous callback, and unknown keys look up as null.
 */
package ad.apkdownload;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告回调注册表
 */
public class AdCallbackRegistry {

  public interface AdCallback {

    public void onAdShow();

    public void onAdClose();

    public void onAdError(Throwable t);
  }

  public static final ConcurrentHashMap<Integer, AdCallback> listeners = new ConcurrentHashMap<>();

  public static AdCallback getListener(Integer key) {
    return listeners.get(key);
  }

  /**
   * ConcurrentHashMap rejects a null key or callback with NullPointerException.
   */
  public static void register(Integer key, AdCallback callback) {
    listeners.put(key, callback);
  }

  public static void unregister(Integer key) {
    listeners.remove(key);
  }
}
