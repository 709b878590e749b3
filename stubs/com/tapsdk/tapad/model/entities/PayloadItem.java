// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** A name and value that a tracking request carries as a header. */
public class PayloadItem implements Parcelable, Serializable {
    public static final Creator<PayloadItem> CREATOR = new Creator<PayloadItem>() {
        @Override
        public PayloadItem createFromParcel(Parcel in) {
            return new PayloadItem(in.readString(), in.readString());
        }

        @Override
        public PayloadItem[] newArray(int size) {
            return new PayloadItem[size];
        }
    };

    public final String key;
    public final String value;

    public PayloadItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }
}
