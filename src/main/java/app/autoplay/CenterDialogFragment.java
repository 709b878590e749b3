/*
 * Base DialogFragment that shows contentView in a centred, frameless dialog with a transparent
 * background, sized in dp. It keeps the system bars hidden and closes the soft keyboard on cancel,
 * on dismiss and on taps on the content. Callers set context and contentView before the fragment
 * starts, since onStart and onDismiss use both; width and height default to 323 by 290 dp.
 */
package app.autoplay;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class CenterDialogFragment extends DialogFragment {
    public Context context;
    public View contentView;
    /**
     * Sizes are in dp; when both are negative they are passed on as raw layout values, such as
     * MATCH_PARENT, instead.
     */
    public int width = 323, height = 290;

    public void setContext(Context context) {
        this.context = context;
    }
    public static int dpToPx(Context context, float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * On API 12 to 18 the value of View.GONE is passed as the visibility flags, API 19 and later
     * get sticky immersive mode with the navigation bar hidden, and earlier releases are left
     * alone.
     */
    public static void hideSystemUi(final View anyView) {
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt > Build.VERSION_CODES.HONEYCOMB && sdkInt < Build.VERSION_CODES.KITKAT) {
            anyView.setSystemUiVisibility(View.GONE);
        } else if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            anyView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the dialog exists, which getDialog() needs here.
        hideSystemUi(getDialog().getWindow().getDecorView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style and theme set here reach the Dialog built in onCreateDialog through
        // getTheme().
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void cancel() {
                // Hides the keyboard from the fragment's view window only while the fragment is
                // attached, then cancels as usual.
                if (getActivity() != null && getView() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
                super.cancel();
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // context must be an Activity; failures while hiding the keyboard are only printed, so
        // super.onDismiss still runs.
        Activity activity = (Activity) context;
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        final Window window = getDialog().getWindow();

        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            // A transparent background lets only contentView's own drawing show around the centred
            // window.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            // Example: 323 dp at density 3 gives 969 + 0.5, truncated to 969 px.
            params.width = dpToPx(context, width);
            params.height = dpToPx(context, height);
            if (width < 0 && height < 0) {
                params.width = width;
                params.height = height;
            }
            window.setAttributes(params);
            // Hides the status and navigation bars; SYSTEM_UI_FLAG_IMMERSIVE keeps them hidden
            // until the user swipes from an edge.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION //隐藏导航
                    | View.SYSTEM_UI_FLAG_FULLSCREEN //全屏
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        // Tapping anywhere on the content closes the soft keyboard.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                }
            }
        });
    }
}
