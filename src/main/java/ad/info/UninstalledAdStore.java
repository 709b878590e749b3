/*
 * Persists one UninstalledAdInfo under a single key as Base64 of its parcel-marshalled bytes. save
 * overwrites any earlier record and clear removes it. load decodes the record and then checks that
 * the ad's cached APK file is still there.
 */
package ad.info;

import android.util.Base64;

import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import core.AppContext;

import java.io.File;

import parcel.ParcelSerializer;

import storage.KeyValueStorage;
import storage.KeyValueStorageFactory;

public class UninstalledAdStore {

    public static final String storageKey = "uninstalled_ad_info";
    public static final KeyValueStorage storage = new KeyValueStorageFactory(AppContext.context);

    public static void clear() {
        storage.remove(storageKey);
    }

    public static void save(UninstalledAdInfo adInfo) {
        // Encoded with Base64.DEFAULT; load decodes with the same flag.
        String base64 = Base64.encodeToString(ParcelSerializer.marshall(adInfo), Base64.DEFAULT);
        storage.putString(storageKey, base64);
    }

    public static String loadEncoded() {
        return storage.getString(storageKey);
    }

    public static UninstalledAdInfo load() {
        String encoded = loadEncoded();

        // A missing or empty value returns null without touching any file.
        if (encoded != null && encoded.length() > 0) {
            // Any failure while decoding, unmarshalling or locating the file is swallowed, and the
            // method returns null.
            try {
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                UninstalledAdInfo adInfo = ParcelSerializer.unmarshall(bytes,
                        UninstalledAdInfo.CREATOR);

                File file = ad.apkdownload.ApkDownloadTask.getCacheFile(AppContext.context, adInfo.adInfo);

                // When the ad's cached APK is gone, the method returns null; otherwise it returns
                // the record. The stored value is left in place either way.
                if (!file.exists()) {
                    return null;
                }

                return adInfo;
            } catch (Throwable e) {
            }
        }

        return null;
    }
}
