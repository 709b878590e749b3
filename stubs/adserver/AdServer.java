// Stand-in for the ad network's server, which is not rebuilt: a small local HTTP server on this machine
// (the ad_server_url setting points at it). It builds one ad for each ad space asked for, with the
// app's APK, landing page and tracking urls on itself, answers for the ads it served (reward verify,
// preload, their material) and records every request it gets.
package adserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdRequestMessage;
import com.tapsdk.tapad.model.entities.AdResponseMessage;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer implements AutoCloseable {
    /** Each request as "path?query body", in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Ad spaces that have no ad to give: a request for them gets an empty reply. */
    public final Set<Long> spacesWithoutAds = ConcurrentHashMap.newKeySet();
    /** Ad spaces whose ads come without a video. */
    public final Set<Long> spacesWithoutVideo = ConcurrentHashMap.newKeySet();
    /** The render style of a space's ads (1, a train banner, unless set here; 2 shows waves). */
    public final Map<Long, Integer> spaceStyles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AdInfo> served = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String base;

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + port;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves a file (an app's APK, a config file, the SDK configuration) at the path from now on. */
    public void publish(String path, byte[] body) {
        files.put(path, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        requests.add(exchange.getRequestURI() + " " + text);
        byte[] reply = files.get(path);
        if (path.equals("/ad/request")) {
            reply = JSON.toJSONBytes(answer(AdRequestMessage.AdRequestBuilder.parseFrom(body)), SerializerFeature.DisableCircularReferenceDetect);
        } else if (path.equals("/ad-config/reward_verify")) {
            boolean known = served.containsKey(JSON.parseObject(text).getString("track_id"));
            reply = ("{\"code\":" + (known ? 0 : 404) + ",\"data\":" + (known ? "{}" : "null") + "}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/user_activities/report")) {
            reply = data(new JSONObject().fluentPut("received", JSON.parseObject(text).getJSONArray("user_action").size()));
        } else if (path.equals("/ad-config/pre_load")) {
            JSONArray known = new JSONArray();
            for (Object id : JSON.parseObject(text).getJSONArray("track_id")) {
                if (served.containsKey(id)) {
                    known.add(id);
                }
            }
            reply = data(new JSONObject().fluentPut("track_id", known));
        } else if (path.startsWith("/material/") && served.containsKey(path.substring(10))) {
            // the material of an ad served is its app's APK; an id never served gets a 404
            AdInfo ad = served.get(path.substring(10));
            AppInfo app = ad.appInfo;
            reply = data(new JSONObject().fluentPut("track_id", ad.trackId).fluentPut("apk_info", new JSONObject()
                    .fluentPut("identifier", app.packageName).fluentPut("md5", app.apkMd5).fluentPut("size", app.apkSize).fluentPut("urls", app.apkUrls)));
        } else if (path.equals("/sdk-config/global_config") && reply == null) {
            reply = "{\"code\":0,\"data\":{\"splashTimeoutDurationInMillis\":3000,\"featureFlags\":{\"flags\":[{\"name\":\"net_host_whitelist\",\"value\":\"[\\\"localhost\\\"]\"}]}}}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/track/") || path.startsWith("/report/") || path.startsWith("/device/")) {
            reply = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/landing/")) {
            reply = ("<html><body>Landing page of ad space " + path.substring(9) + "</body></html>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply != null) {
                out.write(reply);
            }
        }
    }

    private AdResponseMessage.AdResponse answer(AdRequestMessage.AdRequestBuilder request) {
        AdResponseMessage.AdResponse response = new AdResponseMessage.AdResponse();
        response.requestId = request.requestId;
        response.uuid = UUID.randomUUID().toString();
        for (AdRequestMessage.AdRequestItem item : request.items) {
            if (!spacesWithoutAds.contains(item.id)) {
                response.ads.add(ad(item.id, response));
            }
        }
        return response;
    }

    private AdInfo ad(long spaceId, AdResponseMessage.AdResponse response) {
        AdInfo ad = new AdInfo();
        ad.trackId = response.uuid + "-" + spaceId;
        ad.spaceId = spaceId;
        ad.trackBackData = new TrackBackData(response.requestId, response.uuid, spaceId);
        ad.materialInfo = new AdInfo.MaterialInfo();
        ad.materialInfo.title = "Ad " + spaceId;
        ad.materialInfo.description = "An app offered in ad space " + spaceId;
        // a 15 s video, which rewards when watched whole
        AdInfo.VideoInfo video = new AdInfo.VideoInfo();
        video.videoUrl = base + "/video/app" + spaceId + ".mp4";
        video.duration = 15;
        if (!spacesWithoutVideo.contains(spaceId)) {
            ad.materialInfo.videoInfoList.add(video);
        }
        ad.incentiveTime = 15;
        ad.logoInfo = new AdInfo.LogoInfo();
        ad.logoInfo.logoStatus = 1;
        ad.logoInfo.logoTitle = "AD";
        ad.renderStyles.style = spaceStyles.getOrDefault(spaceId, 1);
        ad.btnName = "Download";

        byte[] apk = ("APK of the app in ad space " + spaceId).getBytes(StandardCharsets.UTF_8);
        String apkPath = "/apk/app" + spaceId + ".apk";
        publish(apkPath, apk);
        ad.appInfo = new AppInfo();
        ad.appInfo.appName = "App " + spaceId;
        ad.appInfo.packageName = "com.example.app" + spaceId;
        ad.appInfo.apkSize = apk.length;
        ad.appInfo.apkMd5 = md5(apk);
        ApkUrlInfo url = new ApkUrlInfo();
        url.url = base + apkPath;
        url.expire = 3600;
        ad.appInfo.apkUrls = new ArrayList<>(Collections.singletonList(url));
        ad.appInfo.appIconImage = new ImageInfo();
        ad.appInfo.appIconImage.imageUrl = "";
        ad.appInfo.downloadInfoUrl = ad.trackId;

        ad.btnInteractionInfo = new InteractionInfo();
        ad.btnInteractionInfo.interactionType = 1;
        ad.viewInteractionInfo = new InteractionInfo();
        ad.viewInteractionInfo.interactionType = 2;
        ad.viewInteractionInfo.interactionUri = base + "/landing/" + spaceId;
        String track = base + "/track/%s?track_id=" + ad.trackId;
        ad.clickMonitorUrls.add(String.format(track, "click") + "&area=__ACTION_TYPE__");
        ad.viewMonitorUrls.add(String.format(track, "view"));
        ad.videoViewMonitorUrls.add(String.format(track, "video_view"));
        ad.downloadStartMonitorUrls.add(String.format(track, "download_start"));
        served.put(ad.trackId, ad);
        return ad;
    }

    /** A success reply carrying the data. */
    private static byte[] data(JSONObject data) {
        return new JSONObject().fluentPut("code", 0).fluentPut("data", data).toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the server on the port given (18080 by default) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("ad server on http://localhost:" + (args.length > 0 ? args[0] : "18080"));
    }
}
