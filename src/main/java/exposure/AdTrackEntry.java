/*
 * Pairs an AdTrackState with a TrackBundle so both travel through a Parcel together. Sending is
 * one step: a possible click supplement from the state first, then the bundle's dispatch.
 */
package exposure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class AdTrackEntry implements Parcelable {
    public static final Creator<AdTrackEntry> CREATOR = new Creator<AdTrackEntry>() {
        @Override
        public AdTrackEntry createFromParcel(Parcel in) {
            return new AdTrackEntry(in);
        }

        @Override
        public AdTrackEntry[] newArray(int size) {
            return new AdTrackEntry[size];
        }
    };

    public AdTrackState state;
    public TrackBundle bundle;

    /**
     * The state is read before the bundle, matching the write order in writeToParcel.
     */
    public AdTrackEntry(Parcel in) {
        this.state = in.readParcelable(AdTrackState.class.getClassLoader());
        this.bundle = in.readParcelable(TrackBundle.class.getClassLoader());
    }

    public AdTrackEntry(AdTrackState state, TrackBundle bundle) {
        this.state = state;
        this.bundle = bundle;
    }

    /**
     * reportSupplement returns at once if the state was already clicked or supplemented, so
     * repeated sends add no further supplement.
     */
    public void send(int actionType, Map<String, String> params) {
        if (state.monitorNewView) {
            // send the remaining click trackers as a supplement if none were sent yet
            state.reportSupplement();
        }

        bundle.send(actionType, params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(state, flags);
        dest.writeParcelable(bundle, flags);
    }
}
