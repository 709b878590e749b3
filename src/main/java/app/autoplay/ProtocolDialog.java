/*
 * The consent dialog: a title, an HTML text whose links go to the listener, and confirm and cancel
 * buttons. Confirm and cancel close the dialog and report the button text.
 */
package app.autoplay;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title, content and button labels are read once, when onCreateView builds the views, so they must
 * be set before the dialog is shown. The listener is read at click time, so it can be set or
 * replaced later. context, dpToPx and contentView belong to CenterDialogFragment.
 */
public class ProtocolDialog extends CenterDialogFragment {
    private String title;
    private String content;
    private String confirmText;
    private String cancelText;
    private ProtocolListener listener;

    public interface ProtocolListener {
        void onCancel(String cancelText);

        void onLinkClick(String linkText);

        void onSuccess(String confirmText);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setListener(ProtocolListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code: a padded white vertical column holding the title, the
        // content and a row of buttons.
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // A padding of 16 dp, converted to pixels for this screen and used on all four sides.
        int pad = dpToPx(context, 16);
        root.setPadding(pad, pad, pad, pad);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView);

        TextView contentView = new TextView(context);
        contentView.setTextColor(Color.DKGRAY);
        // A null content becomes empty text instead of reaching Html.fromHtml. The mutable builder
        // copy is what lets the link spans be removed and replaced below.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(content == null ? "" : content));
        // Each HTML link's URLSpan is swapped for a ClickableSpan over the same range. A tap then
        // reports the link's href to the listener instead of opening it. Example: <a
        // href="terms">Terms</a> reports "terms", not the visible word. With no listener the tap
        // does nothing.
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // The range has to be read before removeSpan, because a removed span no longer has a
            // start or end in the text.
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) listener.onLinkClick(span.getURL());
                }
            }, start, end, 0);
        }
        contentView.setText(text);
        // Without LinkMovementMethod the clickable spans would not respond to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // A height of 0 with weight 1 lets the content fill the space left between the title and
        // the button row.
        root.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(cancelText);
        // The dialog is dismissed first, and then the listener receives the label that was shown
        // on the pressed button.
        cancel.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onCancel(cancelText);
        });
        Button confirm = new Button(context);
        confirm.setText(confirmText);
        confirm.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onSuccess(confirmText);
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        this.contentView = root;
        return root;
    }
}
