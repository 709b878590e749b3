/*
 * Reports rewarded-video results, closes, clicks and failures back to the game, each with a tip
 * string.
 */
package game.ad.callback;

public interface AdCallback {
    /**
     * 视频播放 结果
     */
    void onRewardResult(boolean hasReward, String info);

    /**
     * 视频关闭
     */
    void onAdClosed(String info);

    /**
     * 视频点击
     */
    void onClick(String info);

    /**
     * 视频播放失败
     */
    void onError(String info);
}
