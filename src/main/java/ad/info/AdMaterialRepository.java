/*
 * Fetches ad material by id through the client registered as "AdMaterial". It parses the reply as
 * a ResponseBean of TrackedApkInfo and maps it to the ApkInfoDetails that reply carries.
 */
package ad.info;

import app.apk.TrackedApkInfo;

import com.tapsdk.tapad.internal.network.ResponseBean;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;

import core.AdRequestClient;

import io.reactivex.Observable;

import io.reactivex.functions.Function;

public class AdMaterialRepository {
    public Observable<ApkInfoDetails> fetchAdMaterial(String materialId) {
        return AdRequestClient.getInstance().getClient("AdMaterial")
                .observeParsed(new http.ResponseType<ResponseBean<TrackedApkInfo>>() {
                }, materialId)
                .map(new Function<ResponseBean<TrackedApkInfo>, ApkInfoDetails>() {
                    @Override
                    public ApkInfoDetails apply(ResponseBean<TrackedApkInfo> trackedApkInfoResponseBean) throws Exception {
                        // When the reply has no data, the mapper yields null instead of an
                        // ApkInfoDetails.
                        if (trackedApkInfoResponseBean.data != null) {
                            return trackedApkInfoResponseBean.data.apkInfo;
                        }

                        return null;
                    }
                });
    }
}
