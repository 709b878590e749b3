/*
 * Holds per-ad tracking state: visibility and timing thresholds from ad settings, url lists, and
 * three maps counting how many more times each tracking url may be reported. View events
 * (onViewExposed, onViewClicked, onPendingEvent) report every url whose count is above zero
 * through TrackerManager and decrement it. reportSupplement sends the exposure-map urls once if no
 * click came first. The tryStart methods record start times for display and playback timers until
 * resetTimers clears them. The state survives a Parcel round trip, except that start times and the
 * supplemented flag return to defaults.
 */
package exposure;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.model.entities.PayloadItem;
import com.tapsdk.tapad.model.entities.AdResponseMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import config.PreferenceStore;

public class AdTrackState implements Parcelable {

    public static final Creator<AdTrackState> CREATOR = new Creator<AdTrackState>() {
        @Override
        public AdTrackState createFromParcel(Parcel in) {
            return new AdTrackState(in);
        }

        @Override
        public AdTrackState[] newArray(int size) {
            return new AdTrackState[size];
        }
    };

    /**
     * Read from PreferenceStore with default 1, so it is true unless that flag holds another
     * value. It is not parcelled; the Parcel constructor reads it again.
     */
    public final boolean monitorNewView;

    /**
     * Each map holds a url and its remaining report count; Integer.MAX_VALUE is set for no limit.
     */
    public final ConcurrentHashMap<String, Integer> viewExposures = new ConcurrentHashMap<String, Integer>();
    public final ConcurrentHashMap<String, Integer> viewClicks = new ConcurrentHashMap<String, Integer>();
    public final ConcurrentHashMap<String, Integer> pendingEvents = new ConcurrentHashMap<String, Integer>();

    public final List<String> trackUrls = new ArrayList<String>();
    public final List<PayloadItem> adEntities = new ArrayList<>();
    public final List<String> hostWhitelist = new ArrayList<String>();

    /**
     * Each enabled flag is set only by applyAdSettings, for a setting type present in the ad
     * settings. Otherwise the flag stays false and its value stays 0.
     */
    public boolean screenAreaEnabled = false;
    public int screenAreaPercent = 0;

    public boolean adAreaEnabled = false;
    public int adAreaPercent = 0;

    public boolean adWidthEnabled = false;
    public int adWidthPixel = 0;

    public boolean imageDisplayEnabled = false;
    public int imageDisplayMillis = 0;

    public boolean adDisplayEnabled = false;
    public int adDisplayMillis = 0;

    public boolean videoPlayEnabled = false;
    public int videoPlayMillis = 0;

    public boolean trackEnabled = false;
    public long timestamp;

    /**
     * Zero means the timer has not started; the tryStart methods and resetTimers rely on this.
     */
    public long adDisplayStartTime = 0L;
    public long imageStartTime = 0L;
    public long videoPlayStartTime = 0L;
    /**
     * Once true, reportSupplement does nothing. It is set by a click or by the first supplement.
     */
    public boolean supplemented = false;

    public AdTrackState(
            AdResponseMessage.AdSettings settings,
            List<String> pendingUrls,
            List<String> clickUrls,
            List<String> exposureUrls,
            List<String> trackUrls,
            AdResponseMessage.AdFrequency adFrequency,
            List<String> hostWhitelist,
            List<PayloadItem> adEntities,
            boolean trackEnabled,
            long timestamp
    ) {
        this.monitorNewView =
                PreferenceStore.getInstance().get("event_flag_is_new_view_monitor", Integer.class, 1) == 1;

        // clickUrls fill viewClicks and exposureUrls fill viewExposures, each capped by its own
        // frequency limit from adFrequency.
        initCounts(pendingEvents, pendingUrls, hostWhitelist, adFrequency.getPendingLimit());
        initCounts(viewClicks, clickUrls, hostWhitelist, adFrequency.getClickLimit());
        initCounts(viewExposures, exposureUrls, hostWhitelist, adFrequency.getExposureLimit());

        applyAdSettings(settings);

        this.adEntities.addAll(adEntities);
        this.trackUrls.addAll(trackUrls);
        this.trackEnabled = trackEnabled;
        this.hostWhitelist.addAll(hostWhitelist);

        this.timestamp = timestamp;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other misreads every later field.
     */
    public AdTrackState(Parcel parcel) {
        this.monitorNewView =
                PreferenceStore.getInstance().get("event_flag_is_new_view_monitor", Integer.class, 1) == 1;

        this.screenAreaEnabled = parcel.readByte() != 0;
        this.adAreaEnabled = parcel.readByte() != 0;
        this.adWidthEnabled = parcel.readByte() != 0;
        this.imageDisplayEnabled = parcel.readByte() != 0;
        this.adDisplayEnabled = parcel.readByte() != 0;
        this.videoPlayEnabled = parcel.readByte() != 0;
        this.screenAreaPercent = parcel.readInt();
        this.adAreaPercent = parcel.readInt();
        this.adWidthPixel = parcel.readInt();
        this.imageDisplayMillis = parcel.readInt();
        this.adDisplayMillis = parcel.readInt();
        this.videoPlayMillis = parcel.readInt();
        parcel.readTypedList(this.adEntities, PayloadItem.CREATOR);
        parcel.readStringList(this.trackUrls);
        this.trackEnabled = parcel.readByte() == 0 ? false : true;
        parcel.readStringList(this.hostWhitelist);

        // Each map arrives as its size followed by that many key and count pairs, in the order
        // exposures, clicks, pending.
        int len = parcel.readInt();
        for (int i = 0; i < len; ++i) {
            this.viewExposures.put(parcel.readString(), parcel.readInt());
        }

        len = parcel.readInt();
        for (int i = 0; i < len; ++i) {
            this.viewClicks.put(parcel.readString(), parcel.readInt());
        }

        len = parcel.readInt();
        for (int i = 0; i < len; ++i) {
            this.pendingEvents.put(parcel.readString(), parcel.readInt());
        }

        this.timestamp = parcel.readLong();
    }

    /**
     * Returns true only on the first call after creation or resetTimers, and only when image
     * timing is enabled; that call records the start time. Later calls return false until a reset.
     * The other two tryStart methods work the same way.
     */
    public boolean tryStartImageDisplay() {
        boolean started = imageDisplayEnabled && imageStartTime == 0L;
        if (started) {
            imageStartTime = System.currentTimeMillis();
        }
        return started;
    }

    public boolean tryStartAdDisplay() {
        boolean started = adDisplayEnabled && adDisplayStartTime == 0L;
        if (started) {
            adDisplayStartTime = System.currentTimeMillis();
        }
        return started;
    }

    public boolean tryStartVideoPlay() {
        boolean started = videoPlayEnabled && videoPlayStartTime == 0L;
        if (started) {
            videoPlayStartTime = System.currentTimeMillis();
        }
        return started;
    }

    /**
     * Clearing all three start times lets each tryStart method succeed again.
     */
    public void resetTimers() {
        adDisplayStartTime = 0L;
        imageStartTime = 0L;
        videoPlayStartTime = 0L;
    }

    /**
     * Width and height come from the view's measured size, so an unmeasured view yields 0 values.
     * A null view gives an empty map.
     */
    public final HashMap<String, String> buildSizeParams(View view) {
        final HashMap<String, String> map = new HashMap<>();
        if (view == null) {
            return map;
        }

        map.put("__SPACE_WIDTH__", "" + view.getMeasuredWidth());
        map.put("__SPACE_HEIGHT__", "" + view.getMeasuredHeight());
        return map;
    }

    /**
     * Setting types not listed leave their flag and value unchanged. A type listed twice keeps the
     * later value.
     */
    public final void applyAdSettings(AdResponseMessage.AdSettings settings) {
        for (AdResponseMessage.SettingType item : settings.getSettingTypes()) {
            switch (item) {
                case SCREEN_AREA_PERCENT:
                    this.screenAreaEnabled = true;
                    this.screenAreaPercent = settings.getScreenAreaPercent();
                    break;
                case AD_AREA_PERCENT:
                    this.adAreaEnabled = true;
                    this.adAreaPercent = settings.getAdAreaPercent();
                    break;
                case AD_WIDTH_PIXEL:
                    this.adWidthEnabled = true;
                    this.adWidthPixel = settings.getAdWidthPixel();
                    break;
                case IMAGE_DISPLAY_MILLISECONDS:
                    this.imageDisplayEnabled = true;
                    this.imageDisplayMillis = settings.getImageDisplayMillis();
                    break;
                case AD_DISPLAY_MILLISECONDS:
                    this.adDisplayEnabled = true;
                    this.adDisplayMillis = settings.getAdDisplayMillis();
                    break;
                case VIDEO_PLAY_MILLISECONDS:
                    this.videoPlayEnabled = true;
                    this.videoPlayMillis = settings.getVideoPlayMillis();
                    break;
            }
        }
    }

    /**
     * Sends all trackUrls with params in one call, and only when trackEnabled is true.
     */
    public void reportTrack(Map<String, String> params) {
        if (trackEnabled) {
            TrackerManager.getInstance().trackEventsWithParams(trackUrls, params);
        }
    }

    // whitelisted hosts get no report limit; a limit of 0 means unlimited
    public final void initCounts(Map<String, Integer> counts, List<String> urls, List<String> hostWhiteList, int limit) {
        // For example, limit 3 with no whitelisted host stores 3 for each url, so reportCounted
        // sends it three times. A repeated url collapses to one key.
        if (limit == 0) {
            limit = Integer.MAX_VALUE;
        }

        for (String item : urls) {
            Uri uri = Uri.parse(item);
            counts.put(item, hostWhiteList.contains(uri.getHost()) ? Integer.MAX_VALUE : limit);
        }
    }

    /**
     * Sends every url whose key is not empty and whose remaining count is above zero, passing
     * extra, params and adEntities, then lowers its count by one. A count of 1 allows exactly one
     * more send, and at 0 the url is skipped.
     */
    public final void reportCounted(Map<String, Integer> counts, Map<String, String> extra, Map<String, String> params) {
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() > 0) {
                TrackerManager.getInstance().trackEventWithItemsAndParams(
                        entry.getKey(), extra, adEntities, params);

                // Replacing the value of an existing key does not change the map's structure, so
                // the loop continues over the same entries.
                counts.put(entry.getKey(), entry.getValue() - 1);
            }
        }
    }

    /**
     * Exposure reports drain viewExposures, the map filled from exposureUrls, with the view's size
     * as params.
     */
    public void onViewExposed(View view) {
        reportCounted(viewExposures, null, buildSizeParams(view));
    }

    /**
     * Pending urls get the caller's params as the extra query map, with no size params.
     */
    public void onPendingEvent(Map<String, String> params) {
        reportCounted(pendingEvents, params, null);
    }

    /**
     * Setting supplemented first stops any later reportSupplement. The click then drains
     * viewClicks, the map filled from clickUrls.
     */
    public void onViewClicked(View view) {
        supplemented = true;
        reportCounted(viewClicks, null, buildSizeParams(view));
    }

    /**
     * Runs at most once per state, and never after a click.
     */
    public void reportSupplement() {
        if (supplemented) {
            return;
        }

        supplemented = true;
        final Map<String, String> supplementKey = new HashMap<String, String>();
        supplementKey.put("is_click_supplement", "1");

        // Both maps are copies, so the decrements in reportCounted land on them and viewExposures
        // keeps its counts.
        Map<String, Integer> whitelistedTrackMap = new HashMap<>();
        Map<String, Integer> restTrackMap = new HashMap<>();
        for (Map.Entry<String, Integer> entry : viewExposures.entrySet()) {
            Uri uri = Uri.parse(entry.getKey());
            if (hostWhitelist.contains(uri.getHost())) {
                whitelistedTrackMap.put(entry.getKey(), entry.getValue());
            } else {
                restTrackMap.put(entry.getKey(), entry.getValue());
            }
        }

        // Only urls on whitelisted hosts carry is_click_supplement=1; the rest are sent with no
        // extra map.
        reportCounted(whitelistedTrackMap, supplementKey, null);
        reportCounted(restTrackMap, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the flags, then the values, the lists, and the three count maps as size plus pairs,
     * ending with the timestamp. The Parcel constructor must read in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.screenAreaEnabled ? 1 : 0));
        dest.writeByte((byte) (this.adAreaEnabled ? 1 : 0));
        dest.writeByte((byte) (this.adWidthEnabled ? 1 : 0));
        dest.writeByte((byte) (this.imageDisplayEnabled ? 1 : 0));
        dest.writeByte((byte) (this.adDisplayEnabled ? 1 : 0));
        dest.writeByte((byte) (this.videoPlayEnabled ? 1 : 0));
        dest.writeInt(this.screenAreaPercent);
        dest.writeInt(this.adAreaPercent);
        dest.writeInt(this.adWidthPixel);
        dest.writeInt(this.imageDisplayMillis);
        dest.writeInt(this.adDisplayMillis);
        dest.writeInt(this.videoPlayMillis);
        dest.writeTypedList(this.adEntities);
        dest.writeStringList(this.trackUrls);
        dest.writeByte(this.trackEnabled ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.hostWhitelist);

        dest.writeInt(this.viewExposures.size());
        for (Map.Entry<String, Integer> entry : this.viewExposures.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }

        dest.writeInt(this.viewClicks.size());
        for (Map.Entry<String, Integer> entry : this.viewClicks.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }

        dest.writeInt(this.pendingEvents.size());
        for (Map.Entry<String, Integer> entry : this.pendingEvents.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }

        dest.writeLong(timestamp);
    }
}
