/*
 * Runs a countdown, five seconds by default, that forwards each tick to a listener and reports an
 * ad view once. startTimer builds a CountDownTimer from the current remaining time, so stopping
 * and starting again resumes where it left off. handleAction starts it on a CountdownStartAction
 * and cancels it on a ReleaseAction. Near the end it also posts one delayed extra tick through a
 * main-thread handler, which a ReleaseAction drops too.
 */
package ad.apkdownload;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;
import java.util.Map;

import exposure.TrackerManager;

public class AdCountdown  {

  public static class CountdownStartAction extends AdEvent {

    public AdInfo info;

    public CountdownStartAction(AdInfo info) {
      this.info = info;
    }
  }

  public CountDownTimer timer;
  // 剩余毫秒数
  public long remainingMillis;
  /**
   * Guards the single view report; never reset, so a restarted countdown does not report again.
   */
  public boolean viewReported = false;
  /**
   * True until the one extra delayed tick has been scheduled; never reset either.
   */
  public boolean updatePending = true;

  /**
   * Stays true after onFinish, so the timer cannot start again until stopTimer or cancelTimer
   * clears it.
   */
  public boolean running = false;

  public final CountdownListener listener;

  public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      // Remaining time above one second is passed on unchanged, anything else as 0; e.g. 1500
      // stays 1500 and 900 becomes 0.
      remainingMillis = remainingMillis > 1000L ? remainingMillis : 0L;
      listener.onTick(remainingMillis);
    }
  };

  public interface CountdownListener {

    void onTick(long remainingMillis);

    void onFinish();

    void onError(int errorCode, String errorMsg);

  }

  public AdCountdown(CountdownListener listener) {
    this.listener = listener;
    this.remainingMillis = 5000L;
  }

  /**
   * 开始倒计时
   */
  public final void startTimer(final AdInfo adInfo) {
    if (running) {
      return;
    }
    // Ticks every second starting from whatever remainingMillis holds now.
    timer = new CountDownTimer(remainingMillis, 1000L) {
      @Override
      public void onFinish() {
        remainingMillis = 0L;
        listener.onFinish();
      }

      @Override
      public void onTick(long millisUntilFinished) {
        remainingMillis = millisUntilFinished;
        listener.onTick(millisUntilFinished);
        // Fires on the first tick at or below 2500 ms, once per instance.
        if (millisUntilFinished <= 2500L && !viewReported) {
          viewReported = true;
          Map<String, String> eventParams = new HashMap<>();
          eventParams.put("duration", String.valueOf(2500));
          // Uses the tracker object's pending event when its state asks for new view monitoring,
          // otherwise dispatches the view monitor URLs with a duration of 2500.
          if (adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.state != null && adInfo.tapADTrackerObject.state.monitorNewView) {
            adInfo.tapADTrackerObject.state.onPendingEvent(null);
          } else {
            TrackerManager
                .getInstance()
                .dispatchEvents(adInfo.viewMonitorUrls, eventParams,
                    adInfo.getViewMonitorHeaderListWrapper());
          }
        }
        if (millisUntilFinished <= 2000L && updatePending) {
          updatePending = false;
          Message message = Message.obtain();
          // Delivers one extra onTick a second later through uiHandler, using the clamped
          // remainingMillis at that moment.
          uiHandler.sendMessageDelayed(message, 1000L);
        }
      }
    };
    timer.start();
    running = true;
  }

  /**
   * @return 格式化后的剩余秒数
   */
  public String formatRemaining() {
    // Rounds up to whole seconds with a floor of 1: 4200 ms gives 5 and 0 ms gives 1.
    return Math.max((int) Math.ceil(remainingMillis * 1F / 1000), 1) + " 秒";
  }

  /**
   * 分发倒计时相关的动作
   */
  public void handleAction(AdEvent adAction) {
    if (adAction instanceof CountdownStartAction) {
      // 开始倒计时
      startTimer(((CountdownStartAction) adAction).info);
    } else if (adAction instanceof ReleaseAction) {
      // 断开联系
      stop();
    }
  }

  public void startIfNotRunning(AdInfo adInfo) {
    if (running) {
      return;
    }
    startTimer(adInfo);
  }

  /**
   * Cancels but keeps the timer reference, whereas cancelTimer also drops it.
   */
  public void stopTimer() {
    if (running) {
      timer.cancel();
      running = false;
    }
  }
  /**
   * 释放资源
   */
  public final void stop() {
    cancelTimer();
    uiHandler.removeCallbacksAndMessages(null);
  }

  public final void cancelTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
      running = false;
    }
  }
}
