/*
 * Fills in the shared SDK application context if it is unset, then builds and sends a device
 * report with no network-change logs.
 */
package app.report;

import android.content.Context;

import org.json.JSONObject;

import reportdata.ReportBuilder;

public final class DeviceReportTask implements Runnable {

    public final Context context;

    public DeviceReportTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Any Throwable from the body, errors included, is silently discarded.
        try {
            if (SdkContext.appContext == null && context != null) {
                SdkContext.appContext = context.getApplicationContext();
            }
            DeviceParams params = SdkContext.Holder.INSTANCE.getDeviceParams();
            JSONObject report = ReportBuilder.buildReport(context, params, null);
            // Passing false marks the report as carrying no logs, unlike NetChangeReportTask,
            // which passes true when it has them.
            ReportBuilder.sendReport(context, report, false);
        } catch (Throwable e) {
        }
    }
}
