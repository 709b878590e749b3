// Stand-in for the ad SDK's receiver of this name, which no registry serves: only what the project uses.
// It hears the APK download result; an intent with ACTION_RETRY asks, through a RetryDownloadEvent, for the download again.
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import events.RetryDownloadEvent;
import utils.RxBus;

public class ApkNotificationReceiver extends BroadcastReceiver {
    public static final String ACTION_RETRY = "com.tapsdk.tapad.RETRY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RETRY.equals(intent.getAction())) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("ad_info", intent.getSerializableExtra("ad"));
        RxBus.getInstance().post(new RetryDownloadEvent(data));
    }
}
