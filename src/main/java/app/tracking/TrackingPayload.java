/*
 * Carries one tracking event, made of a name, its params, payload items, extras and a send
 * counter, and can be passed through Android Parcels. writeToParcel and the Parcel constructor
 * must keep the same field order (name, count, params, items, extras), or values are read into the
 * wrong fields.
 */
package app.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapsdk.tapad.model.entities.PayloadItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingPayload implements Parcelable {
    /**
     * The shorter constructors hand these same static instances to every payload built with them,
     * so adding to one such payload's items or extras changes them for all of those payloads.
     */
    public static final  Map<String, String> defaultParams = new HashMap<>();

    public static  final List<PayloadItem> defaultItems = new ArrayList<>();

    public final String name;

    public final List<PayloadItem> items;

    public final Map<String, String> params;

    public final Map<String, String> extras;

    /**
     * Only incrementCount changes this, and it is written to the Parcel, so the count survives
     * being passed between components.
     */
    public int count = 0;


    public TrackingPayload(String name, Map<String, String> params) {

        this(name, params, defaultItems, defaultParams);
    }

    public TrackingPayload(String name, Map<String, String> params, List<PayloadItem> items) {

        this(name, params, items, defaultParams);
    }

    public TrackingPayload(String name, Map<String, String> params, List<PayloadItem> items, Map<String, String> extras) {
        this.name = name;


        this.params = params;

        this.items = items;

        this.extras = extras;
    }

    public TrackingPayload(Parcel in) {
        name = in.readString();
        count = in.readInt();

        // Unlike the field constructors, a payload read from a Parcel gets fresh, mutable
        // collections of its own.
        params = new HashMap<>();
        in.readMap(params, TrackingPayload.class.getClassLoader());

        items = new ArrayList<>();
        in.readTypedList(items, PayloadItem.CREATOR);


        extras = new HashMap<>();
        in.readMap(extras, TrackingPayload.class.getClassLoader());
    }

    public static final Creator<TrackingPayload> CREATOR = new Creator<TrackingPayload>() {
        @Override
        public TrackingPayload createFromParcel(Parcel in) {
            return new TrackingPayload(in);
        }

        @Override
        public TrackingPayload[] newArray(int size) {
            return new TrackingPayload[size];
        }
    };

    public int getCount() {
        return count;
    }

    /**
     * Returns the value after incrementing, so the first call on a new payload returns 1.
     */
    public int incrementCount() {
        count++;

        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeMap(params);
        dest.writeTypedList(items);
        dest.writeMap(extras);
    }
}
