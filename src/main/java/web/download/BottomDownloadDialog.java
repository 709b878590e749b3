/*
 * Shows a full-width dialog at the bottom of the screen that downloads the file described by a
 * DownloadInfo, with its name, byte size and progress, and an icon that pauses and restarts the
 * transfer. startDownload passes downloadCallback, wrapped in a DownloadCallbackAdapter, to
 * DownloadLauncher. The callback fills the progress bar and dismisses the dialog on error. On
 * completion it closes the dialog after 300 ms, sends tracking events to trackUrls, then installs
 * an apk or opens any other file in a viewing app. The view fields stay null until onCreate binds
 * them, which is why the callback and click handlers check them.
 */
package web.download;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.constants.Constants;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;

import exposure.TrackerManager;

import io.reactivex.functions.Consumer;

import install.InstallHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import utils.ActivityUtils;
import utils.FileRemover;
import utils.FileUriProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BottomDownloadDialog extends Dialog {


    public static final String TAG = "BottomDownloadingDialog";
    public DownloadInfo downloadInfo;
    public DownloadTask downloadTask = null;
    public TextView fileSizeText;
    public TextView fileNameText;
    public ProgressBar progressBar;
    public ImageView stateIcon;
    public ImageView closeIcon;
    /**
     * Filled by copying the constructor's list, so a null list just means no tracking, and later
     * changes to the caller's list are not seen here.
     */
    public List<String> trackUrls = new ArrayList<>();

    public BottomDownloadDialog(@NonNull Context context, DownloadInfo info, List<String> trackUrls) {
        super(context);
        this.downloadInfo = info;
        if (trackUrls != null) {
            this.trackUrls.addAll(trackUrls);
        }

    }


    /**
     * Created with the dialog; DownloadLauncher builds tasks that deliver callbacks on the UI
     * thread, so these methods may touch views and create a Handler directly.
     */
    public DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onStart(DownloadTask task) {

        }

        @Override
        public void onComplete(final DownloadTask task) {

            // The Handler posts to the looper of the calling thread, the UI thread here, so
            // dismiss runs there 300 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BottomDownloadDialog.this.dismiss();
                }
            }, 300);


            // One map is reused for every event of this download: the timestamp and URL are set
            // once and only event_type is overwritten, first with DOWNLOAD_COMPLETE, then with
            // INSTALL_START and INSTALL_COMPLETE for apk files.
            HashMap<String, String> params = new HashMap<>();
            if (!trackUrls.isEmpty()) {
                params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                params.put("inner_browser_action_url", task.getUrl());
                params.put("interaction_type", "1");
                params.put("event_type" , String.valueOf(Constants.DownloadEvent.DOWNLOAD_COMPLETE));
                TrackerManager.getInstance().trackEventsWithParams(trackUrls, params);
            }

            if (task == null) {
                return;
            }
            final File file = task.getFile();
            if (file == null || !file.exists()) {
                return;
            }

            // Any failure from here on, whether installing or launching a viewer, is caught and
            // dropped, so the user sees no message and the dialog still closes on its timer.
            try {
                // apk files go to the installer, anything else is opened with a viewer
                if (downloadInfo.fileName.endsWith(".apk")) {
                    if (!trackUrls.isEmpty()) {
                        params.put("event_type", String.valueOf(Constants.DownloadEvent.INSTALL_START));
                        TrackerManager.getInstance().trackEventsWithParams(trackUrls, params);
                        // The package name is read from the apk on an io thread and checked on the
                        // main thread; if isInstalled already holds at this point,
                        // INSTALL_COMPLETE is reported without waiting for the installer.
                        FileUriProvider.readPackageName(getContext(), file)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String packageName) throws Exception {
                                        if (FileRemover.isInstalled(getContext(), packageName)) {
                                            params.put("event_type", String.valueOf(Constants.DownloadEvent.INSTALL_COMPLETE));
                                            TrackerManager.getInstance().trackEventsWithParams(trackUrls, params);
                                        }
                                    }
                                });
                    }
                    InstallHelper installHelper = new InstallHelper(ActivityUtils.getActivity(getContext()), file, null);
                    installHelper.install(new InstallHelper.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            // After a successful install the package is looked up again and
                            // INSTALL_COMPLETE is sent if isInstalled holds; this report is
                            // separate from the earlier check, so both can fire for one file.
                            if (success && !trackUrls.isEmpty()) {
                                FileUriProvider.readPackageName(getContext(), file)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<String>() {
                                            @Override
                                            public void accept(String packageName) throws Exception {
                                                if (FileRemover.isInstalled(getContext(), packageName)) {
                                                    params.put("event_type", String.valueOf(Constants.DownloadEvent.INSTALL_COMPLETE));
                                                    TrackerManager.getInstance().trackEventsWithParams(trackUrls, params);
                                                }
                                            }
                                        });
                            }

                        }
                    });
                    // Returning here keeps an apk from also being opened by the viewer intent
                    // below.
                    return;
                }

                // The authority must equal a FileProvider declared by the app, and the file must
                // lie under one of its configured paths, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".com.tds.ad.fileprovider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The new-task flag is needed because the context need not be an Activity, and the
                // read grant lets the receiving app open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "resource/folder");
                getContext().startActivity(intent);
            } catch (Throwable t) {

            }
        }

        @Override
        public void onError(DownloadTask task, Exception e) {
            // Errors close the dialog without retrying.
            BottomDownloadDialog.this.dismiss();

        }


        @Override
        public void onPause(DownloadTask task) {

        }

        @Override
        public void onProgress(DownloadTask task, int percent) {

            // percent arrives from DownloadCallbackAdapter as a truncated whole number; the null
            // check covers calls made before onCreate has bound the view.
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }

        }
    };


    /**
     * Resuming just calls startDownload again, which builds a new task for the same URL, directory
     * and file name and replaces downloadTask.
     */
    private void resumeDownload() {
        startDownload();
    }

    public final void startDownload() {

        // The returned task is kept so the state icon can query and cancel it.
        downloadTask = DownloadLauncher.startDownload(downloadInfo,
                DownloadConfig.getInstance(getContext().getApplicationContext()),
                new DownloadCallbackAdapter(downloadCallback));


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without info there is nothing to download or show, so the dialog closes before inflating
        // its layout.
        if (downloadInfo == null) {
            dismiss();
            return;
        }

        setContentView(R.layout.tapad_webview_bottom_downloading);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM;   //在底部
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;   //宽度占满屏幕
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;   //高度自适应
            window.setAttributes(attributes);
        }

        // Back presses and outside taps cannot close the dialog; it ends through the close icon,
        // an error or completion.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        progressBar = findViewById(R.id.download_progress);
        closeIcon = findViewById(R.id.download_close_icon);
        fileNameText = findViewById(R.id.download_file_name_text);
        fileSizeText = findViewById(R.id.download_file_size_text);
        stateIcon = findViewById(R.id.download_state_icon);
        if (fileNameText != null) {
            fileNameText.setText(downloadInfo.fileName);
        }
        if (fileSizeText != null) {
            // The size is shown as raw bytes, so a contentLength of 2048 reads 2048B.
            fileSizeText.setText(downloadInfo.fileSize + "B");
        }


        if (closeIcon != null) {
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        if (stateIcon != null) {
            stateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downloadTask != null) {
                        // A running task is cancelled, which the adapter reports as onPause, and
                        // the icon switches to the pause image; any other state restarts the
                        // download. Clicks do nothing while downloadTask is null.
                        if (StatusUtil.getStatus(downloadTask) == StatusUtil.Status.RUNNING) {
                            downloadTask.cancel();
                            stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
                        } else {
                            resumeDownload();
                            stateIcon.setImageResource(R.drawable.tapad_webview_downloading_icon);
                        }

                    }
                }
            });
        }

        // The download starts only after the views are bound, so its first progress callbacks find
        // the progress bar.
        startDownload();

    }
}
