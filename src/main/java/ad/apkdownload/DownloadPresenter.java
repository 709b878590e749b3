/*
 * Drives one APK download for an ad and reports its lifecycle to registered listeners. Actions
 * arrive through handleAction or as retry events on the shared bus. startDownload creates an
 * ApkDownloadTask whose callbacks, built by createCallback, move the shared state through
 * transitionState, which notifies every listener. When the first attempt fails with error code 7
 * or 0, downloadWithOtherUrl fetches fresh download details and starts a second task. gotoInstall
 * hands the cached file to an install controller and reports the verified result, and release
 * detaches task listeners and disposes subscriptions.
 */
package ad.apkdownload;

import ad.info.AdMaterialRepository;

import ad.info.UninstalledAdStore;

import net.error.ApiException;

import install.ApiService;

import install.InstallController;

import events.RetryDownloadEvent;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.functions.Consumer;

import io.reactivex.disposables.Disposable;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.schedulers.Schedulers;

import utils.ActivityUtils;

import utils.FileRemover;

import utils.FileUriProvider;

import utils.RxBus;

import report.ReportManager;

import reportdata.ReportBuilder;

import exposure.TrackerManager;

public class DownloadPresenter {

  public static final String TAG = "DownloadPresenter";
  /**
   * Used only by downloadWithOtherUrl to fetch replacement download details.
   */
  public final AdMaterialRepository materialRepository = new AdMaterialRepository();
  /**
   * 下载任务集合
   */
  public final Set<ApkDownloadTask> downloadTasks = new HashSet<>();
  /**
   * 当前下载状态
   */
  public volatile State state = State.DEFAULT;

  /**
   * 订阅集合
   */
  public final CompositeDisposable disposables = new CompositeDisposable();
  /**
   * 当前的下载任务
   */
  public ApkDownloadTask downloadTask;
  /**
   * Context 弱引用
   */
  public WeakReference<Context> contextRef;
  /**
   * Receives every state change, progress value and install result; the constructor's listener
   * comes first and nothing here removes entries.
   */
  public final List<DownloadListener> listeners = new ArrayList<>();
  /**
   * Last value reported by a task's onProgress; it is not reset when a download restarts.
   */
  public int progress = 0;
  /**
   * Set only after an install is reported successful and checkInstalled also confirms it.
   */
  public boolean installed = false;

  /**
   * Bus subscription created in the constructor and disposed by release.
   */
  public Disposable retrySubscription = null;

  public DownloadPresenter(Context context, DownloadListener listener) {
    contextRef = new WeakReference<>(context);
    // A retry event acts only when its data map holds an ad_info entry whose trackId equals that
    // of the current task's ad; events for other ads, or arriving before any task exists, are
    // ignored.
    retrySubscription = RxBus.getInstance()
        .toObservable(RetryDownloadEvent.class)
        .subscribe(new Consumer<RetryDownloadEvent>() {
          @Override
          public void accept(RetryDownloadEvent retryDownloadEvent) throws Exception {
            TapADLogger.d("retryDownload start");
            // Errors while handling an event are logged here instead of propagating out of the
            // consumer.
            try {
              if (retryDownloadEvent.getData() != null) {
                if (retryDownloadEvent.getData().containsKey("ad_info")) {
                  AdInfo adInfo = (AdInfo) retryDownloadEvent.getData().get("ad_info");
                  if (downloadTask != null && downloadTask.getAdInfo() != null && downloadTask.getAdInfo().trackId != null && adInfo != null && downloadTask.getAdInfo().trackId.equals(adInfo.trackId)) {
                    if (adInfo.appInfo != null && adInfo.appInfo.appName != null && adInfo.appInfo.appName.length() > 0) {
                      TapADLogger.d("retryDownload adInfo:["
                          + "trackId=" + adInfo.trackId
                          + ",appName=" + adInfo.appInfo.appName
                          + "]");
                    }
                    // Retries with the current task's AdInfo, not the object carried by the event,
                    // though both share the trackId.
                    retryDownload(downloadTask.getAdInfo());
                  }
                }
              }
            } catch (Throwable e) {
              StringBuilder stringBuilder = new StringBuilder();
              stringBuilder.append("[cause=" + e.getCause());
              stringBuilder.append(",message:" + e.getMessage());
              TapADLogger.d("retryDownload error:" + stringBuilder.toString());
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(@NonNull Throwable throwable) throws Exception {
            String msg = "no error message";
            if (throwable != null) {
              msg = throwable.getMessage();
            }
            TapADLogger.d("receiver retry download error:" + msg);
          }
        });
    listeners.add(listener);
  }

  public void addListener(DownloadListener listener) {
    listeners.add(listener);
  }

  public interface DownloadListener {

    void onStarted();

    void onProgress(int progress);

    void onComplete();

    void onError();

    void onInstalled();

    void onInstallFailed();


  }


  /**
   * Builds the task callback; normal is true for the first attempt and false for the attempt with
   * other URLs, which changes the log label and decides whether an error falls back again.
   */
  public final ApkDownloadTask.ApkDownloadListener createCallback(AdInfo adInfo, boolean normal) {
    String fromMethod = getActionName(normal);
    return new ApkDownloadTask.ApkDownloadListener() {
      @Override
      public void onSuccess(File file) {
        TapADLogger.d(TAG + " " + fromMethod + " onSuccess:" + file.getName());
        transitionState(state, State.COMPLETE);
        // Clears the listener of whichever task the downloadTask field holds at this moment.
        downloadTask.clearListener();
      }

      @Override
      public void onFailure(int code, String msg) {
        reportDownloadFailure(adInfo, code, msg, fromMethod);

      }

      @Override
      public void onProgress(int value) {
        TapADLogger.d(TAG + " " + fromMethod  + " onProgress:" + value);
        // Stored before fanning out, so getProgress matches what listeners last saw.
        progress = value;
        for (DownloadListener listener : listeners) {
          listener.onProgress(value);
        }
      }

      @Override
      public void onError(int errorCode, Exception e) {
        TapADLogger.e("DownloadPresenter " + fromMethod + " onFail:(" +
            "code:" + errorCode + ",e:" + (e != null ? e.getCause() : "") + ")");
        // 首次下载出现错误码 7 或 0 时改用其他下载地址
        if (normal && (errorCode == 7 || errorCode == 0)) {
          // State stays STARTED and no listener hears an error here; the fallback callback is
          // built with normal false, so a second error ends in ERROR and the fallback runs at most
          // once per started download.
          downloadWithOtherUrl(adInfo);
        } else {
          // Moves STARTED to ERROR and notifies onError; from any other state the call changes
          // nothing.
          transitionState(state, State.ERROR);
          downloadTask.clearListener();
        }
      }
    };
  }

  public final String getActionName(boolean normal) {
    return normal ? "startDownload" : "downloadWithOtherUrl";
  }

  /**
   * Concatenates each entry's toString with no separator, e.g. two entries a and b give [ab] and
   * an empty list gives [].
   */
  public final String formatUrls(List<ApkUrlInfo> urls) {
    StringBuilder urlText = new StringBuilder();
    urlText.append('[');
    for (int i = 0; i < urls.size(); i++) {
      ApkUrlInfo urlInfo = urls.get(i);
      urlText.append(urlInfo);
    }
    urlText.append(']');
    return urlText.toString();
  }

  // 取消下载
  public final void cancelDownload() {
    // Reads the remote switch, defaulting to -1; only when it equals the disabled value is the
    // cancel ignored. State is not changed by this method.
    int cancelableSwitch = config.PreferenceStore.getInstance().get("download_cancelable_switch", Integer.class, Integer.valueOf(-1));
    if (cancelableSwitch == Constants.SwitchValue.DISABLED) {
      return;
    }
    if (downloadTask != null) {
      downloadTask.cancelDownload();
    }
  }

  /**
   * Allowed moves are DEFAULT to STARTED, STARTED to COMPLETE or ERROR, and ERROR to STARTED; each
   * sets state and notifies every listener, while any other pair, such as COMPLETE to STARTED, is
   * dropped silently. Callers pass the current state as fromState.
   */
  public final void transitionState(State fromState, State toState) {
    if (fromState == State.DEFAULT) {
      if (toState == State.STARTED) {
        state = toState;
        for (DownloadListener listener : listeners) {
          listener.onStarted();
        }
      }
    } else if (fromState == State.STARTED) {
      if (toState == State.COMPLETE) {
        state = toState;
        for (DownloadListener listener : listeners) {
          listener.onComplete();
        }
      } else if (toState == State.ERROR){
        state = toState;
        for (DownloadListener listener : listeners) {
          listener.onError();
        }
      }
    } else if (fromState == State.ERROR) {
      if (toState == State.STARTED) {
        state = toState;
        for (DownloadListener listener : listeners) {
          listener.onStarted();
        }
      }
    }
  }

  /**
   * 开始下载
   */
  public final void startDownload(StartAction action) {
    // Only a running download blocks a new start; DEFAULT, COMPLETE and ERROR all proceed. From
    // COMPLETE, transitionState ignores the move, so listeners get no onStarted unless
    // retryDownload has reset state first.
    if (this.state.equals(State.STARTED)) {
      TapADLogger.d("Download in progress. Pls not start multiple times");
      return;
    }
    // Download-start monitor URLs are dispatched before the task exists, on every start including
    // retries.
    TrackerManager
        .getInstance()
        .dispatchEvents(action.info.downloadStartMonitorUrls, null,
            action.info.getDownloadStartMonitorHeaderListWrapper());
    downloadTask = new ApkDownloadTask(contextRef.get(), action.info, true);
    downloadTask.setListener(createCallback(action.info, true));
    // Kept in the set so release can detach it later; earlier tasks stay in the set too.
    downloadTasks.add(downloadTask);
    // Listeners receive onStarted before the task's startDownload is called.
    transitionState(state, State.STARTED);
    downloadTask.startDownload();
  }




  /**
   * 分发下载相关的动作
   */
  public void handleAction(AdEvent adAction) {
    // Actions of any other type, such as CountdownStartAction, are ignored.
    if (adAction instanceof StartAction) {
      // 开始下载
      startDownload((StartAction) adAction);
    } else if (adAction instanceof ReleaseAction) {
      // 断开联系
      release();
    } else if (adAction instanceof InstallAction) {
      // 跳转到安装界面
      gotoInstall(((InstallAction) adAction).info);
    } else if (adAction instanceof RetryAction) {
      //  重新下载
      retryDownload(((RetryAction) adAction).info);
    } else if (adAction instanceof CancelAction) {
      // 取消下载
      cancelDownload();
    }
  }

  /**
   * Only tasks created after this call use the new context.
   */
  public void setContext(Context context) {
    this.contextRef = new WeakReference<>(context);
  }

  public static class StartAction extends AdEvent {

    public AdInfo info;

    public StartAction(AdInfo info) {
      this.info = info;
    }
  }

  public static class InstallAction extends AdEvent {

    public AdInfo info;

    public InstallAction(AdInfo info) {
      this.info = info;
    }

  }

  public static class CancelAction extends AdEvent {

    public CancelAction() {
    }
  }

  public static class RetryAction extends AdEvent {

    public AdInfo info;

    public RetryAction(AdInfo info) {
      this.info = info;
    }
  }

  /**
   * A new task is created at once, but its listener is attached and it is started only after the
   * replacement details arrive on the main thread; a failed fetch moves state to ERROR instead.
   */
  public final void downloadWithOtherUrl(final AdInfo adInfo) {
    TapADLogger.d("download With OtherUrl");
    downloadTask = new ApkDownloadTask(contextRef.get(), adInfo, true);
    Disposable disposable = materialRepository.fetchAdMaterial(adInfo.appInfo.downloadInfoUrl)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ApkInfoDetails>() {
          @Override
          public void accept(ApkInfoDetails apkInfo) {
            // Overwrites the ad's URL list, size, MD5 and package name in place, so later reads of
            // this AdInfo see the fetched values.
            adInfo.appInfo.apkUrls = apkInfo.apkUrlInfoList;
            adInfo.appInfo.apkSize = apkInfo.size;
            adInfo.appInfo.apkMd5 = apkInfo.md5;
            adInfo.appInfo.packageName = apkInfo.identifier;
            downloadTask.setListener(createCallback(adInfo, false));
            downloadTasks.add(downloadTask);
            // After a first-attempt error the state is still STARTED, so this call is a no-op and
            // listeners see no second onStarted.
            transitionState(state, State.STARTED);
            downloadTask.startDownload();
          }
        }, new Consumer<Throwable>() {

          @Override
          public void accept(Throwable throwable) {
            TapADLogger.e("DownloadPresenter downloadWithOtherUrl onFail:" + throwable.getMessage());
            transitionState(state, State.ERROR);
            downloadTask.clearListener();
          }
        });
    // Added so release disposes a fetch still in flight.
    disposables.add(disposable);
  }

  public final void reportDownloadFailure(AdInfo adInfo, int code, String msg, String fromMethod) {

    // Any exception while building the log or report, such as a null trackBackData or URL list, is
    // swallowed, so reporting a failure never throws into the task callback.
    try {
      TapADLogger.d("DownloadPresenter " + fromMethod + " onFail:(" +
          "\ncode:" + code + "\n,type:sdk_download" +
          "\n,message:" + msg + "\n,mediaId:" + adInfo.mediaId + "\n,spaceId:" + adInfo.spaceId +
          "\n,trackId:" + adInfo.trackId + "\n,requestId:" + adInfo.trackBackData.requestId +
          "\n,requestUuid:" + adInfo.trackBackData.requestUUID + "\n,fromMethod:" + fromMethod +
          "\n,downloadUrls:" + formatUrls(adInfo.appInfo.apkUrls) + ")");

      ReportBuilder reportBuilder = new ReportBuilder();
      reportBuilder.setMediaId(adInfo.mediaId).
          setSpaceId(adInfo.spaceId).
          setCode(code).
          setMessage(msg).
          setRequestId(adInfo.trackBackData.requestId).
          setRequestUuid(adInfo.trackBackData.requestUUID).
          setTrackId(adInfo.trackId).
          setFromMethod(fromMethod).
          setDownloadUrls(formatUrls(adInfo.appInfo.apkUrls)).
          setType("1").
          setSampleRatio(adInfo.sampleRatioDownload);
      ReportManager.getInstance().event(268435471).report(reportBuilder);
    } catch (Exception e) {

    }
  }


  public State getState() {
    return state;
  }


  public int getProgress() {
    return progress;
  }

  /**
   * 安装APK
   */

  public final void gotoInstall(final AdInfo info) {
    // Clears the stored uninstalled-ad data first, even when no install follows.
    UninstalledAdStore.clear();
    final Activity activity = ActivityUtils.getActivity(contextRef.get());
    TapADLogger.d("gotoInstall internal");
    if (activity != null) {
      final File file = ApkDownloadTask.getCacheFile(activity, info);
      // Without an Activity or an existing cache file the method returns without notifying any
      // listener; the same holds when no install controller is created.
      if (file.exists()) {
        TapADLogger.d("gotoInstall internal:" + file.getAbsolutePath());
        final InstallController installController =
            ApiService.createInstallController(activity, file, info);
        if (installController != null) {
          installController.setCallback(new InstallController.InstallCallback() {
            @Override
            public void onResult(boolean success) {
              TapADLogger.d("DownloadPresenter" + " installController:" + success);
              // A reported success counts only if checkInstalled also confirms it; otherwise
              // control falls through to onInstallFailed.
              if (success) {
                // 校验安装
                if (FileRemover
                        .checkInstalled(activity, FileUriProvider.getUri(activity, file))) {
                  TapADLogger.d("DownloadPresenter" + " installController installed");
                  for (DownloadListener listener : listeners) {
                    listener.onInstalled();
                  }
                  AppOpenDialogManager.getInstance().showReminder(activity, info);
                  installed = true;
                  return;
                }
              }
              TapADLogger.d("DownloadPresenter" + " install fail");
              for (DownloadListener listener : listeners) {
                listener.onInstallFailed();
              }
            }
          });
        }
      }
    }
  }
  /**
   * 重新下载
   */
  public final void retryDownload(AdInfo adInfo) {
    // clear download state
    state = State.DEFAULT;
    // Forcing DEFAULT lets startDownload pass its running check and fire onStarted through the
    // DEFAULT to STARTED move, whatever state came before.
    startDownload(new StartAction(adInfo));
  }

  public boolean isInstalled() {
    return installed;
  }

  /**
   * 释放资源
   */
  public final void release() {
    // Detaches every task that was started, then disposes pending fetches and the retry
    // subscription; the listener list itself is kept.
    for (ApkDownloadTask task : downloadTasks) {
      task.clearListener();
    }
    downloadTasks.clear();
    if (!disposables.isDisposed()) {
      disposables.dispose();
    }
    if (retrySubscription != null && !retrySubscription.isDisposed()) {
      retrySubscription.dispose();
    }
  }

  /**
   * Changed only through transitionState, except that retryDownload resets it to DEFAULT directly.
   */
  public enum State {
    // 默认
    DEFAULT,
    // 下载中
    STARTED,
    // 下载完成
    COMPLETE,
    // 下载失败
    ERROR,
  }


}
