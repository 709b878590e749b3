package app.autoplay;

import android.app.Dialog;
import android.content.Context;

import com.ess.game.R;

/** The privacy tips dialog: the dialog_privacy_tips layout, not cancelable. */
public class PrivacyTipsDialog extends Dialog {
    public PrivacyTipsDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_privacy_tips);
        setCancelable(false);
    }
}
