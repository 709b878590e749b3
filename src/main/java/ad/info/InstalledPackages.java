/*
 * Keeps a cached list of installed non-system package names and a flag saying whether the app
 * appears to see more packages than its own. Before any visible list is cached, every query asks
 * the package manager. After that, the cached list is reused for five minutes after each query.
 * getPackagesAsync records the force flag and emits either the queried list or a shared empty
 * list. add and remove edit the cache in place.
 */
package ad.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import core.AppContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import utils.PackageUtils;

public class InstalledPackages {

    public static final String queryAllPackagesPermission = "android.permission.QUERY_ALL_PACKAGES";
    public static final long shortCacheDurationMillis = 5 * 1000;
    public static final long longCacheDurationMillis = 5 * 60 * 1000;

    /**
     * Shared empty list returned while a query is running or when all packages are not requested.
     */
    public static final List<String> emptyPackages = new ArrayList<String>(0);

    /**
     * A caller arriving during a query gets the empty list at once instead of waiting.
     */
    public final AtomicBoolean loading = new AtomicBoolean(false);
    public volatile CopyOnWriteArrayList<String> cachedPackages = new CopyOnWriteArrayList<>();
    public final AtomicBoolean allPackagesVisible = new AtomicBoolean(false);
    public final AtomicBoolean forceAllPackages = new AtomicBoolean(false);
    public final AtomicBoolean cacheFilled = new AtomicBoolean(false);
    /**
     * -1 means no query has finished yet.
     */
    public volatile long lastQueryTime = -1;

    public boolean isAllPackagesVisible() {
        return allPackagesVisible.get();
    }

    public boolean hasCachedPackages() {
        return this.cachedPackages != null && this.cachedPackages.size() > 0;
    }

    public boolean isForceAllPackages() {
        return forceAllPackages.get();
    }

    /**
     * On API level 29 or lower, allPackagesVisible becomes true whatever enable is. A null context
     * or any exception leaves only the force flag changed.
     */
    public final void setForceAllPackages(boolean enable) {
        forceAllPackages.set(enable);

        try {
            Context context = AppContext.context;
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();
                packageManager.checkPermission(queryAllPackagesPermission, packageName);

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    this.allPackagesVisible.set(true);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void applyForceAllPackages(InstalledPackages instance, final boolean forceAllPackages) {
        instance.setForceAllPackages(forceAllPackages);
    }

    public static List getEmptyPackages() {
        return emptyPackages;
    }

    public Observable<List<String>> getPackagesAsync(final boolean useAllPackages) {
        return Observable.create(new ObservableOnSubscribe<List<String>>() {
            @Override
            public void subscribe(ObservableEmitter<List<String>> emitter) throws Exception {
                InstalledPackages.applyForceAllPackages(InstalledPackages.this, useAllPackages);
                List<String> result = useAllPackages ? queryInstalledPackages() : getEmptyPackages();
                emitter.onNext(result);
                emitter.onComplete();
            }
        });
    }

    public List<String> queryInstalledPackages() {
        // One atomic check and set, so of two callers at once only one queries.
        if (!loading.compareAndSet(false, true)) {
            return emptyPackages;
        }

        long cacheDuration = shortCacheDurationMillis;

        // Example: with a cache filled at t=0, a call at 120 s returns the cached list, while a
        // call at 301 s queries again.
        if (cacheFilled.get()) {
            cacheDuration = longCacheDurationMillis;

            if (lastQueryTime != -1 && (System.currentTimeMillis() - lastQueryTime < cacheDuration)) {
                loading.set(false);
                return cachedPackages;
            }
        }


        Context context = AppContext.context;
        List<PackageInfo> packages = PackageUtils.getInstalledPackages(context);

        Set<String> packageNames = new HashSet<>();
        PackageInfo packageInfo = null;
        ApplicationInfo appInfo = null;

        for (int i = 0; i < packages.size(); i++) {
            packageInfo = packages.get(i);

            appInfo = packageInfo.applicationInfo;

            // Only apps without FLAG_SYSTEM are kept.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                packageNames.add(packageInfo.packageName);
            }
        }

        // Seeing exactly one non-system package, and that package being this app, means the app
        // sees only itself. One other package, or two or more, counts as visible; none counts as
        // not visible. If the own package name is null, the flag stays unchanged.
        if (packageNames.size() > 0) {
            if (packageNames.size() == 1) {
                Iterator<String> iterator = packageNames.iterator();
                String currentPackageName = AppContext.context.getPackageName();
                if (currentPackageName != null) {
                    if (currentPackageName.equals(iterator.next())) {
                        allPackagesVisible.set(false);
                    } else {
                        allPackagesVisible.set(true);
                    }
                }
            } else {
                allPackagesVisible.set(true);
            }

            // When packages are not visible, the earlier cache is kept and returned, but
            // lastQueryTime still moves on.
            if (allPackagesVisible.get()) {
                // Order follows HashSet iteration, not install order.
                cachedPackages = new CopyOnWriteArrayList(packageNames);
                cacheFilled.set(true);
            }
        } else {
            allPackagesVisible.set(false);
        }

        lastQueryTime = System.currentTimeMillis();

        loading.set(false);

        return cachedPackages;
    }

    /**
     * Returns a snapshot array, which is empty when nothing is cached.
     */
    public String[] getCachedPackageArray() {
        if (cachedPackages == null || cachedPackages.size() == 0) {
            return new String[0];
        }

        String[] packageArray = new String[cachedPackages.size()];
        cachedPackages.toArray(packageArray);

        return packageArray;
    }

    public List<String> getCachedPackages() {
        return cachedPackages != null ? cachedPackages : emptyPackages;
    }

    public void removeCachedPackage(String packageName) {
        if (cachedPackages == null) return;

        if (packageName != null && packageName.length() > 0) {
            cachedPackages.remove(packageName);
        }
    }

    /**
     * Null, empty and already-present names are skipped.
     */
    public void addCachedPackage(String packageName) {
        if (cachedPackages == null) {
            cachedPackages = new CopyOnWriteArrayList<>();
        }

        if (packageName != null && packageName.length() > 0 && !cachedPackages.contains(packageName)) {
            cachedPackages.add(packageName);
        }
    }

    public static class InstalledPackagesHolder {
        public static InstalledPackages INSTANCE = new InstalledPackages();
    }

    public static InstalledPackages getInstance() {
        return InstalledPackagesHolder.INSTANCE;
    }

    public InstalledPackages() {

    }
}
