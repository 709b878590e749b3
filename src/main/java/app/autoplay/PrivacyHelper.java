/*
 * Asks the user for privacy consent before the game continues and reports the outcome through
 * PrivacyCallback.onResult(isApproval, isShowTips). checkPrivacy returns (true, false) at once
 * when AutoPlayConfig already records agreement. Otherwise a ProtocolDialog asks: agreeing stores
 * the flag and reports (true, true), while refusing reports (false, false) and finishes the
 * activity. showPrivacyTips gives the same outcomes through a dialog built from resources, whose
 * agreement and policy phrases are clickable and open those pages through GameHelper.
 */
package app.autoplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ess.game.R;
import com.google.extra.GameHelper;

public class PrivacyHelper {
    public interface PrivacyCallback {
        void onResult(boolean isApproval, boolean isShowTips);
    }

    public static String userAgreementUrl = "http://docs.example/permission/user.html";
    public static String privacyPolicyUrl = "http://docs.example/permission/privacy.html";
    /**
     * Set by checkPrivacy to the application context of the last activity checked, so a finished
     * activity is not kept alive here.
     */
    public static Context context;

    public static void openUserAgreement2() {
        GameHelper.getInstance().openUserAgreement(userAgreementUrl);
    }

    public static void openPrivacyPolicy() {
        GameHelper.getInstance().openDialogWebView(privacyPolicyUrl, "《隐私政策》" , "");
    }

    public static void openRewardProbabilities() {
        GameHelper.getInstance().openDialogWebView("file:///android_asset/RewardProbabilities.html", "《奖励概率》" , "");
    }

    public static void checkPrivacy(Activity activity, PrivacyCallback callback) {
        // GameHelper is initialised with the activity first; the open* methods reach it through
        // getInstance().
        GameHelper.getInstance().init(activity);
        context = activity.getApplicationContext();

        if (!AutoPlayConfig.isPrivacyAgreed()) {
            showProtocolDialog(activity, callback);
            return;
        }
        // Null is tolerated here, but the dialog listeners call the callback directly, so it must
        // be non-null when consent is still missing.
        if (callback != null) {
            callback.onResult(true, false);
        }
    }

    public static void showProtocolDialog(Activity activity, PrivacyCallback callback) {
        ProtocolDialog protocolDialog = new ProtocolDialog();
        protocolDialog.setContext(activity);
        protocolDialog.setContent("欢迎使用我们的游戏，我们将依据《用户协议》和《隐私政策》来帮您了解我们在收集、使用、存储和共享您个人信息的情况以及您享有的有关权利。\n\n点击同意即视为您已仔细阅读并同意<a href='https://www.user.com'>《用户协议》</a>、<a href='https://www.privacy.com'>《隐私政策》。</a>");
        protocolDialog.setTitle("用户须知");
        protocolDialog.setConfirmText("同意");
        protocolDialog.setCancelText("不同意");
        protocolDialog.setListener(new ProtocolDialog.ProtocolListener() {
            @Override
            public void onCancel(String cancelText) {
                callback.onResult(false, false);
                activity.finish();
            }

            @Override
            public void onLinkClick(String linkText) {
                // The first anchor's target opens the user agreement; any other link text opens
                // the privacy policy.
                if (TextUtils.equals(linkText, "https://www.user.com")) {
                    PrivacyHelper.openUserAgreement2();
                } else {
                    PrivacyHelper.openPrivacyPolicy();
                }
            }

            @Override
            public void onSuccess(String confirmText) {
                // The agreement is stored before the callback runs, so the next checkPrivacy skips
                // the dialog.
                AutoPlayConfig.setPrivacyAgreed();
                callback.onResult(true, true);
            }
        });
        protocolDialog.show(activity.getFragmentManager(), "ProtocolDialog");
    }

    public static void showPrivacyTips(final Context context, final PrivacyCallback callback) {
        final PrivacyTipsDialog privacyDialog = new PrivacyTipsDialog(context);
        TextView textView = privacyDialog.findViewById(R.id.tv_privacy_tips);
        TextView exitTV = privacyDialog.findViewById(R.id.btn_exit);
        TextView enterTV = privacyDialog.findViewById(R.id.btn_enter);
        privacyDialog.show();

        String name = context.getResources().getString(R.string.app_name);
        String tips = context.getResources().getString(R.string.privacy_tips, name, name, name);

        String agreementKey = context.getResources().getString(R.string.privacy_tips_key1);
        // Offsets are found in the raw tips string but applied to the Html.fromHtml output, so
        // they match only while no markup or entity comes before the keys. Each key must also
        // occur, since a missing one gives a start of -1, which setSpan does not accept.
        int agreementStart = tips.lastIndexOf(agreementKey);
        int agreementEnd = agreementStart + agreementKey.length();

        String policyKey = context.getResources().getString(R.string.privacy_tips_key2);
        int policyStart = tips.lastIndexOf(policyKey);
        int policyEnd = policyStart + policyKey.length();

        String privacyTips = tips + "<br><br>" +
                context.getResources().getString(R.string.to_app_statement_content_1) + "<br><br>" +
                context.getResources().getString(R.string.to_app_statement_content_2);

        SpannableStringBuilder style = new SpannableStringBuilder(Html.fromHtml(privacyTips));

        // 用户协议
        style.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                openUserAgreement2();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link styling from super, then removes the underline and
                // applies the c_06afc8 colour resource.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(context.getResources().getColor(R.color.c_06afc8));
            }
        }, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 用户隐私政策
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPrivacyPolicy();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(context.getResources().getColor(R.color.c_06afc8));
            }
        }, policyStart, policyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A transparent highlight hides the tap flash, and LinkMovementMethod is what lets the
        // ClickableSpans receive touches.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(style);

        // context must be an Activity; the dialog is sized to 80% of the display width, for
        // example 864 px on a 1080 px display.
        Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = privacyDialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.8);
        privacyDialog.getWindow().setAttributes(p);

        exitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyDialog.dismiss();
                // Refusal reports (false, false) and then closes the activity, as the
                // ProtocolDialog cancel path does.
                callback.onResult(false, false);
                ((Activity) context).finish();
            }
        });

        enterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyDialog.dismiss();
                // The agreement is saved before (true, true) is reported.
                AutoPlayConfig.setPrivacyAgreed();
                callback.onResult(true, true);
            }
        });

        privacyDialog.show();
    }
}
