/*
 * Reads newline-separated JSON records from a "net_change" file in the cache directory and
 * collects them into a JSONArray. It sends them with a device report built from the shared SDK
 * device parameters. The flag passed to sendReport is true only when that array was built.
 */
package app.report;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import reportdata.ReportBuilder;
import utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetChangeReportTask implements Runnable {

    public final Context context;

    public NetChangeReportTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            String netChangeLogs =
                    FileUtils.readFile(new File(context.getCacheDir() + File.separator + "net_change"));
            // Stays null when the file text is empty, so the report is built without logs and the
            // flag is false.
            JSONArray netChangeLogsInJson = null;
            if (!TextUtils.isEmpty(netChangeLogs)) {
                // Each line must hold one JSON object, so text with two such lines gives two array
                // entries. Any line that fails to parse throws, and the whole report is skipped.
                String[] netChangeLogsArray = netChangeLogs.split("\n");
                if (netChangeLogsArray.length > 0) {
                    netChangeLogsInJson = new JSONArray();
                    for (String log : netChangeLogsArray) {
                        netChangeLogsInJson.put(new JSONObject(log));
                    }
                }
            }
            if (SdkContext.appContext == null && context != null) {
                SdkContext.appContext = context.getApplicationContext();
            }
            DeviceParams params = SdkContext.Holder.INSTANCE.getDeviceParams();
            JSONObject report = ReportBuilder.buildReport(context, params, netChangeLogsInJson);
            ReportBuilder.sendReport(context, report,
                    netChangeLogsInJson != null);
        } catch (Throwable throwable) {
            // Failures, including a bad log line, are only printed, and in that case no report is
            // sent.
            throwable.printStackTrace();
        }
    }
}
