/*
 * Downloads an ad's APK with OkDownload into a shared external cache directory, tries the ad's
 * URLs in order, and checks size and MD5 before reporting success. startDownload removes a stale
 * cached copy and checks the URL, the network and free storage (storage off the main thread
 * through RxJava). It then registers downloadListener, plus an optional CacheTask, with the
 * process-wide TaskListenerRegistry and enqueues the task. The listener's progress and taskEnd
 * callbacks, and onTaskEnd, turn library events into Messages for mainHandler, which passes them
 * to the external ApkDownloadListener on the main thread. A one-second Timer cancels a stalled
 * download, and an error while online or a file that fails checks moves urlIndex forward through
 * requestNextUrl.
 */
package ad.apkdownload;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.UnifiedListenerManager;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Pair;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ad.info.UninstalledAdStore;

import core.AppContext;

import cache.CacheTask;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import utils.FileUriProvider;
import utils.PackageUtils;
import utils.UserAgentProvider;

// APK 下载任务
public class ApkDownloadTask {

    /**
     * May be null. mainHandler drops messages that arrive while it is null, and startDownload
     * skips its direct failure calls in that case.
     */
    public ApkDownloadListener listener; //给外部的回调接口
    /**
     * Holds the application context so network checks, broadcasts and storage lookups don't depend
     * on the caller's component.
     */
    public final Context appContext; // Application Context for internal operations
    public final AdInfo adInfo;
    /**
     * Position in adInfo.appInfo.apkUrls of the URL in use. getNextValidUrl only moves it forward
     * to the first unexpired entry, and requestNextUrl steps past a failed one. Nothing sets it
     * back.
     */
    public int urlIndex = 0;
    /**
     * When true, startDownload also registers a CacheTask as a listener on the download.
     */
    public boolean replaceExisting = false;
    /**
     * MSG_* values go in Message.what for mainHandler. For MSG_FAILURE, arg1 holds the code: 0 no
     * valid URL, 1 offline, 4 busy, 5 pre-allocation failed, 6 canceled, 7 other error. The
     * storage failure passes code 2 directly.
     */
    public static final int MSG_SUCCESS = 1;
    public static final int MSG_PROGRESS = 2;
    /**
     * Passed straight to the listener by startDownload's early checks. They use the same numbers
     * as the arg1 values 0 and 1 that taskEnd and onTaskEnd post.
     */
    public static final int ERROR_NO_VALID_URL = 0;
    public static final int ERROR_NO_NETWORK = 1;
    /**
     * Mode 1 forces replaceExisting, and makes startDownload return instead of attaching to an
     * identical task that is already running.
     */
    public int downloadMode = 0;
    public static final int MSG_END_RESULT = 3;
    public static final int MSG_FAILURE = -1;
    /**
     * Rebuilt by each canStartTask call, so after a URL switch it refers to the task for the
     * newest URL. The timer and getTaskInfo read it.
     */
    public DownloadTask downloadTask;

    /**
     * Callbacks posted through mainHandler run on the main thread. startDownload's no-URL and
     * no-network failures are called directly on the thread that called it. Each failure calls
     * onFailure and then onError with the same code.
     */
    public interface ApkDownloadListener {
        void onFailure(int code, String msg);

        void onError(int code, @Nullable Exception e);

        void onSuccess(File file);

        void onProgress(int progress);
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Epoch seconds at construction. getNextValidUrl adds it to small expire values.
     */
    public final long createdAtSeconds = System.currentTimeMillis() / 1000;

    // 生成应用内统一格式的缓存文件名字段：包名_md5_应用名.apk（缓存扫描与清理按 .apk 后缀查找）
    public static String buildFileName(@NonNull AdInfo adInfo) {
        // Example: package com.example.game, md5 abc123, name My/Game gives
        // com.example.game_abc123_My_Game.apk. A null field becomes the text null through string
        // concatenation.
        AppInfo appInfo = adInfo.appInfo;
        return toFileNamePart(appInfo.packageName) + "_" + toFileNamePart(appInfo.apkMd5) + "_" + toFileNamePart(appInfo.appName) + ".apk";
    }

    /**
     * Replaces both slash kinds and the platform separator, so no field can add a directory level
     * to the path. A null part stays null.
     */
    private static String toFileNamePart(String part) {
        if (part == null) {
            return null;
        }
        return part.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }

    /**
     * Uses the same directory and name that canStartTask gives the DownloadTask, so it points at
     * the file the download writes.
     */
    public static File getCacheFile(@NonNull Context context, @NonNull AdInfo adInfo) {
        String path = getCacheDirPath(context) + File.separator + buildFileName(adInfo);
        return new File(path);
    }

    /**
     * Skips null entries and entries whose url is null or empty, and keeps the order of the rest.
     */
    public static List<String> extractUrls(List<ApkUrlInfo> apkUrls) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < apkUrls.size(); i++) {
            ApkUrlInfo urlInfo = apkUrls.get(i);
            if (urlInfo != null && urlInfo.url != null && urlInfo.url.length() > 0) {
                urls.add(apkUrls.get(i).url);
            }
        }
        return urls;
    }

    /**
     * Only acts once startDownload has built a task. The library's CANCELED end is then reported
     * through taskEnd as failure code 6.
     */
    public void cancelDownload() {  //取消下载
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    public void setListener(ApkDownloadListener listener) {
        TapADLogger.d("ApkDownload set listener");
        this.listener = listener;
    }

    /**
     * Later messages are dropped in mainHandler. The download itself keeps running.
     */
    public void clearListener() {
        listener = null;
    }

    /**
     * Resolves the static cache directory and builds downloadListener up front, so both exist
     * before startDownload registers anything.
     */
    public ApkDownloadTask(@NonNull Context context, @NonNull AdInfo adInfo, boolean replaceExisting) {
        this.adInfo = adInfo;
        this.replaceExisting = replaceExisting;
        this.appContext = context.getApplicationContext(); // Store application context
        initCachePath(context);
        initTaskListener();
    }

    /**
     * Mode 1 turns on replaceExisting. Other modes keep the default false.
     */
    public ApkDownloadTask(@NonNull Context context, @NonNull AdInfo adInfo, int downloadMode) {
        this.adInfo = adInfo;
        if (downloadMode == 1) {
            this.replaceExisting = true;
        }
        this.downloadMode = downloadMode;
        this.appContext = context.getApplicationContext(); // Store application context
        initCachePath(context);
        initTaskListener();
    }

    /**
     * Example: the URLs are [A expired, B, C] and B at index 1 fails. urlIndex becomes 2, C is
     * unexpired, and startDownload runs again with its network and storage checks, returning true.
     * Past the end of the list it returns false, and the caller reports the failure.
     */
    public final boolean requestNextUrl() {
        urlIndex++;
        ApkUrlInfo next = getNextValidUrl();
        if (next != null && !TextUtils.isEmpty(next.url)) {
            TapADLogger.d("APKDownload start download from requestNextUrl");
            startDownload();
            return true;
        }
        return false;
    }


    public static final String TAG = "APKDownload";
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * posts. The listener is read when the message is handled, not when it is sent.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int code = msg.what;
            if (listener == null) {
                TapADLogger.d("APKDownload download " + code + " apkDownloadListener is null");
                return;
            }

            switch (code) {
                case MSG_SUCCESS:
                    // The absolute path set by onTaskEnd. It is the empty string when the task had
                    // no file.
                    String filePath = (String) msg.obj;
                    listener.onSuccess(new File(filePath));
                    TapADLogger.d("ApkDownload handleMessage DOWNLOAD_SUCCESS");
                    break;
                case MSG_PROGRESS:
                    // Values 0 to 99 come from progress. The value 100 comes only from
                    // dealMessage.
                    int progress = msg.arg1;
                    listener.onProgress(progress);
                    break;
                case MSG_FAILURE:
                    try {
                        int errorCode = msg.arg1;
                        // 预分配失败时 obj 为描述字符串，不是异常
                        Exception exception = msg.obj instanceof Exception ? (Exception) msg.obj : null;
                        // Takes the class name from obj even when obj is the pre-allocation
                        // String, so onError then receives null.
                        String className = msg.obj != null ? msg.obj.getClass().getName() : "no exception class";
                        String errorMsg = "message:" + (exception != null ? exception.getMessage() : "no exception message") + ",class:" + className;

                        // onFailure runs before onError. A throw from either is swallowed, so
                        // onError is skipped if onFailure throws.
                        listener.onFailure(errorCode, errorMsg);
                        listener.onError(errorCode, exception);
                    } catch (Throwable e) {
                        // Ignore exceptions from publishing to listeners to avoid crash
                    }
                    break;
                case MSG_END_RESULT:
                    // Posted only by sendEndResult. It is delivered as onFailure with code 3
                    // whether or not the file was valid.
                    if (msg.obj instanceof String) {
                        String endResult = msg.obj.toString();
                        listener.onFailure(MSG_END_RESULT, endResult);
                    }
                    break;
            }
        }
    };

    /**
     * Fills the static cacheDirPath, which canStartTask reads directly instead of calling
     * getCacheDirPath.
     */
    public final void initCachePath(Context context) {
        getCacheDirPath(context);
    }

    /**
     * Shared by every instance and set once. It stays null when neither external directory exists,
     * and the next getCacheDirPath call tries again.
     */
    public static String cacheDirPath;

    public static String getCacheDirPath(Context context) {
        // Prefers the external cache directory and falls back to the external files directory.
        if (TextUtils.isEmpty(cacheDirPath)) {
            File externalCacheDir = context.getApplicationContext().getExternalCacheDir();
            File externalFilesDir;
            if (externalCacheDir == null) {
                externalFilesDir = context.getApplicationContext().getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    cacheDirPath = externalFilesDir.getAbsolutePath();
                }
            } else {
                cacheDirPath = externalCacheDir.getAbsolutePath();
            }
        }

        return cacheDirPath;
    }

    /**
     * Created lazily once per instance and reused for every URL retry.
     */
    public final void initCacheTask(Context context) {
        if (cacheTask == null) {
            cacheTask = new CacheTask(context, adInfo);
            cacheTask.init();
        }
    }

    public CacheTask cacheTask;

    /**
     * A single listener instance serves every DownloadTask this object builds. The registry
     * detaches it by identity, so it must not be replaced between register and unregister.
     */
    public final void initTaskListener() {
        if (downloadListener == null) {
            downloadListener = new DownloadListener4WithSpeed() {
                @Override
                public void taskStart(@NonNull DownloadTask task) {

                }

                @Override
                public void progressBlock(@NonNull DownloadTask task, int blockIndex, long increaseBytes, @NonNull SpeedCalculator speed) {

                }

                @Override
                public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
                    // Moves from 0 to 1 at the first server response and is never cleared. The
                    // CANCELED message reports it to show whether any server answered.
                    if (hasConnectedServer.get() == 0) {
                        hasConnectedServer.set(1);
                    }
                }

                @Override
                public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

                }

                @Override
                public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {

                }

                @Override
                public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator speed) {

                }

                @Override
                public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator speed) {
                    // 原始进度：使用 total 总长度计算百分比
                    long total;
                    // Takes the total length from the breakpoint info. When it is missing or 0,
                    // the event is ignored and does not start the watchdog.
                    if (task.getInfo() != null) {
                        total = task.getInfo().getTotalLength();
                        TapADLogger.d("APKDownload PROGRESS fileTotalLength = " + total + " currentOffset = " + currentOffset);
                    } else {
                        total = 0L;
                    }
                    if (total == 0) {
                        return;
                    }
                    // 下载过程中有进度，重置空闲计时器
                    idleSeconds.set(0);
                    // Example: 52428800 of 104857600 bytes gives 50. The cap at 99 keeps 100 back
                    // until dealMessage runs after the file is checked.
                    int progress = (int) (currentOffset * 100 / total);
                    progress = Math.min(99, progress);
                    Message message = mainHandler.obtainMessage();
                    message.what = MSG_PROGRESS;
                    message.arg1 = progress;
                    mainHandler.sendMessage(message);
                    // 进度上报时再启动定时器
                    startTimer();
                    TapADLogger.d("APKDownload download progress " + progress + "%  task name = " + task.getFilename() + " listener = " + downloadListener.hashCode());
                }

                @Override
                public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator speed) {
                    TapADLogger.d("APKDownload task end name= " + task.getFilename() + " state = " + cause + " realCause = " + (realCause != null ? realCause.getMessage() : ""));
                    // Clears the watchdog before any retry below, so the next download starts its
                    // own timer with a zero idle count.
                    timerStarted.set(false);
                    idleSeconds.set(0);
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }

                    Message message = mainHandler.obtainMessage();
                    switch (cause) {
                        case ERROR:
                            {
                                TapADLogger.d("APKDownload set ERROR message 0");
                                // When offline, reports code 1 without trying other URLs. When
                                // online, moves on to the next unexpired URL first.
                                boolean networkUsable = PackageUtils.isNetworkAvailable(appContext);
                                if (!networkUsable) {
                                    TapADLogger.d("APKDownload download fail error :  network error");
                                    message.what = MSG_FAILURE;
                                    message.arg1 = 1;
                                    message.obj = new RuntimeException("network is disconnected");
                                } else {
                                    if (requestNextUrl()) {
                                        // A new download has begun, so this failure is not posted
                                        // and the listeners are not unregistered here.
                                        return;
                                    }
                                    message.what = MSG_FAILURE;
                                    message.arg1 = 7;
                                    message.obj = realCause;
                                }
                                break;
                            }
                        // FILE_BUSY and SAME_TASK_BUSY both map to code 4.
                        case FILE_BUSY:
                            {
                                TapADLogger.d("APKDownload set FILE_BUSY message");
                                message.what = MSG_FAILURE;
                                message.arg1 = 4;
                                message.obj = realCause;
                            }
                            break;
                        case SAME_TASK_BUSY:
                            {
                                TapADLogger.d("APKDownload set SAME_TASK_BUSY message 0");
                                message.what = MSG_FAILURE;
                                message.arg1 = 4;
                                message.obj = realCause;
                            }
                            break;

                        case COMPLETED:
                            TapADLogger.d("APKDownload download complete");
                            // onTaskEnd checks the file and posts its own messages, and
                            // dealMessage unregisters the listeners.
                            onTaskEnd(task, cause, realCause);   //下载没有错误才会进这里
                            return;

                        case CANCELED:
                            TapADLogger.d("APKDownload set cancel message");
                            message.what = MSG_FAILURE;
                            message.arg1 = 6;
                            // Example: a watchdog cancel before any response reads
                            // has_connected_file_server=0.
                            message.obj = new Exception("User cancel:(has_connected_file_server=" + hasConnectedServer.get() + ")");
                            break;

                        case PRE_ALLOCATE_FAILED:
                            TapADLogger.d("APKDownload set pre allocate failed message");
                            message.what = MSG_FAILURE;
                            message.arg1 = 5;
                            // obj here is a String, not an Exception, which handleMessage allows
                            // for.
                            message.obj = realCause != null ? "cause:" + realCause.getCause() + ",message:" + realCause.getMessage() : "no details info";
                            break;
                        default:
                            message.what = MSG_FAILURE;
                            message.arg1 = 7;
                            message.obj = realCause;
                            break;
                    }
                    // Posts first, then detaches both listeners from this task.
                    mainHandler.sendMessage(message);
                    TaskListenerRegistry.getInstance().unregisterListener(task, downloadListener);
                    TaskListenerRegistry.getInstance().unregisterListener(task, cacheTask);
                }

            };
        }
    }

    /**
     * timerStarted guards a single live Timer. idleSeconds counts watchdog ticks since the last
     * progress event.
     */
    public final AtomicBoolean timerStarted = new AtomicBoolean(false);
    public final AtomicInteger idleSeconds = new AtomicInteger(0);
    public final AtomicInteger hasConnectedServer = new AtomicInteger(0);
    public Timer timeoutTimer;
    public DownloadListener4WithSpeed downloadListener;

    /**
     * Example: progress sets idleSeconds to 0. Ticks at +1 s through +6 s raise it to 6, and the
     * tick at +7 s sees 6 > 5 and cancels through the dispatcher, which leads to code 6. Any
     * progress event in between resets the count.
     */
    public final void startTimer() {
        if (!timerStarted.get()) {
            timerStarted.set(true);
            timeoutTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    //判断是否超时
                    boolean running = TaskListenerRegistry.getInstance().isRegistered(downloadTask, downloadListener);
                    if (!running) {
                        timeoutTimer.cancel();
                        timerStarted.set(false);
                        idleSeconds.set(0);
                        return;
                    }
                    if (idleSeconds.get() > 5) {
                        TapADLogger.d("APKDownload DownloadTask timeout so cancel ----");
                        // Cancels by id through the OkDownload dispatcher.
                        OkDownload.with().downloadDispatcher().cancel(downloadTask.getId());
                        timerStarted.set(false);
                        idleSeconds.set(0);
                        timeoutTimer.cancel();
                    } else {
                        idleSeconds.set(idleSeconds.get() + 1);
                    }
                }
            };
            timeoutTimer.schedule(timerTask, 1000, 1000);
        }
    }

    /**
     * Checks the file on the io scheduler, because hashing a full APK is slow, and handles the
     * result on the main thread. Any throw during the check counts as an invalid file.
     */
    public final void onTaskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        try {
                            // 成功完成时进行文件一致性验证
                            TapADLogger.d("ApkDownload taskEndAction start checkFileValid");
                            boolean isValid = checkFileValid(task.getFile());
                            TapADLogger.d("ApkDownload taskEndAction end checkFileValid valid:" + isValid);
                            emitter.onNext(isValid);
                            emitter.onComplete();
                        } catch (Throwable throwable) {
                            // 未知错误，直接返回下载失败的结果
                            emitter.onNext(false);
                            emitter.onComplete();
                        }
                    }
                }).subscribeOn(Schedulers.io())  //检查文件放到线程池中进行
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean valid) throws Exception {
                        Message message = mainHandler.obtainMessage();
                        if (valid) {
                            message.what = MSG_SUCCESS;
                            message.obj = task.getFile() != null ? task.getFile().getAbsolutePath() : "";

                            // Tells ApkNotificationReceiver the result, with the ad, a 1 or 0
                            // result flag, a reason and the file path.
                            Intent broadcastIntent = new Intent(appContext, ApkNotificationReceiver.class);
                            broadcastIntent.putExtra("ad", adInfo);
                            broadcastIntent.putExtra("download_result", (cause == EndCause.COMPLETED) ? 1 : 0);
                            String reason = (cause == EndCause.COMPLETED) ? "" : ((realCause == null) ? "" : realCause.getMessage());
                            broadcastIntent.putExtra("reason", reason);
                            if (task.getFile() != null) {
                                broadcastIntent.putExtra("filePath", task.getFile().getAbsolutePath());
                            }
                            appContext.sendBroadcast(broadcastIntent);

                            if (cause == EndCause.COMPLETED && cacheTask != null) {
                                cacheTask.onDownloadComplete(cause, task);
                            }

                            // Download styles 2 and 3 record the file as an uninstalled ad in
                            // UninstalledAdStore.
                            if (adInfo.renderStyles.downloadStyle == 3 || adInfo.renderStyles.downloadStyle == 2) {
                                // 保存文件
                                UninstalledAdStore.save(new UninstalledAdInfo(adInfo, task.getFile() != null ? task.getFile().getAbsolutePath() : ""));
                            }
                        } else {
                            // Deletes the bad file so a rebuilt task with
                            // setPassIfAlreadyCompleted does not accept it as finished.
                            deleteFile(task.getFile());
                            if (requestNextUrl()) {
                                return;
                            }
                            if (cacheTask != null) {
                                // Releases the cache work only when no URL is left to try.
                                cacheTask.release(true);
                            }
                            message.what = MSG_FAILURE;
                            message.arg1 = 0;
                            message.obj = new RuntimeException("no valid url");
                        }
                        TapADLogger.d("ApkDownload taskEndAction Assemble message");
                        // Queue order on mainHandler: the optional MSG_END_RESULT, then progress
                        // 100, then the final success or failure.
                        sendEndResult(valid, cause, realCause);
                        dealMessage(task, message);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        TapADLogger.e("ApkDownload send deal message fail:" + throwable.toString());
                    }
                });

    }

    /**
     * Posts only when realCause's message equals Constants.ApkDownloadErrors.REPORTED_CAUSE.
     * Otherwise it does nothing.
     */
    public final void sendEndResult(boolean valid, EndCause cause, Exception realCause) {
        String msg = realCause != null ? realCause.getMessage() : "";
        if (!Constants.ApkDownloadErrors.REPORTED_CAUSE.equals(msg)) {
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_END_RESULT;
        message.arg1 = MSG_END_RESULT;
        message.obj = "ApkDownload Download end result(valid:" + ((valid) ? "valid" : "invalid") + "，endCause:" + cause + ",realCause:" + msg + ")";
        mainHandler.sendMessage(message);
    }

    /**
     * Sends 100% progress before the final message, even when the download failed, then detaches
     * both listeners. Returns true in every case.
     */
    public final boolean dealMessage(DownloadTask task, Message message) {
        TapADLogger.d("ApkDownload dealMsg start");

        if (message != null) {
            TapADLogger.d("ApkDownload dealMsg end");

            Message newMessage = mainHandler.obtainMessage();
            newMessage.what = MSG_PROGRESS;
            newMessage.arg1 = 100; // 发送 100% 进度
            mainHandler.sendMessage(newMessage);

            mainHandler.sendMessage(message);
            // 统一反注册，确保下载监听与缓存监听均被释放
            TaskListenerRegistry.getInstance().unregisterListener(task, downloadListener);
            TaskListenerRegistry.getInstance().unregisterListener(task, cacheTask);
        }

        return true;
    }

    public final boolean canStartTask(ApkUrlInfo info) {
        // Each call replaces downloadTask. Callbacks come on the UI thread at most once per 1000
        // ms. Pre-allocation is used only for the default download type. A file that is already
        // complete is passed without downloading again.
        downloadTask = new DownloadTask.Builder(info.url, cacheDirPath, buildFileName(adInfo)).setHeaderMapFields(buildRequestHeaders(info.url)).setMinIntervalMillisCallbackProcess(1000).setAutoCallbackToUIThread(true).setPreAllocateLength(info.apkDownloadType == com.tapsdk.tapad.model.entities.ApkDownloadConfig.ApkDownloadType.ApkDownloadType_default).setPassIfAlreadyCompleted(true).build();

        downloadTask.setTag(buildFileName(adInfo));
        if (StatusUtil.isSameTaskPendingOrRunning(downloadTask)) {  //判断是否已有相同任务
            TapADLogger.d("APKDownload init download task find same task");
            DownloadTask sameTask = OkDownload.with().downloadDispatcher().findSameTask(downloadTask);  //在队列中找到同一个任务
            //判断新任务是否可以启动
            if (sameTask == null) {
                // 没找到相同任务，允许启动
            } else {
                // 找到相同任务，排队或运行中时不允许启动
                TapADLogger.d("APKDownload same task state = " + StatusUtil.getStatus(sameTask));
                // When the library finds an identical task, returns false only if that task is
                // PENDING or RUNNING.
                return !(StatusUtil.getStatus(sameTask) == StatusUtil.Status.PENDING || StatusUtil.getStatus(sameTask) == StatusUtil.Status.RUNNING);
            }
        }
        return true;
    }

    /**
     * Sends one User-Agent header, chosen per URL by UserAgentProvider.
     */
    public final Map<String, List<String>> buildRequestHeaders(String url) {
        Map<String, List<String>> headers = new HashMap<>();
        List<String> userAgent = new ArrayList<>();
        String ua = UserAgentProvider.getInstance().getUserAgent(url);
        userAgent.add(ua);
        headers.put("User-Agent", userAgent);
        return headers;
    }

    public final long getFreeSpaceBytes() {
        long availableSpace = 0;
        try {
            // StatFs reads the cache directory. Any throw, for example from a null path, falls
            // back to the first value of PackageUtils.getMemoryInfo().
            StatFs statFs = new StatFs(getCacheDirPath(appContext));
            availableSpace = Util.getFreeSpaceBytes(statFs);
            TapADLogger.d("APKDownload getFreeSpaceBytes from statFs:" + availableSpace);
        } catch (Throwable e) {
            availableSpace = PackageUtils.getMemoryInfo()[0];
            TapADLogger.d("APKDownload getFreeSpaceBytes from memory:" + availableSpace);
        }
        return availableSpace;
    }

    /**
     * Requires a task built by an earlier startDownload.
     */
    public Object getTaskInfo() {
        return downloadTask.getInfo();
    }

    public void startDownload() {
        // 检测旧文件（扫描下载目录，判断同包名缓存APK的md5_remote是否一致，不一致则删除）
        if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
            TapADLogger.d("APKDownload APK type is not verify, don't check the cache file of md5");
        } else {

        // Uses AppContext.context to find the newest .apk whose name starts with the package name.
        File file = findLatestCachedApk(AppContext.context, adInfo.appInfo.packageName);
        TapADLogger.d("APKDownload get cached download file:" + (file != null ? file.getName() : "no file"));
        if (file != null) {
            TapADLogger.d("APKDownload " +file.getName());

            // 缓存APK命名规范：packageName_md5_appname.apk，从中提取中间md5部分
            String cachedFileName = file.getName();
            String md5InFile = "";
            // Example: com.example.game_abc123_My_Game.apk yields abc123. Without two underscores,
            // md5InFile stays empty and the file is kept.
            int firstUnderscore = cachedFileName.indexOf("_");
            int secondUnderscore = (firstUnderscore >= 0) ? cachedFileName.indexOf("_", firstUnderscore + 1) : -1;
            if (firstUnderscore >= 0 && secondUnderscore > firstUnderscore) {
                md5InFile = cachedFileName.substring(firstUnderscore + 1, secondUnderscore);
            }
            // 删除本地有历史缓存，md5与服务器不一致的资源
            if (!md5InFile.isEmpty() && !md5InFile.equals(adInfo.appInfo.apkMd5)) {
                try {
                    boolean deleted = file.delete();
                    TapADLogger.d("APKDownload old cache file deleted result:" + deleted);
                } catch (Exception e) {
                    TapADLogger.e("APKDownload old cache file deleted error:" + e.getCause());
                }
            }
        }
        }

        // May move urlIndex forward past expired entries.
        ApkUrlInfo urlInfo = getNextValidUrl();
        // 前置检查：选择可用URL
        if (urlInfo == null || TextUtils.isEmpty(urlInfo.url)) {
            // These early failures call the listener directly instead of going through
            // mainHandler. With no listener they are silent.
            if (listener != null) {
                StringBuilder urlsBuilder = new StringBuilder();
                urlsBuilder.append("[");
                if (adInfo.appInfo != null && adInfo.appInfo.apkUrls != null) {
                    for (int i = 0; i < adInfo.appInfo.apkUrls.size(); i++) {
                        urlsBuilder.append(adInfo.appInfo.apkUrls.get(i));
                    }
                }
                urlsBuilder.append("]");
                String msg = "APKDownload start no validUrl:" + urlsBuilder;
                TapADLogger.e(msg);
                listener.onFailure(ERROR_NO_VALID_URL, msg);
                listener.onError(ERROR_NO_VALID_URL, new RuntimeException(msg));
            }
            return;  // 快速返回，不等待
        }

        if (!PackageUtils.isNetworkAvailable(appContext)) {
            if (listener != null) {
                TapADLogger.e("APKDownload start no network now");
                listener.onFailure(ERROR_NO_NETWORK, "APKDownload start no network now");
                listener.onError(ERROR_NO_NETWORK, new RuntimeException("APKDownload start no network now"));
            }
            return;  //网络问题快速返回
        }

        // Runs the storage check on the io scheduler and the result on the main thread. Errors
        // from the check are ignored, so nothing is reported then.
        checkStorageEnough(appContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Pair<Boolean, Long>>() {
                    @Override
                    public void accept(Pair<Boolean, Long> result) {
                        if (!result.first) {
                            if (listener != null) {
                                // Reports -1 as the size when appInfo is null.
                                String msg = "APKDownload start no enough storage(apkSize:" + (adInfo.appInfo != null ? adInfo.appInfo.apkSize : -1) + ",storage:" + result.second + ")";
                                TapADLogger.e(msg);
                                listener.onFailure(2, msg);
                                listener.onError(2, new RuntimeException(msg));
                            }
                        } else {
                            // Also builds and stores the new downloadTask as a side effect.
                            boolean canStart = canStartTask(urlInfo);
                            if (null == downloadTask) {
                                return;
                            }

                            if (canStart) {

                                // 需要替换本地文件时，在启动下载前注册 CacheTask 作为监听器
                                if (replaceExisting) {
                                    initCacheTask(appContext);
                                    TaskListenerRegistry.getInstance().registerListener(downloadTask, cacheTask);
                                }

                                // 在开始下载前注册监听器，避免错过的进度事件。
                                TaskListenerRegistry.getInstance().registerListener(downloadTask, downloadListener);
                                TaskListenerRegistry.getInstance().cancelTask(downloadTask.getId());
                                TaskListenerRegistry.getInstance().attachListener(downloadTask, downloadListener);
                                TapADLogger.d("APKDownload start download task id = " + downloadTask.getId());

                            } else {
                                // In mode 1 an identical running task is left alone, and this
                                // instance gets none of its events.
                                if (downloadMode == 1) {
                                    return;
                                }
                                // 相同任务已在运行，只注册监听器
                                TaskListenerRegistry.getInstance().registerListener(downloadTask, downloadListener);

                                TapADLogger.d("APKDownload same task is running just return");
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // 忽略存储检查中的异常
                    }
                });
    }

    /**
     * A process-wide singleton around one UnifiedListenerManager, so listeners from every instance
     * share a single dispatcher for each DownloadTask.
     */
    public static class TaskListenerRegistry {

        public final UnifiedListenerManager dispatcher = new UnifiedListenerManager();

        // Singleton instance
        public static TaskListenerRegistry getInstance() {
            return InstanceHolder.getInstance();
        }

        /**
         * The holder class is initialised on first access, and the JVM makes that initialisation
         * thread-safe.
         */
        public static class InstanceHolder {
            public static final TaskListenerRegistry INSTANCE = new TaskListenerRegistry();

            public static TaskListenerRegistry getInstance() {
                return INSTANCE;
            }
        }

        public void cancelTask(int taskId) {
            OkDownload.with().downloadDispatcher().cancel(taskId);
        }

        public void registerListener(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
            dispatcher.attachListener(task, listener);
        }

        public void unregisterListener(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
            dispatcher.detachListener(task, listener);
        }

        /**
         * Answers from StatusUtil's pending-or-running state for the task.
         */
        public boolean isRegistered(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
            return StatusUtil.isSameTaskPendingOrRunning(task);
        }

        /**
         * Attaches the listener and enqueues the task only if it isn't already running.
         */
        public void attachListener(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
            dispatcher.attachAndEnqueueIfNotRun(task, listener);
        }

        public void detachListener(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
            dispatcher.detachListener(task, listener);
        }
    }

    /**
     * 检查存储空间是否足够。
     * 返回的 Observable 发出（是否足够，可用字节数）。
     *
     * @param context Android 上下文。
     */
    public final Observable<Pair<Boolean, Long>> checkStorageEnough(Context context) {
        // Example: apkSize 80000000 with 50000000 free deletes every cached .apk and measures
        // again. With 120000000 free it emits (true, 120000000). Unchecked APKs always pass, and a
        // negative apkSize fails.
        return Observable.create(new ObservableOnSubscribe<Pair<Boolean, Long>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<Boolean, Long>> emitter) {
                long freeSpaceBytes = getFreeSpaceBytes();

                if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                    emitter.onNext(Pair.create(true, freeSpaceBytes));
                    emitter.onComplete();
                    return;
                }
                boolean hasEnoughSpace = false;
                if (adInfo.appInfo.apkSize < 0) {
                    emitter.onNext(Pair.create(hasEnoughSpace, freeSpaceBytes));
                    emitter.onComplete();
                    return;
                } else {
                    // 先检查当前存储空间
                    if (freeSpaceBytes >= adInfo.appInfo.apkSize) {
                        emitter.onNext(Pair.create(true, freeSpaceBytes));
                        emitter.onComplete();
                        return;
                    }

                    // 如果空间不足，尝试清理缓存后重新检查
                    deleteOldApkFiles(context);
                    freeSpaceBytes = getFreeSpaceBytes(); // 重新计算可用空间

                }

                // 结果包含：是否足够（Boolean）和可用字节数（Long）
                boolean ok = freeSpaceBytes >= adInfo.appInfo.apkSize;
                emitter.onNext(Pair.create(ok, freeSpaceBytes));
            }
        });
    }

    /**
     * 删除旧版本APK文件缓存。
     * 遍历指定目录中所有以.apk结尾的文件并删除。
     *
     * @param context Android 上下文。
     */
    public final void deleteOldApkFiles(@NonNull Context context) {
        String dirPath = getCacheDirPath(context.getApplicationContext());

        try {
            File dir = new File(dirPath);
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }

            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(".apk");
                }
            });

            if (files == null) {
                return;
            }

            for (File file : files) {
                // The delete result is ignored, and a file that can't be deleted stays.
                file.delete();
            }

        } catch (Exception e) {
            TapADLogger.d("ApkDownload delete file fail reason = " + e.getMessage());
        }
    }

    /**
     * 查找本地已下载的 APK 缓存文件（按包名前缀 startsWith）并返回最新的一个。
     */
    public final File findLatestCachedApk(Context context, String packageNamePrefix) {
        String dirPath = getCacheDirPath(context.getApplicationContext());

        try {
            File dir = new File(dirPath);
            if (!dir.exists() || !dir.isDirectory()) {
                return null;
            }

            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // A null or empty prefix matches nothing, so the method returns null.
                    if (packageNamePrefix == null || packageNamePrefix.length() <= 0) {
                        return false;
                    }
                    return file.getName().startsWith(packageNamePrefix) && file.getName().endsWith(".apk");
                }
            });

            if (files != null && files.length > 0) {
                // 按修改时间排序，最后一个即最新的
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        // Ascending by modification time, so the last entry is the newest.
                        return Long.compare(a.lastModified(), b.lastModified());
                    }
                });
                return files[files.length - 1];
            }
        } catch (Exception e) {
            TapADLogger.d("APKDownload delete old cache file fail reason = " + e.getMessage());
        }
        return null;
    }


    /**
     * 校验下载文件合法性，可选进行 MD5 校验。
     */
    public final boolean checkFileValid(File downloadFile) {
        if (downloadFile == null || !downloadFile.exists()) {
            TapADLogger.d("APKDownload checkFileValid file is null or not exists");
            return false;
        }

        if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
            // 不校验，则直接返回
            return true;
        }

        // When checking is on, an unknown size counts as invalid.
        if (adInfo.appInfo.apkSize < 0) {
            return false;
        }

        // 允许 10 字节的误差
        if (Math.abs(downloadFile.length() - adInfo.appInfo.apkSize) >= 10) {
            TapADLogger.d("APKDownload checkFileValid file size not match");
            return false;
        }

        String downloadFileMd5 = FileUriProvider.getFileMd5(downloadFile);
        TapADLogger.d("APKDownload checkFileValid downloadFile md5 = " + downloadFileMd5 + " origin md5 = " + adInfo.appInfo.apkMd5);
        // An empty expected MD5 passes once the size check succeeds. Hex case is ignored.
        return TextUtils.isEmpty(adInfo.appInfo.apkMd5) || adInfo.appInfo.apkMd5.equalsIgnoreCase(downloadFileMd5);
    }

    /**
     * Best effort: a missing file or a failed delete is ignored.
     */
    public final void deleteFile(File downloadFile) {
        if (downloadFile == null) {
            return;
        }
        try {
            if (downloadFile.exists()) {
                downloadFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final ApkUrlInfo getNextValidUrl() {
        List<ApkUrlInfo> apkUrls = adInfo.appInfo.apkUrls;
        if (apkUrls == null || apkUrls.isEmpty()) {
            return null;
        }
        extractUrls(apkUrls);

        ApkUrlInfo ret = null;
        for (int i = urlIndex; i < apkUrls.size(); i++) {
            long expire = apkUrls.get(i) == null ? 0 : apkUrls.get(i).expire;
            // Values below 946656000 get createdAtSeconds added. For example, an expire of 600
            // means the URL is usable for 600 seconds after this task was built. Larger values are
            // compared directly with the current epoch seconds.
            if (expire < 946656000L) {
                expire += createdAtSeconds;
            }
            if (apkUrls.get(i) != null && expire > (System.currentTimeMillis() / 1000)) {
                ret = apkUrls.get(i);
                // Remembers the index that was found. When none is found, urlIndex is unchanged
                // and null is returned.
                urlIndex = i;
                break;
            }
        }

        return ret;
    }

}
