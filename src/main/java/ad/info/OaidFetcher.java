/*
 * Resolves the device OAID by checking, in order, an in-memory field, a key-value store under
 * TAG_MODEL/SP_KEY, and asynchronous fetches. init and getOaid both build reactive chains around
 * createOaidSource, which calls fetchOaid. fetchOaid tries a reflective helper first and
 * OaidExtensionHelper second, and writes any non-empty result into cachedOaid and the store. That
 * is the only way a fetched value reaches later getOaid calls. requestOaid is a separate path: it
 * asks a Single's provider on a new thread, and the result stays in that Single.
 */
package ad.info;

import provider.Single;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import core.AppContext;

import device.OaidExtensionHelper;

import oaid.OaidCallback;
import oaid.OaidProvider;

import storage.KeyValueStore;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import io.reactivex.schedulers.Schedulers;

public class OaidFetcher {
    private static final String SP_KEY = "sp_oaid";
    private static final String TAG_MODEL = "OaidModel";

    /**
     * Scheduler shared by the init and getOaid chains, passed to each through subscribeOn.
     */
    private final Scheduler ioScheduler = Schedulers.io();
    /**
     * Volatile because fetchOaid writes it from inside the chains while getOaid reads it. Null or
     * empty means no OAID is known yet.
     */
    private volatile String cachedOaid;

    /**
     * Latest fetch started by getOaid. While it exists and isDisposed() returns false, getOaid starts
     * no new fetch.
     */
    private volatile io.reactivex.disposables.Disposable oaidTask = null;

    /**
     * Latest init chain, checked the same way so that repeated init calls are dropped.
     */
    private volatile io.reactivex.disposables.Disposable initTask = null;

    /**
     * Number of fetches getOaid has started. It is only incremented, and it also sets the delay
     * for the next attempt.
     */
    private volatile int tryTimes = 0;

    /**
     * Once five fetches have started, getOaid starts no more and returns "" unless a value is
     * cached.
     */
    private static final int MAX_TRY_TIMES = 5;

    /**
     * Attempt n (n ≥ 1) waits RETRY_BASE_DELAY + (n - 1) * RETRY_STEP_DELAY, which is 1000, 2500,
     * 4000 and 5500 ms for n = 1..4. Attempt 0 has no delay.
     */
    private static final long RETRY_BASE_DELAY = 1000;
    private static final long RETRY_STEP_DELAY = 1500;

    // OAID SDK 是否不可用
    private static volatile boolean oaidSdkUnavailable;

    public static OaidFetcher getInstance() {
        return Holder.instance;
    }

    /**
     * The instance is created when getInstance first touches Holder, and class initialization
     * makes it a single instance.
     */
    private static class Holder {
        private static OaidFetcher instance = new OaidFetcher();
    }

    private OaidFetcher() {

    }

    /**
     * The chain initializes OaidExtensionHelper first and runs createOaidSource only after that
     * succeeds. If init throws, the error consumer gets it and no fetch follows. Both consumers
     * are empty, so the result is visible only through cachedOaid and the store.
     */
    public void init() {
        // While the previous init chain exists and isDisposed() reports false, this call is ignored.
        if (initTask != null && !initTask.isDisposed()) {
            TapADLogger.w("Duplicate call init is unnecessary");
            return;
        }
        // 需要在子线程中处理，主要是 sdk 的初始化和获取
        if (!KeyValueStore.isInitialized()) {
            KeyValueStore.initialize(AppContext.context);
        }
        // The store is initialized on demand before getStore. The handle is captured by the chain
        // and passed on to fetchOaid, which skips the write if it is null.
        KeyValueStore oaidSp = KeyValueStore.getStore(TAG_MODEL);
        initTask = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    OaidExtensionHelper.init(AppContext.context);
                    emitter.onNext(true);
                    emitter.onComplete();
                } catch (Throwable cause) {
                    emitter.onError(cause);
                }
            }
        }).flatMap(new Function<Boolean, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(Boolean aBoolean) throws Exception {
                return createOaidSource(oaidSp);
            }
        }).subscribeOn(ioScheduler)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String oaid) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    public void release() {
    }

    // 依次从内存、本地存储和 OAID SDK 中取出 oaid
    public synchronized String getOaid() {
        // synchronized, so the task check, the task start and the tryTimes increment act as one
        // step. Two callers cannot both start a fetch.
        TapADLogger.d("Get oaid from memory begin");
        if (cachedOaid != null && cachedOaid.length() > 0) {
            TapADLogger.d("Get oaid from memory success: (cachedOaId " + cachedOaid + ")");
            return cachedOaid;
        }

        // 2.从本地存储中取出
        if (!KeyValueStore.isInitialized()) {
            KeyValueStore.initialize(AppContext.context);
        }
        KeyValueStore oaidSp = KeyValueStore.getStore(TAG_MODEL);
        TapADLogger.d("Get oaid from sp begin");
        if (oaidSp != null) {
            TapADLogger.d("oaidSp not null");
            String sharedOaid = oaidSp.getString(SP_KEY, "");
            // A stored value is copied into memory so that later calls return at the first check.
            if (sharedOaid != null && sharedOaid.length() > 0) {
                cachedOaid = sharedOaid;
                TapADLogger.d("Get oaid from sp success: (cachedOaId " + cachedOaid + ")");
                return cachedOaid;
            }
        }
        // 3.如果OAID SDK是不可用的设备
        if (oaidSdkUnavailable) {
            // No fetch is started when the SDK is flagged unavailable. cachedOaid is null or empty
            // at this point, and that is what the caller receives.
            return cachedOaid;
        }

        // 4.从本地OaidExtentionHelper中取出oaid
        if (oaidTask != null && !oaidTask.isDisposed()) {
            // Returns "" instead of waiting while the earlier fetch is still running.
            TapADLogger.d("OAID SDK Task is executing...");
            return "";
        }

        TapADLogger.w("====== OAID SDK Task start... ======, tryTimes:" + tryTimes);
        // Example: on the third call with nothing cached, tryTimes is 2, so the trigger is delayed
        // 1000 + 1 * 1500 = 2500 ms. After the fifth start, tryTimes is 5 and this block is
        // skipped.
        if (tryTimes < MAX_TRY_TIMES) {
            Observable<Boolean> trigger = Observable.just(true);
            if (tryTimes > 0) {
                long delayTime = RETRY_BASE_DELAY + (tryTimes - 1) * RETRY_STEP_DELAY;
                TapADLogger.d("delayTime:" + delayTime);
                trigger = trigger.delay(delayTime, TimeUnit.MILLISECONDS);
            }
            oaidTask = trigger.flatMap(
                            new Function<Boolean, ObservableSource<String>>() {
                                @Override
                                public ObservableSource<String> apply(Boolean aBoolean) throws Exception {
                                    // Checked again when the trigger fires, because init or
                                    // saveOaid may have filled the cache during the delay. In that
                                    // case the cached value is emitted and no fetch runs.
                                    if (cachedOaid != null && cachedOaid.length() > 0) {
                                        return Observable.just(cachedOaid);
                                    }
                                    return createOaidSource(oaidSp);
                                }
                            }
                    )
                    .subscribeOn(ioScheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String oaid) throws Exception {
                            // The emitted oaid is not used. The outcome is read from
                            // cachedOaid, which fetchOaid sets only on success.
                            if (cachedOaid != null
                                    && cachedOaid.length() != 0) {

                                TapADLogger.d("====== OAID SDK Task end... ======" + ":" + cachedOaid);
                            } else {
                                TapADLogger.d("====== OAID SDK Task end... ====== get empty result");
                            }

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            TapADLogger.d("====== OAID SDK Task fail ====== " + throwable);
                        }
                    });
            // Counted when the fetch starts, not when it finishes, so empty results and failures
            // each use up an attempt.
            tryTimes++;
        }
        // The fetched value is not returned here. A later call picks it up from cachedOaid or the
        // store.
        return "";
    }

    /**
     * Defers fetchOaid until the chain subscribes. A throw becomes onError; otherwise the string,
     * possibly empty, is emitted once and the source completes.
     */
    private Observable<String> createOaidSource(final KeyValueStore oaidSp) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                try {
                    //5.利用渠道方sdk获取OAID
                    String oaid = fetchOaid(oaidSp);
                    emitter.onNext(oaid);
                    emitter.onComplete();
                } catch (Throwable cause) {
                    emitter.onError(cause);
                }

            }
        });
    }

    // 从厂商 SDK 中直接获取该设备有关的 OAID
    private void subscribeManufacturerSource(final Single oaidSingle) {
        // Without a provider nothing happens. Otherwise the callback stores the OAID or the error
        // in the Single, not in cachedOaid or the store.
        OaidProvider provider = oaidSingle.getProvider();
        if (provider == null) {
            return;
        }
        provider.getOaid(new OaidCallback() {
            @Override
            public void onFailure(Exception e) {
                oaidSingle.setError(e);
            }

            @Override
            public void onSuccess(String oaid) {
                oaidSingle.setOaid(oaid);
                TapADLogger.i("oaid_manufacturer:" + oaid);
            }
        });
    }

    // 保存OAID
    public void saveOaid(String oaid) {
        // Null or empty input is ignored, so a known OAID is never overwritten with nothing.
        if (oaid == null || oaid.length() <= 0) {
            return;
        }
        // 1.同步保存到内存
        cachedOaid = oaid;
        // 2.保存到本地存储
        if (!KeyValueStore.isInitialized()) {
            KeyValueStore.initialize(AppContext.context);
        }
        KeyValueStore oaidSp = KeyValueStore.getStore(TAG_MODEL);
        if (oaidSp != null) {
            oaidSp.putString(SP_KEY, oaid);
        }

    }

    // 从本地OaidExtentionHelper中取出oaid
    private String fetchOaid(KeyValueStore oaidSp) throws TimeoutException {
        // Exceptions and Errors from either source are caught, and the method returns whatever
        // oaid held at that point. That is "" if both sources failed.
        String oaid = "";
        try {
            // 1.构造反射调用参数并且调用sdk方法获取oaid
            try {
                oaid = getOaidFromHelper();
            } catch (Exception | Error throwable) {
                TapADLogger.e(throwable.toString());
            }

            // 2.判断oaid是否为空
            if (TextUtils.isEmpty(oaid)) {
                TapADLogger.d("Get oaid by OaidExtentionHelper");
                // Runs only when the reflective helper gave null or empty. The static unavailable
                // flag is passed through as it stands.
                oaid = OaidExtensionHelper.getOaid(AppContext.context,
                        OaidFetcher.oaidSdkUnavailable);
            }

            // 3. 如果获取成功则写入缓存
            if (!TextUtils.isEmpty(oaid)) {
                // 4.同步保存到内存
                cachedOaid = oaid;
                // 5. 保存到本地存储
                if (oaidSp != null) {
                    // Only non-empty results are stored, so an empty result leaves getOaid free to
                    // try again on a later call.
                    oaidSp.putString(SP_KEY, oaid);
                }
            }
        } catch (Exception | Error throwable) {
        }
        return oaid;
    }

    /**
     * Returns at once if the Single already holds an OAID. Otherwise the provider is queried on a
     * new thread so the caller does not block.
     */
    public void requestOaid(@NonNull final Single oaidSingle) {
        if (!TextUtils.isEmpty(oaidSingle.getOaid())) {
            // 如果厂商获取到了OAID那么OAID Helper则不进行获取
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                subscribeManufacturerSource(oaidSingle);
            }
        }).start();
    }


    // 设置 OAID SDK 是否不可用
    public static void setOaidSdkUnavailable(boolean unavailable) {
        oaidSdkUnavailable = unavailable;
    }

    /**
     * Looks up a static getOAID(Context) by reflection on a class named by a string. A missing
     * class or method, or a throw during the call, is logged and gives "". A null return is passed
     * on, and fetchOaid treats it as empty.
     */
    private String getOaidFromHelper() {
        String oaid = "";
        try {
            Class<?> clazz = Class.forName("com.tds.tapdb.internal.OaidHelper");
            Method methodGetOAID = clazz.getDeclaredMethod("getOAID", Context.class);
            methodGetOAID.setAccessible(true);
            oaid = (String) methodGetOAID.invoke(null, AppContext.context);
        } catch (Exception e) {
            TapADLogger.e(e.getMessage());
        }
        return oaid;
    }
}
