/*
 * The feed ad's video player: a VideoView playing the bound ad's first video, again at each end
 * unless repeat is off, with a volume toggle. Its listener hears the start, the progress each
 * second while it plays, each end and an error. While the host controls playback
 * (inUserController), a forbidden flag keeps play from starting until the host clears it.
 */
package video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.feed.TapFeedAdImpl;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.model.entities.AdInfo;
import exposure.ViewExposureTracker;
import render.RenderConfig;

public class VideoPlayerView extends FrameLayout {
    private final VideoView videoView;
    private final TextView volumeView;
    /**
     * Set when the video is prepared and cleared by release. Volume changes reach the sound only
     * while it is non-null.
     */
    private MediaPlayer player;
    /**
     * Playback starts muted, so the toggle first reads "Sound off".
     */
    private boolean muted = true;
    private boolean inUserController;
    /**
     * Only play checks this flag. That covers the first start from bindFeedAd and each restart
     * after completion.
     */
    private boolean forbiddenPlay;
    private boolean repeat = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reports progress as a fraction once a second; for example, 3000 ms into a 12000 ms video it
     * reports 0.25. It stops rescheduling itself once the video is not playing, so a pause ends
     * the loop after at most one more run.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (!videoView.isPlaying()) {
                return;
            }
            // Before preparation the duration is zero or negative, which would give a meaningless
            // fraction.
            if (videoAdListener != null && videoView.getDuration() > 0) {
                videoAdListener.onVideoProgress((double) videoView.getCurrentPosition() / videoView.getDuration());
            }
            handler.postDelayed(this, 1000);
        }
    };
    private TapFeedAd.VideoAdListener videoAdListener;
    private RenderConfig renderConfig;
    private ViewExposureTracker exposureHandler;

    public VideoPlayerView(Context context) {
        super(context);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        volumeView = new TextView(context);
        addView(volumeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        volumeView.setOnClickListener(v -> {
            if (muted) openVolume(); else closeVolume();
        });
        // Preparation is the first point where the MediaPlayer exists. The saved mute state is
        // applied here, and the listener hears the start.
        videoView.setOnPreparedListener(mp -> {
            player = mp;
            applyVolume();
            if (videoAdListener != null) videoAdListener.onVideoStart();
            tick();
        });
        videoView.setOnCompletionListener(mp -> {
            if (videoAdListener != null) videoAdListener.onVideoComplete();
            // Restarting through play keeps forbiddenPlay in force, so a repeat can be blocked as
            // well.
            if (repeat) play();
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            handler.removeCallbacks(progressTick);
            if (videoAdListener != null) videoAdListener.onVideoError("video error " + what + ":" + extra);
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            return true;
        });
        // No player exists yet, so only the label is set here.
        applyVolume();
    }

    public void bindFeedAd(TapFeedAdImpl ad) {
        AdInfo info = ad.getAdInfo();
        // Only the first video of the material is played. An ad without material or without videos
        // leaves the view unchanged.
        if (info != null && info.materialInfo != null && !info.materialInfo.videoInfoList.isEmpty()) {
            videoView.setVideoPath(info.materialInfo.videoInfoList.get(0).videoUrl);
            play();
        }
    }

    public void play() {
        if (!forbiddenPlay) {
            videoView.start();
            // The progress loop starts here and again on preparation. tick clears any pending run
            // first, so the two never stack.
            tick();
        }
    }

    private void tick() {
        // Removing before posting keeps at most one progressTick queued, however often tick is
        // called.
        handler.removeCallbacks(progressTick);
        handler.postDelayed(progressTick, 1000);
    }

    public void pause() {
        videoView.pause();
    }

    public void release() {
        // The progress loop stops before playback does, so no tick runs against a stopped view.
        // After release, volume changes only update the label.
        handler.removeCallbacks(progressTick);
        videoView.stopPlayback();
        player = null;
    }

    public void openVolume() {
        muted = false;
        applyVolume();
    }

    public void closeVolume() {
        muted = true;
        applyVolume();
    }

    private void applyVolume() {
        volumeView.setText(muted ? "Sound off" : "Sound on");
        if (player != null) {
            float v = muted ? 0f : 1f;
            player.setVolume(v, v);
        }
    }

    public void setVolumeVisible(boolean visible) {
        volumeView.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean getInUserController() {
        return inUserController;
    }

    public void setInUserController(boolean inUserController) {
        // Only stored and returned. Playback is gated by forbiddenPlay, not by this flag.
        this.inUserController = inUserController;
    }

    public void setForbiddenPlay(boolean forbidden) {
        this.forbiddenPlay = forbidden;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setVideoAdListener(TapFeedAd.VideoAdListener listener) {
        this.videoAdListener = listener;
    }

    public void setRenderConfig(RenderConfig renderConfig) {
        this.renderConfig = renderConfig;
    }

    public void setExposureHandler(ViewExposureTracker exposureHandler) {
        this.exposureHandler = exposureHandler;
    }
}
