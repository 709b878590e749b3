/*
 * Decides when one view counts as validly exposed for ad tracking. Layout and scroll callbacks
 * feed onPositionChanged. On the first large move, it records an origin exposure through the
 * AdTrackState config and queues delayed checks on a one-thread executor. Each check measures the
 * on-screen area and width, subtracts siblings drawn over the view at each ancestor level, and
 * tests the config's area, width and timing thresholds. It re-queues itself until all thresholds
 * hold, then calls onViewExposed. Nothing is registered until onStateReady supplies a config and
 * the view is attached. The flags are shared between view callbacks and the executor thread.
 */
package exposure;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import utils.ViewUtils;

/**
 * View 曝光监听，只能用于一个 View
 */
public class ViewExposureTracker implements ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnScrollChangedListener, View.OnAttachStateChangeListener, TrackStateListener {

    /**
     * 原始曝光标记，开始计算视图对应的条件
     */
    public boolean originExposed = false;

    /**
     * 条件是否满足，有效曝光标记
     */
    public boolean exposed = false;

    /**
     * 是否附加到 Window
     */
    public boolean attached = false;

    /**
     * 可见面积
     */
    public int visibleArea = 0;

    /**
     * 可见宽度
     */
    public int visibleWidth = 0;

    /**
     * View 位移信息，记录上一次的位移
     */
    public float lastY = -5000F, lastX = -5000F;

    /**
     * 被曝光的 View
     */
    public final WeakReference<View> viewRef;

    /**
     * 曝光状态配置
     */
    public AdTrackState config;

    /**
     * Single worker thread with a queue of five and AbortPolicy, so a sixth waiting check is
     * rejected with an exception. It is created in registerListeners and shut down in reset.
     */
    public ExecutorService executor;

    /**
     * The registerListeners call here returns at once because config is still null. Listeners are
     * added later, by onStateReady or by an attach callback.
     */
    public ViewExposureTracker(View view) {
        this.viewRef = new WeakReference<>(view);
        if (view == null) {
            return;
        }

        view.addOnAttachStateChangeListener(this);
        // The view may already be attached, and then no attach callback comes to set this flag.
        attached = view.isAttachedToWindow();

        registerListeners();
    }

    /**
     * 重置曝光状态，释放资源，解除监听
     */
    public synchronized void reset() {
        // Both flags and the last position are cleared, so a tracker registered again starts over
        // from origin exposure, even at the same place.
        this.exposed = false;
        this.originExposed = false;
        this.lastY = this.lastX = -5000F;

        if (this.executor != null && !this.executor.isShutdown()) {
            // shutdownNow interrupts a DelayedCheckTask sleeping on the worker, and its catch ends
            // it quietly. The next registerListeners builds a fresh executor.
            this.executor.shutdownNow();
        }

        View view = viewRef.get();
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            view.getViewTreeObserver().removeOnScrollChangedListener(this);
        }

        if (this.config != null) {
            this.config.resetTimers();
        }
    }

    /**
     * 解除 View 的 attach 监听，并调用 reset() 方法
     */
    public void release() {
        // reset alone keeps the attach listener, so a later attach registers everything again.
        // release also removes it, so the tracker stops reacting.
        View view = viewRef.get();
        if (view != null) {
            view.removeOnAttachStateChangeListener(this);
        }

        reset();
    }

    @Override
    public void onStateReady(AdTrackState config) {
        // config is stored even when null, which makes registerListeners and the track callbacks
        // return early; listeners registered before are removed then.
        this.config = config;
        if (config == null) {
            reset();
            return;
        }

        registerListeners();
    }

    @Override
    public void onGlobalLayout() {
        onPositionChanged();
    }

    @Override
    public void onScrollChanged() {
        onPositionChanged();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        this.attached = true;
        registerListeners();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        this.attached = false;
        // Detaching clears both exposure flags, so a view attached again is judged as if new.
        reset();
    }

    /**
     * 添加位置变化监听
     */
    public final synchronized void registerListeners() {
        // All three must hold: a config with monitorNewView set, an attached view, and a view not
        // yet collected.
        if (this.config == null || !config.monitorNewView) {
            return;
        }

        if (!attached) {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        view.getViewTreeObserver().addOnScrollChangedListener(this);

        if (this.executor == null || this.executor.isShutdown()) {
            this.executor = new ThreadPoolExecutor(1,
                    1,
                    1000L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(5),
                    new ThreadPoolExecutor.AbortPolicy());
        }
    }

    /**
     * 视图位置变化时回调的方法，判断变化阈值后触发曝光
     */
    public final void onPositionChanged() {
        // Layout and scroll callbacks fire often, and only a large enough move goes further.
        // Listeners are added only once config is non-null, so config is used below without a
        // check.
        if (!hasMoved()) {
            return;
        }

        // 本次位移满足条件，当原始曝光为 false 时开始曝光评估
        if (originExposed && exposed) {
            return;
        }

        // 初次触发曝光
        if (!originExposed) {
            originExposed = true;
            // The config is told of the view and asked to start ad display once, and the first
            // delayed check follows below.
            config.onViewExposed(viewRef.get());
            config.tryStartAdDisplay();
            TapADLogger.i("exposure v2: origin exposure");
        }

        // 从第二次开始不会进入上面的自定义控制位移变化代码，初次触发原始曝光后也会进入到此处执行
        if (originExposed && !exposed) {
            // config.timestamp serves as the delay between polling checks.
            scheduleExposureCheck(config.timestamp);
        }
    }

    /**
     * View 位移轨迹检测，检测阈值为 100 像素
     *
     * @return View 在当前轨迹且判定为移动返回 true，否则返回 false
     */
    public final boolean hasMoved() {
        View view = viewRef.get();
        if (view == null) {
            return false;
        }

        float curY = view.getY();
        float curX = view.getX();
        // A move counts only when some axis changes by 100 pixels or more. From the -5000 start, a
        // view at (0, 0) differs by 5000 and is accepted, storing (0, 0). A later (50, 120) is
        // accepted because Y moved 120, while (50, 30) is not. getX and getY are relative to the
        // direct parent.
        if (Math.abs(curX - lastX) < 100f && Math.abs(curY - lastY) < 100f) {
            return false;
        }

        lastX = curX;
        lastY = curY;
        return true;
    }

    /**
     * 计算可见面积，用于曝光评估
     *
     * @param visibleRect 记录可见面积的矩形
     */
    public final void calculateVisibleArea(Rect visibleRect) {
        View view = viewRef.get();
        if (view == null) {
            return;
        }

        if (!attached) {
            return;
        }

        // getGlobalVisibleRect returns false when no part is visible. This return, like those
        // above, ends the check chain without queuing another.
        if (!view.getGlobalVisibleRect(visibleRect)) {
            return;
        }

        // 需要裁切屏幕外不可见的区域
        Rect screenRect = new Rect();
        // If the screen rect cannot be read, the visible rect is used unclipped.
        if (ViewUtils.getScreenRect(view.getContext(), screenRect)) {
            if (!visibleRect.intersect(screenRect)) {
                return;
            }
        }

        // 第一步，视图从自己的可见矩形获取初始面积，包括视图的位置偏移和裁切。比如从 RecyclerView、ScrollView 中滑出部分后，该图占高就会小于真高
        visibleArea = visibleRect.width() * visibleRect.height();
        // Example: a 300 x 200 visible rect gives area 60000 and width 300. An occluder
        // overlapping it by 300 x 50 later leaves 45000 and 0.
        visibleWidth = visibleRect.width();

        // 第二步，外层容器向内剥离
        ViewParent viewParent = view.getParent();
        boolean viewFound;
        // Each pass checks siblings at one level, then moves up. Because view becomes the parent,
        // the next level compares against the parent's z and its place among its own siblings.
        while (viewParent instanceof ViewGroup) {
            ViewGroup parent = ((ViewGroup) viewParent);

            // 在兄弟 View 中计算遮挡面积，需要在内层的目标 View 找到后，开始计算，因此需要插标
            viewFound = false;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // 目标 View 找到并标记，由于 z 轴排序，后面出现的遮挡可以剥离
                if (child == view) {
                    viewFound = true;
                    continue;
                }

                // z 坐标在目标 View 之前，但标记的是否 View 已出现，说明有兄弟视图在目标 View 之上，存在遮挡
                if (!viewFound || child.getZ() < view.getZ()) {
                    // Only children after the target in child order count, and only if their z is
                    // not below the target's.
                    continue;
                }

                // 放弃部分遮挡情况的评估

                // 不可见或透明度不高于 0.5 的视图不计入遮挡
                if (child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0.5f) {
                    continue;
                }

                Rect overlapRect = new Rect();
                // The overlap is cut to the current visible rect before it is subtracted, so parts
                // already clipped away are not removed again.
                child.getGlobalVisibleRect(overlapRect);

                // 存在重叠
                if (overlapRect.intersect(visibleRect)) {
                    visibleArea -= overlapRect.width() * overlapRect.height();
                    visibleWidth -= overlapRect.width();
                }
            }

            viewParent = parent.getParent();
            view = parent;
        }

        // 未达到有效曝光时延迟再次检测
        if (!checkExposure(visibleRect)) {
            scheduleExposureCheck(config.timestamp);
        }
    }

    /**
     * Synchronized, and it queues nothing after valid exposure, while detached, before origin
     * exposure, or once the view is gone. Any exception from execute, such as rejection when five
     * checks already wait, is dropped by the catch.
     */
    public final synchronized void scheduleExposureCheck(long delay) {
        try {
            if (exposed) {
                return;
            }

            if (!attached) {
                return;
            }

            if (!originExposed) {
                return;
            }

            View view = viewRef.get();
            if (view == null) {
                return;
            }

            executor.execute(new DelayedCheckTask(delay));
        } catch (Exception e) {
        }
    }

    /**
     * Sleeps on the executor's single thread, so queued checks run one after another. It
     * recomputes visibility only if origin exposure still holds and valid exposure has not been
     * reached.
     */
    public class DelayedCheckTask implements Runnable {

        public final long delayMillis;

        public DelayedCheckTask(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(delayMillis);

                if (!originExposed) {
                    return;
                }

                Rect rect = new Rect();
                if (!exposed) {
                    calculateVisibleArea(rect);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 曝光评估
     *
     * @param visibleRect 可见面积矩形信息
     * @return 有效曝光返回 true，否则返回 false
     */
    public final boolean checkExposure(Rect visibleRect) {
        View view = viewRef.get();
        if (view == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Conditions are tested in order, and only the first that fails is reported through
        // config.reportTrack, keyed by name with its measured value, before returning false.
        HashMap<String, String> validationResult = new HashMap<>();

        // 开始校验各个条件是否满足有效曝光
        // 1. 屏幕面积占比
        if (config.screenAreaEnabled) {
            int areaPercent = 100;
            int screenArea = ViewUtils.getScreenArea(view.getContext());
            if (screenArea != 0) {
                // Integer percent: visibleArea 45000 on a 1080 x 1920 screen (2073600) gives
                // 4500000 / 2073600 = 2. A zero screen area leaves 100, so the check passes.
                areaPercent = (visibleArea * 100) / screenArea;
            }

            if (areaPercent < config.screenAreaPercent) {
                validationResult.put("screen_area_percent", String.valueOf(areaPercent));
                config.reportTrack(validationResult);
                return false;
            }
        }

        // 2. 视图面积占比
        if (config.adAreaEnabled) {
            int areaPercent = 100;
            int viewArea = view.getWidth() * view.getHeight();

            if (viewArea != 0) {
                // A view not yet measured has zero area and passes with 100.
                areaPercent = (visibleArea * 100) / viewArea;
            }

            if (areaPercent < config.adAreaPercent) {
                validationResult.put("ad_area_percent", String.valueOf(areaPercent));

                config.reportTrack(validationResult);
                return false;
            }
        }

        // 3. 可见宽度
        if (config.adWidthEnabled && visibleWidth < config.adWidthPixel) {
            validationResult.put("ad_width_pixel", String.valueOf(visibleWidth));

            config.reportTrack(validationResult);
            return false;
        }

        // 4. 显示时长
        // 4.1 图像播放
        if (config.imageDisplayEnabled) {
            long duration = now - config.imageStartTime;

            // 没有显示过图片
            if (config.imageStartTime == 0
                    // 图片显示未达到规定时间
                    || duration < config.imageDisplayMillis) {
                // -1 is reported when the image never started, otherwise the milliseconds elapsed
                // so far.
                validationResult.put("image_display_milliseconds", String.valueOf(config.imageStartTime == 0 ? -1 : duration));

                config.reportTrack(validationResult);
                return false;
            }
        }

        // 4.2 视频播放
        if (config.videoPlayEnabled) {
            long duration = now - config.videoPlayStartTime;

            // 没有开始播放过视频
            if (config.videoPlayStartTime == 0
                    // 视频播放未达到规定时间
                    || duration < config.videoPlayMillis) {
                validationResult.put("video_play_milliseconds", String.valueOf(config.videoPlayStartTime == 0 ? -1 : duration));

                config.reportTrack(validationResult);
                return false;
            }
        }

        // 4.3 视图显示
        if (config.adDisplayEnabled) {
            long duration = now - config.adDisplayStartTime;

            // 视图没有显示达到规定时间
            if (duration < config.adDisplayMillis) {
                // Queues an extra check timed to adDisplayMillis, on top of the config.timestamp
                // check that calculateVisibleArea queues after a false result.
                scheduleExposureCheck(config.adDisplayMillis);
                validationResult.put("ad_display_milliseconds", String.valueOf(duration));

                config.reportTrack(validationResult);
                return false;
            }
        }

        // onValidExposure fires once, on the first pass here. exposed then blocks further
        // scheduling until reset.
        if (!exposed) {
            TapADLogger.i("exposure v2: valid exposure");
            config.onViewExposed(viewRef.get());
        }
        exposed = true;
        return true;
    }

    @Override
    public void onTrackStart() {
        if (this.config == null || !config.monitorNewView) {
            return;
        }

        // Only when config agrees to start video play is a check queued after videoPlayMillis,
        // when the play-time condition can first hold.
        if (!config.tryStartVideoPlay()) {
            return;
        }

        if (config.videoPlayMillis == 0) {
            scheduleExposureCheck(config.timestamp);
        }

        scheduleExposureCheck(config.videoPlayMillis);
    }

    @Override
    public void onTrackEnd() {
        if (this.config == null || !config.monitorNewView) {
            return;
        }

        // Same pattern for images, with the check timed to imageDisplayMillis.
        if (!config.tryStartImageDisplay()) {
            return;
        }

        if (config.imageDisplayMillis == 0) {
            scheduleExposureCheck(config.timestamp);
        }

        scheduleExposureCheck(config.imageDisplayMillis);
    }
}
