/*
 * Runs the countdowns of a rewarded video ad and turns playback progress into tracking, reward and
 * state changes. Playback events enter through onEvent: PlayEvent starts a one-second
 * CountDownTimer from remainingMs, StopEvent or PauseEvent cancels it, and CompleteEvent starts a
 * two-second end timer. Each video tick reports watch progress at fixed marks, requests reward
 * verification at 90% of the incentive time and calls onReward at the full incentive time. When
 * the video timer finishes, complete() moves to COMPLETE and starts the end timer, whose finish
 * calls end() for the closable END state that getCountdownLabels turns into text.
 */
package ad.apkdownload;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ad.info.RewardVerifier;

import exposure.TrackerManager;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.functions.Consumer;

import io.reactivex.schedulers.Schedulers;

public class VideoAdController {

    private final long totalMs;
    // 当前剩余时长
    private long remainingMs;
    private WeakReference<Context> contextRef;

    private VideoAdListener listener;

    private final RewardVerifier rewardLoader = new RewardVerifier();
    private final CompositeDisposable rewardDisposable = new CompositeDisposable();

    private CountDownTimer videoTimer;
    private CountDownTimer endTimer;
    /**
     * Milliseconds left on the end countdown; the label shows this instead of remainingMs while
     * state is COMPLETE.
     */
    private long countdownMs;

    private volatile AdState state;                  // 当前状态
    private boolean completed = false;             // complete() 幂等保护
    /**
     * Each allows one extra handler tick near the end of its timer; it is cleared once that
     * message is queued and never re-armed.
     */
    private boolean videoWarningArmed = true;
    private boolean endWarningArmed = true;

    private long endDurationMs;

    /**
     * Set once playback is reported finished; after that no progress marks are sent and onFinish
     * skips its own final report.
     */
    private boolean finished = false;

    private final AdRequest request;

    private final AdInfo adInfo;
    private final TapAdConfig config;

    private boolean rewardIssued;

    /**
     * Watch-progress marks in milliseconds; each is removed once reported, so a mark fires at most
     * once even after a pause and restart.
     */
    private final Set<Long> rewardSteps = new HashSet<>(Arrays.asList(
            5000L, 10_000L, 20_000L, 30_000L
    ));

    private boolean playedToEnd;

    /**
     * Adds one tick one second after a timer's first tick at or below 2000 ms, so the display
     * steps down once more; what 1 drives the video countdown, what 2 the end countdown. Values of
     * 1000 or less become 100 rather than zero, e.g. 1950 becomes 950 and 900 becomes 100.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                remainingMs = remainingMs > 1000L ? remainingMs - 1000L : 100L;
                listener.onTick(remainingMs);
            } else if (msg.what == 2) {
                countdownMs = countdownMs > 1000L ? countdownMs - 1000L : 100L;
                listener.onEndTick(countdownMs);
            }
        }
    };

    public VideoAdController(Context context,
                             VideoAdListener listener,
                             long totalMs,
                             AdRequest request,
                             AdInfo adData,
                             TapAdConfig config) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.remainingMs = totalMs;
        this.totalMs = totalMs;
        this.request = request;
        this.adInfo = adData;
        // A zero renderStyles.skippable starts the ad unskippable; any other value makes it skippable
        // from the start.
        this.state = adData.renderStyles.skippable == 0 ? AdState.DEFAULT : AdState.SKIPPABLE;
        this.rewardIssued = false;
        this.playedToEnd = false;
        this.config = config;
    }

    // ================= 对外 API =================

    /**
     * 获取当前用于显示的文本：
     * 左侧：倒计时文字，例如 "17 秒"；
     * 右侧：可跳过或播放完成后为跳过文字，否则为 ""（不显示）；
     * 结束后左侧为 ""，右侧为关闭文字。
     *
     * @return Pair.first = 左侧紧凑文本，Pair.second = 右侧按钮文本（可能为空）
     */
    public Pair<String, String> getCountdownLabels() {
        String compact;
        String skip = "";

        long displayMs = (state == AdState.COMPLETE) ? countdownMs : remainingMs;

        // END returns before the seconds text is built, so the left side is empty and the right
        // side shows close, or is empty if the Context has been collected.
        if (state == AdState.END) {
            return Pair.create("", contextRef.get() != null ? contextRef.get().getString(R.string.tapad_btn_close): "");
        }

        if (state == AdState.SKIPPABLE || state == AdState.SKIPPABLE_REWARDED || state == AdState.COMPLETE) {
            skip = contextRef.get() != null ? contextRef.get().getString(R.string.tapad_btn_skip) : "";
        }
        // Seconds round up, so 1200 ms shows "2 秒" and exactly 0 shows "0 秒".
        compact = ((int) Math.ceil(displayMs * 1.0f / 1000f)) + " 秒";
        return Pair.create(compact, skip);
    }

    /**
     * Any other AdEvent is ignored. Stopping or pausing nulls the video timer, so the next
     * PlayEvent builds a new one from the current remainingMs.
     */
    public void onEvent(AdEvent event) {
        if (event instanceof PlayEvent) {
            startVideoTimer();
        } else if (event instanceof StopEvent || event instanceof PauseEvent) {
            cancelVideoTimer();
        } else if (event instanceof ReleaseAction) {
            // Release stops both countdowns and their queued extra ticks as well.
            cancelVideoTimer();
            cancelEndTimer();
            handler.removeCallbacksAndMessages(null);
            disposeRewardLoader();
        } else if (event instanceof CompleteEvent) {
            startEndTimer();
        }
    }

    /**
     * 根据已播放时长动态计算剩余激励时间，最少为 1 秒
     */
    public int getRemainingIncentiveSeconds() {
        // 已播放秒数
        int playedSec = (int) ((totalMs - remainingMs + 1000) / 1000);
        // Played seconds count one ahead, e.g. totalMs 30000 and remainingMs 24500 give (5500 +
        // 1000) / 1000 = 6, so an incentiveTime of 15 leaves 9.
        int remaining = adInfo.incentiveTime - playedSec;
        return Math.max(remaining, 1);
    }

    public AdState getState() {
        return state;
    }

    /**
     * The video timer's onFinish calls this; repeated calls return at once because completed is
     * set after the end timer starts.
     */
    public void complete() {
        if (completed) return;
        remainingMs = 0;
        state = AdState.COMPLETE;
        if (listener != null) {
            listener.onTick(0);
            listener.onFinished();
            cancelVideoTimer();
        }
        startEndTimer();
        this.completed = true;
    }

    /**
     * Called from the end timer's onFinish; zeroes the end countdown, moves to END so labels show
     * close, and drops the finished timer.
     */
    public void end() {
        countdownMs = 0;
        state = AdState.END;
        if (endTimer != null) {
            cancelEndTimer();
        }
        listener.onEndTick(0);
    }

    // ================= 内部逻辑 =================

    private void cancelEndTimer() {
        if (endTimer != null) {
            endTimer.cancel();
            endTimer = null;
        }
    }

    private void cancelVideoTimer() {
        if (videoTimer != null) {
            videoTimer.cancel();
            videoTimer = null;
        }
    }

    private void disposeRewardLoader() {
        if (!rewardDisposable.isDisposed()) {
            rewardDisposable.dispose();
        }
    }

    private void startEndTimer() {
        // countdownMs resets to 2000 on every call, but a timer is built only when none exists, so
        // calls from both complete() and CompleteEvent do not restart a running one.
        this.endDurationMs = 2_000L;
        this.countdownMs = endDurationMs;
        if (endTimer == null) {
            endTimer = new CountDownTimer(endDurationMs, 1000) {

                @Override
                public void onFinish() {
                    end();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    countdownMs = millisUntilFinished;
                    listener.onEndTick(millisUntilFinished);
                    // The first tick of a 2000 ms timer already meets this, so the extra handler
                    // tick is queued right away.
                    if (millisUntilFinished <= 2000 && endWarningArmed) {
                        endWarningArmed = false;
                        Message m = Message.obtain();
                        m.what = 2;
                        handler.sendMessageDelayed(m, 1000);
                    }
                }
            };
            endTimer.start();
        }
    }

    private void startVideoTimer() {
        if (videoTimer == null) {
            // Starting from remainingMs rather than totalMs lets a timer rebuilt after a pause
            // continue where playback stopped.
            videoTimer = new CountDownTimer(remainingMs, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingMs = millisUntilFinished;

                    // 已播放时长，按整秒加一计
                    long played = totalMs - remainingMs + 1000L;
                    // Rounds down to a whole second to match the marks: with totalMs 30000, a tick
                    // at 25900 gives played 5100 and durationMs 5000, a mark, while 24800 gives
                    // 6000, which is not.
                    final long durationMs = played / 1000L * 1000L;

                    if (rewardSteps.contains(durationMs) && !finished) {
                        rewardSteps.remove(durationMs);
                        final Map<String, String> params = new HashMap<>();

                        // Playback counts as finished when played is within 500 ms of the first
                        // video's duration, which is in seconds and scaled by 1000 here.
                        finished = Math.abs(played - adInfo.materialInfo.videoInfoList.get(0).duration * 1000) < 500;

                        params.put("duration", durationMs + "");
                        params.put("is_finished", (finished ? 1 : 0) + "");
                        params.put("finished", (finished ? 1 : 0) + "");

                        TrackerManager.getInstance()
                                .dispatchEvents(adInfo.videoViewMonitorUrls,
                                        params, adInfo.getVideoViewMonitorHeaderListWrapper());

                        if (listener != null && finished) {
                            listener.onPlayEnd();
                        }
                    }

                    // Verification is requested once, at 90% of the incentive time, e.g. 27000 ms
                    // for incentiveTime 30; it is subscribed on Schedulers.io() and observed
                    // on the main-thread scheduler.
                    if (played >= (int)(adInfo.incentiveTime * 0.9f * 1000f) && !rewardIssued) {
                        rewardIssued = true;

                        rewardDisposable.add(rewardLoader.requestRewardVerify(request, adInfo, config)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<RewardResult>() {
                                        @Override
                                        public void accept(RewardResult rewardResult) throws Exception {

                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {

                                        }
                                    }));
                    }

                    // onReward fires once, at the full incentive time, e.g. 30000 ms for
                    // incentiveTime 30.
                    if (played >= adInfo.incentiveTime * 1000L && !playedToEnd) {
                        playedToEnd = true;
                        listener.onReward();
                    }

                    // From 30 s played on, every tick sets a skippable state: SKIPPABLE when
                    // renderStyles.skippable is zero, otherwise SKIPPABLE_REWARDED.
                    if (played >= 30_000L) {
                        state = adInfo.renderStyles.skippable == 0 ? AdState.SKIPPABLE : AdState.SKIPPABLE_REWARDED;
                    }

                    listener.onTick(millisUntilFinished);
                    if (millisUntilFinished <= 2000 && videoWarningArmed) {
                        videoWarningArmed = false;
                        Message m = Message.obtain();
                        m.what = 1;
                        handler.sendMessageDelayed(m, 1000);
                    }
                }

                @Override
                public void onFinish() {
                    // Grants the reward at the end even if no tick reached the incentive time,
                    // such as when the timer is shorter than it.
                    if (!playedToEnd) {
                        playedToEnd = true;
                        listener.onReward();
                    }

                    // If no tick reported playback finished, a final report goes out with the
                    // elapsed duration and both finished flags set to 1, followed by onPlayEnd.
                    if (!finished) {
                        final long durationMs = (totalMs - remainingMs + 1000L) / 1000L * 1000L;

                        final Map<String, String> params = new HashMap<>();

                        params.put("duration", durationMs + "");
                        params.put("is_finished", "1");
                        params.put("finished", "1");

                        TrackerManager.getInstance()
                                .dispatchEvents(adInfo.videoViewMonitorUrls, params,
                                        adInfo.getVideoViewMonitorHeaderListWrapper());

                        if (listener != null) {
                            listener.onPlayEnd();
                        }

                        finished = true;
                    }
                    complete();
                }
            };
            videoTimer.start();
        }
    }

    /**
     * 广告生命周期接口
     */
    public interface VideoAdListener {
        void onPlayStart();
        /**
         * 倒计时更新
         *
         * @param remainingMs 当前剩余的毫秒数
         */
        void onTick(long remainingMs);

        void onEndTick(long remainingMs);

        /**
         * 倒计时完成回调.
         */
        void onFinished();

        void onPlayEnd();

        void onError(int errorCode, String errorMessage);

        void onReward();
    }

    // 当前广告状态
    public enum AdState {
        /**
         * 默认状态
         */
        DEFAULT,
        /**
         * 可跳过
         */
        SKIPPABLE,
        /**
         * 可跳过且激励
         */
        SKIPPABLE_REWARDED,
        /**
         * 播放完成
         */
        COMPLETE,
        /**
         * 结束，可关闭
         */
        END
    }

    /**
     * Marker events carrying no data; onEvent tells them apart only by class.
     */
    public static class CompleteEvent extends AdEvent {

    }

    public static class StopEvent extends AdEvent {

    }

    public static class PlayEvent extends AdEvent {

    }

    public static class PauseEvent extends AdEvent {

    }
}
