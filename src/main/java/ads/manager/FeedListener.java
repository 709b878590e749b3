/*
 * Callbacks for a feed ad: render with its view, show, click, progress, error and close.
 */
package ads.manager;

import android.view.View;

public interface FeedListener {
    void onFeedClick(String info);

    void onFeedClose();

    void onFeedError(String info);

    void onFeedProgress(double progress);

    void onFeedRender(View view, String info);

    void onFeedShow();
}
