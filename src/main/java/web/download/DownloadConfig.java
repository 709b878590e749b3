/*
 * Holds the directory that all web downloads are saved to, as one lazily created shared instance.
 */
package web.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class DownloadConfig {



    public static volatile DownloadConfig instance;


    public String configName = "WebDownloadConfig";

    public String cacheDir = "";


    public DownloadConfig(Context context) {
        initCacheDir(context);
    }

    /**
     * Double-checked locking on the volatile field builds the instance once; a context passed on
     * later calls is ignored.
     */
    public static DownloadConfig getInstance(Context context) {

        if (instance == null) {
            synchronized (DownloadConfig.class) {
                if (instance == null) {
                    instance = new DownloadConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * The external cache directory is preferred and the external files directory is the fallback;
     * if both are unavailable, cacheDir stays empty. The null test uses the given context, while
     * the path comes from the application context.
     */
    public final void initCacheDir(Context context) {
        if (TextUtils.isEmpty(cacheDir)) {
            File file = context.getExternalCacheDir();

            Context appContext = context.getApplicationContext();
            if (file != null) {
                file = appContext.getExternalCacheDir();
                cacheDir = file.getAbsolutePath();
            } else {
                file = appContext.getExternalFilesDir(null);
                if (file != null) {
                    cacheDir = file.getAbsolutePath();
                }
            }
        }
    }

}
