/*
 * A dialog with a title, an image, a message and positive and negative buttons. With the buttons
 * hidden, a tap on the image is the positive choice and cancelling the dialog the negative one.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Each setter changes its view directly and returns the dialog, so calls can be chained before or
 * after show.
 */
public class ConfirmDialog extends Dialog {
    private final TextView titleView;
    private final ImageView imageView;
    private final TextView messageView;
    private final LinearLayout buttons;
    /**
     * May stay null, since every click and cancel path checks it. None of the handlers dismisses
     * the dialog, so closing it after a choice is up to the listener or the caller.
     */
    private ButtonListener listener;

    public interface ButtonListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    public ConfirmDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        imageView = new ImageView(context);
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        buttons = new LinearLayout(context);
        Button negative = new Button(context);
        // The labels use the platform's cancel and OK strings, so they follow the device language.
        negative.setText(android.R.string.cancel);
        Button positive = new Button(context);
        positive.setText(android.R.string.ok);
        // Negative is added first, so it comes before positive in the horizontal row.
        buttons.addView(negative);
        buttons.addView(positive);
        root.addView(titleView);
        root.addView(imageView);
        root.addView(messageView);
        root.addView(buttons);
        setContentView(root);

        // One handler serves both the OK button and the image, so a tap on the image is a positive
        // choice even while the buttons are visible.
        View.OnClickListener positiveClick = v -> {
            if (listener != null) listener.onPositiveClick();
        };
        positive.setOnClickListener(positiveClick);
        imageView.setOnClickListener(positiveClick);
        negative.setOnClickListener(v -> {
            if (listener != null) listener.onNegativeClick();
        });
        // Cancelling the dialog, for example with the back key, also reports negative. The
        // listener cannot tell a cancel from a press of the cancel button. A plain dismiss() does
        // not reach this listener.
        setOnCancelListener(d -> {
            if (listener != null) listener.onNegativeClick();
        });
    }

    public ConfirmDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public ConfirmDialog setImageResId(int resId) {
        imageView.setImageResource(resId);
        return this;
    }

    public ConfirmDialog setHideButtons(boolean hide) {
        // GONE takes the row out of the layout rather than leaving an empty gap.
        buttons.setVisibility(hide ? View.GONE : View.VISIBLE);
        return this;
    }

    public ConfirmDialog setListener(ButtonListener listener) {
        this.listener = listener;
        return this;
    }
}
