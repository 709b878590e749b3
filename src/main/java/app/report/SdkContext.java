package app.report;

import android.content.Context;

/** The context the report tasks run with, and the device parameters they send. */
public class SdkContext {
    public static Context appContext;

    public static class Holder {
        public static final SdkContext INSTANCE = new SdkContext();
    }

    public DeviceParams getDeviceParams() {
        return new DeviceParams(appContext);
    }
}
