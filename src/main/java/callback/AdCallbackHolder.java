package callback;

import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/** Which ad each container shows, and after how many seconds the ad may be preloaded again. */
public class AdCallbackHolder<T> {
    public final Map<ViewGroup, T> ads = new HashMap<>();
    public final Map<ViewGroup, Integer> preloadDelays = new HashMap<>();

    public void bind(ViewGroup container, T ad, int preloadDelaySeconds) {
        ads.put(container, ad);
        preloadDelays.put(container, preloadDelaySeconds);
    }

    public void unbind(ViewGroup container) {
        ads.remove(container);
        preloadDelays.remove(container);
    }

    public void release() {
        ads.clear();
        preloadDelays.clear();
    }
}
