/*
 * Wraps two DialogFragment steps, dismissal and activity-created handling, in try blocks so any
 * Exception they throw is discarded instead of propagating.
 */
package app.dialog2;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * DialogFragment that swallows exceptions thrown while dismissing or while the activity is being created.
 */
public class SafeDialogFragment extends DialogFragment {

    /**
     * Dismisses the dialog allowing state loss, ignoring any exception.
     */
    public void dismissIfShowing() {
        try {
            // Allowing state loss lets the dismissal go ahead even after the host has saved its
            // state.
            dismissAllowingStateLoss();
        } catch (Exception unused) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception unused) {
        }
    }
}
