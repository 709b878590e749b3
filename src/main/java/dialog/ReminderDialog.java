/*
 * Reminds the user that a downloaded app is installed: its icon and name, with an open button
 * (onConfirm) and a cancel button or back key (onCancel). Either choice closes the dialog.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class ReminderDialog extends Dialog {
    public interface ReminderListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * The constructor is package-private, so callers build instances through
     * ReminderConfigBuilder, whose unset fields stay null.
     */
    public static class ReminderConfig {
        public final String iconUrl;
        public final String appName;

        ReminderConfig(String iconUrl, String appName) {
            this.iconUrl = iconUrl;
            this.appName = appName;
        }

        public static class ReminderConfigBuilder {
            private String iconUrl;
            private String appName;

            public ReminderConfigBuilder iconUrl(String iconUrl) {
                this.iconUrl = iconUrl;
                return this;
            }

            public ReminderConfigBuilder appName(String appName) {
                this.appName = appName;
                return this;
            }

            public ReminderConfig build() {
                return new ReminderConfig(iconUrl, appName);
            }
        }
    }

    /**
     * The view tree is built in code with no layout resource, and the content view is set last,
     * after every child has been added.
     */
    public ReminderDialog(Activity activity, ReminderConfig config, final ReminderListener listener) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        ImageView icon = new ImageView(activity);
        // The icon is loaded only when iconUrl is non-null and non-empty; otherwise the ImageView
        // stays blank.
        if (config.iconUrl != null && !config.iconUrl.isEmpty()) {
            Glide.with(activity).load(config.iconUrl).into(icon);
        }
        TextView name = new TextView(activity);
        name.setTextColor(Color.BLACK);
        name.setText(config.appName);
        Button open = new Button(activity);
        open.setText("打开");
        // The dialog is dismissed before onConfirm runs. dismiss does not fire the cancel
        // listener, so a single choice never triggers both onConfirm and onCancel.
        open.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onConfirm();
        });
        Button cancel = new Button(activity);
        cancel.setText("取消");
        // cancel() closes the dialog and fires the cancel listener below, which is the same path
        // the back key takes, so onCancel is handled in one place.
        cancel.setOnClickListener(v -> cancel());
        // The listener may be null; in that case either button simply closes the dialog.
        setOnCancelListener(d -> {
            if (listener != null) listener.onCancel();
        });
        root.addView(icon);
        root.addView(name);
        root.addView(open);
        root.addView(cancel);
        setContentView(root);
    }
}
