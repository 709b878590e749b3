// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/** An ad whose APK was downloaded but not yet installed, with the path of that APK. */
public class UninstalledAdInfo implements Parcelable {
    public static final Creator<UninstalledAdInfo> CREATOR = new Creator<UninstalledAdInfo>() {
        @Override
        public UninstalledAdInfo createFromParcel(Parcel in) {
            return new UninstalledAdInfo((AdInfo) in.readSerializable(), in.readString());
        }

        @Override
        public UninstalledAdInfo[] newArray(int size) {
            return new UninstalledAdInfo[size];
        }
    };

    public final AdInfo adInfo;
    public final String filePath;

    public UninstalledAdInfo(AdInfo adInfo, String filePath) {
        this.adInfo = adInfo;
        this.filePath = filePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(adInfo);
        dest.writeString(filePath);
    }
}
