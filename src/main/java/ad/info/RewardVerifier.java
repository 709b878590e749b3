/*
 * Builds a reward-verification body from the ad request and ad info, posts it to the reward_verify
 * path, and returns a reactive source that yields only the data field of the parsed response.
 */
package ad.info;

import net.ellazo.ApiClient;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.network.ResponseBean;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import core.AdRequestClient;

import http.ResponseType;

import io.reactivex.Observable;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVerifier {

    public RewardVerifier() {
    }

    /**
     * extra is sent only when non-empty. If a put throws, the trace is printed and the body is
     * sent as built so far. The function given to map unwraps ResponseBean.data, which may be
     * null.
     */
    public Observable<RewardResult> requestRewardVerify(AdRequest adRequest, AdInfo adInfo, TapAdConfig config) {

      ApiClient client = AdRequestClient.getInstance().getClient("TapAdSDK");


        JSONObject json = new JSONObject();
        try {
            json.put("user_id", adRequest.userId);
            json.put("track_id", adInfo.trackId);
            if (adRequest.extra != null && adRequest.extra.length() > 0) {
                json.put("extra", adRequest.extra);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return client.observeParsedWithBody(new ResponseType<ResponseBean<RewardResult>>() {
                },
                "/ad-config/reward_verify",
                json).map(new Function<ResponseBean<RewardResult>, RewardResult>() {

                            @Override
                            public RewardResult apply(ResponseBean<RewardResult> rewardResultResponseBean) throws Exception {
                                return rewardResultResponseBean.data;
                            }
                        });
    }
}
