/*
 * Process-wide map from integer keys to rewarded-ad callbacks covering show, close, click, skip,
 * video completion or error, and reward verification. Registering a key replaces the earlier
 * callback; unknown keys look up as null.
 */
package ad.apkdownload;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 激励广告回调注册表
 */
public class RewardAdRegistry {

  public interface RewardAdCallback {

    public void onAdShow();

    public void onAdClose();

    public void onAdClick();

    public void onSkippedVideo();

    public void onVideoComplete();

    public void onVideoError();

    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
        int errorCode, String errorMsg);
  }

  public static final ConcurrentHashMap<Integer, RewardAdCallback> listeners = new ConcurrentHashMap<>();

  public static RewardAdCallback getListener(Integer key) {
    return listeners.get(key);
  }

  /**
   * A null key or callback makes the ConcurrentHashMap throw NullPointerException.
   */
  public static void register(Integer key, RewardAdCallback callback) {
    listeners.put(key, callback);
  }

  public static void unregister(Integer key) {
    listeners.remove(key);
  }
}
