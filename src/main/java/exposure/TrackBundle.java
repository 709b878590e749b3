/*
 * Carries a group of track ids and ad entities across an Android Parcel and hands them to
 * TrackerManager for dispatch, tagged with the click area.
 */
package exposure;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapsdk.tapad.model.entities.PayloadItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.ListUtils;

public class TrackBundle implements Parcelable {

    public static final Creator<TrackBundle> CREATOR = new Creator<TrackBundle>() {
        @Override
        public TrackBundle createFromParcel(Parcel in) {
            return new TrackBundle(in);
        }

        @Override
        public TrackBundle[] newArray(int size) {
            return new TrackBundle[size];
        }
    };

    public final List<String> trackIds = new ArrayList<>();
    public final List<PayloadItem> adEvents = new ArrayList<>();

    /**
     * Reads must follow the order writeToParcel writes: the string list first, then the typed
     * PayloadItem list.
     */
    public TrackBundle(Parcel in) {
        in.readStringList(trackIds);
        in.readTypedList(adEvents, PayloadItem.CREATOR);
    }

    /**
     * Copies both given lists into this bundle's own lists.
     */
    public TrackBundle(List<String> trackIds, List<PayloadItem> adEvents) {
        this.trackIds.addAll(trackIds);
        this.adEvents.addAll(adEvents);
    }

    /**
     * ListUtils.withActionType puts actionType into the trackIds. They go to dispatchEvents together with
     * the same params and all adEvents.
     */
    public void send(int actionType, Map<String, String> params) {
        TrackerManager.getInstance().dispatchEvents(ListUtils.withActionType(trackIds, actionType), params, adEvents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(trackIds);
        dest.writeTypedList(adEvents);
    }
}
