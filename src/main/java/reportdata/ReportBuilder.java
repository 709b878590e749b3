/*
 * The SDK's reports to the ad server: a download failure built with the setters and sent through
 * ReportManager, and the device report (device parameters, plus network change logs when there
 * are any) that buildReport and sendReport make.
 */
package reportdata;

import android.content.Context;

import app.report.DeviceParams;
import core.AdRequestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuilder {
    public final JSONObject fields = new JSONObject();

    private ReportBuilder put(String key, Object value) {
        try {
            fields.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public ReportBuilder setMediaId(long mediaId) { return put("media_id", mediaId); }

    public ReportBuilder setSpaceId(long spaceId) { return put("space_id", spaceId); }

    public ReportBuilder setCode(int code) { return put("code", code); }

    public ReportBuilder setMessage(String message) { return put("message", message); }

    public ReportBuilder setRequestId(String requestId) { return put("request_id", requestId); }

    public ReportBuilder setRequestUuid(String requestUuid) { return put("request_uuid", requestUuid); }

    public ReportBuilder setTrackId(String trackId) { return put("track_id", trackId); }

    public ReportBuilder setFromMethod(String fromMethod) { return put("from_method", fromMethod); }

    public ReportBuilder setDownloadUrls(String downloadUrls) { return put("download_urls", downloadUrls); }

    public ReportBuilder setType(String type) { return put("type", type); }

    public ReportBuilder setSampleRatio(int sampleRatio) { return put("sample_ratio", sampleRatio); }

    public static JSONObject buildReport(Context context, DeviceParams params, JSONArray netChangeLogs) throws JSONException {
        JSONObject report = new JSONObject();
        report.put("device", params.toJson());
        if (netChangeLogs != null) {
            report.put("net_change_logs", netChangeLogs);
        }
        return report;
    }

    /** Posts the report to the ad server's /device/report path; the call blocks. */
    public static void sendReport(Context context, JSONObject report, boolean withLogs) throws Exception {
        report.put("with_logs", withLogs);
        AdRequestClient.getInstance().getClient("TapAdSDK").postJson("/device/report", report);
    }
}
