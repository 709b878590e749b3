/*
 * Runs at most one location request at a time and keeps its fix and how long it took. Readers get
 * the last fix, or a fallback location when no fix has arrived.
 */
package ad.info;

import android.location.Location;
import android.util.Pair;

import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import core.AppContext;

import utils.PackageUtils;

public class LocationProvider {

  private LocationProvider() {
  }

  public static LocationProvider getInstance() {
    return Holder.instance;
  }

  private static class Holder {

    private static LocationProvider instance = new LocationProvider();
  }

  // 定位中标记
  private volatile boolean locating = false;
  // 开始定位的时间戳(ms)
  private long locateStartTime = -1;
  // 定位的耗时,在定位成功后赋值(ms)
  private long cachedDuration = 0;
  // 缓存定位的位置
  private TapAdLocation location = null;
  // 初始值
  private TapAdLocation fallbackLocation = null;

  public void locate() {
    // The class-level lock and the locating flag admit one request at a time. The flag is cleared
    // in the callbacks, so a new call is accepted only after a result or a failure. Example: start
    // at 1000 ms and success at 1350 ms give cachedDuration 350.
    synchronized (LocationProvider.class) {
      if (locating) {
        return;
      }
      locating = true;
      locateStartTime = System.currentTimeMillis();
      TapADLogger.d("start getLocation");
      PackageUtils.requestLocation(AppContext.context,
         new Callback<Location>() {

          @Override
          public void onSuccess(Location location) {
            TapADLogger.d("getLocation onSuccess:" + location);
            LocationProvider.this.location = new TapAdLocation(location.getLatitude(),
                location.getLongitude(), location.getAccuracy());
            cachedDuration = System.currentTimeMillis() - locateStartTime;
            locateStartTime = -1;
            // Cleared last, so a new request's start time is not overwritten.
            locating = false;
          }

          @Override
          public void onFail(Exception e) {
            // A failure keeps the previous fix and duration.
            TapADLogger.d("getLocation fail:" + (e == null ? "" : e.getMessage()));
            locateStartTime = -1;
            locating = false;
          }
        });

    }
  }

  /**
   * A real fix is preferred over the fallback. If neither is set, the pair holds null with the
   * current duration.
   */
  public Pair<TapAdLocation, Long> getLocationWithDuration() {
    TapAdLocation tempLocation = location;
    if (tempLocation == null) {
      tempLocation = fallbackLocation;
    }
    return Pair.create(tempLocation, cachedDuration);
  }

  /**
   * Resets the duration to 0 even when a real fix exists, so that fix is paired with 0 until the
   * next success.
   */
  public void setFallbackLocation(TapAdLocation location) {
    fallbackLocation = location;
    cachedDuration = 0L;
  }

}
