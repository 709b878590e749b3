// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import com.alibaba.fastjson.annotation.JSONField;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An APK's package name, MD5, size and download URLs, read from the ad server's apk_info object. */
public class ApkInfoDetails {
    public String identifier;
    public String md5;
    public long size;
    @JSONField(name = "urls")
    public List<ApkUrlInfo> apkUrlInfoList = new ArrayList<>();

    public ApkInfoDetails() {
    }

    public ApkInfoDetails(JSONObject json) {
        identifier = json.optString("identifier");
        md5 = json.optString("md5");
        size = json.optLong("size");
        JSONArray urls = json.optJSONArray("urls");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            ApkUrlInfo info = new ApkUrlInfo();
            info.url = urls.optJSONObject(i) != null ? urls.optJSONObject(i).optString("url") : urls.optString(i);
            apkUrlInfoList.add(info);
        }
    }
}
