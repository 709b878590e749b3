// Stand-in for the ad SDK's feed ad view, which no registry serves: a plain view with the
// children the project asks for, filled from the bound ad; only the members the project calls.
package com.tapsdk.tapad.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.TapFeedAd;

import java.util.ArrayList;

public class TapFeedAdView extends LinearLayout {
    private final TextView titleView;
    private final TextView descriptionView;
    private final ImageView adImageView;
    private final View adVideoView;
    private final ImageView volumeImageView;
    private final Button btnInteraction;
    private final ProgressBar progressBar;
    private TapFeedAd feedAd;

    public TapFeedAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        descriptionView = new TextView(context);
        adImageView = new ImageView(context);
        adVideoView = new View(context);
        volumeImageView = new ImageView(context);
        btnInteraction = new Button(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        View[] children = {titleView, descriptionView, adImageView, adVideoView, volumeImageView,
                btnInteraction, progressBar};
        for (View child : children) {
            addView(child);
        }
    }

    public void bindAd(TapFeedAd ad, FeedOption feedOption,
                       TapFeedAd.ExpressRenderListener renderListener,
                       TapFeedAd.VideoAdListener videoAdListener) {
        feedAd = ad;
        titleView.setText(ad.getTitle());
        descriptionView.setText(ad.getDescription());
        btnInteraction.setText(ad.getInteractionType() == 1 ? "Download" : "Open");
    }

    /** Clicks on these views go to the bound ad's own click handling, through its registration. */
    public void setClickableViews(ArrayList<View> clickableViews) {
        if (feedAd != null) {
            feedAd.registerViewForInteraction(this, clickableViews, new ArrayList<View>(),
                    new ArrayList<View>(), new ArrayList<View>(), new ArrayList<View>(), null);
        }
    }

    public void setVolumeImageVisible(int visibility) {
        volumeImageView.setVisibility(visibility);
    }

    public ImageView getAdImageView() {
        return adImageView;
    }

    public View getAdVideoView() {
        return adVideoView;
    }

    public Button getBtnInteraction() {
        return btnInteraction;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
