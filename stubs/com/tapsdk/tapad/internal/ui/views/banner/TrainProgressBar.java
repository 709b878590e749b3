// Stand-in for the ad SDK's banner progress bar, which no registry serves: a horizontal progress bar.
package com.tapsdk.tapad.internal.ui.views.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TrainProgressBar extends ProgressBar {
    public TrainProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
